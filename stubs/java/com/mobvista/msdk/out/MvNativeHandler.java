// Stand-in for the ad SDK's native ad handler (an ad service, not rebuilt): load answers at once
// with, for each added template, adsNum campaigns of that template (an error for an empty unit
// id); a registered view reports an impression, and a click on it reports the click and the
// redirection to the campaign's store page, until the view is unregistered.
package com.mobvista.msdk.out;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mobvista.msdk.base.entity.CampaignEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MvNativeHandler {
	private final String mUnitId;
	private final List<NativeListener.Template> mTemplates = new ArrayList<NativeListener.Template>();
	private NativeListener.NativeAdListener mAdListener;
	private NativeListener.NativeTrackingListener mTrackingListener;

	public static Map<String, Object> getNativeProperties(String unitId) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("unit_id", unitId);
		return properties;
	}

	public static String getTemplateString(List<NativeListener.Template> templates) {
		StringBuilder templateString = new StringBuilder();
		for (NativeListener.Template template : templates) {
			if (templateString.length() > 0) {
				templateString.append(',');
			}
			templateString.append(template.getTemplateType()).append(':').append(template.getAdsNum());
		}
		return templateString.toString();
	}

	public MvNativeHandler(Map<String, Object> properties, Context context) {
		mUnitId = (String) properties.get("unit_id");
	}

	public void addTemplate(NativeListener.Template template) {
		mTemplates.add(template);
	}

	public void setAdListener(NativeListener.NativeAdListener listener) {
		mAdListener = listener;
	}

	public void setTrackingListener(NativeListener.NativeTrackingListener listener) {
		mTrackingListener = listener;
	}

	public void load() {
		if (TextUtils.isEmpty(mUnitId)) {
			mAdListener.onAdLoadError("unit id is empty");
			return;
		}
		List<Campaign> campaigns = new ArrayList<Campaign>();
		for (NativeListener.Template template : mTemplates) {
			for (int i = 0; i < template.getAdsNum(); i++) {
				campaigns.add(new CampaignEx(mUnitId, campaigns.size(), template.getTemplateType()));
			}
		}
		mAdListener.onAdLoaded(campaigns, mTemplates.isEmpty() ? 0 : mTemplates.get(0).getTemplateType());
	}

	public void registerView(View view, final Campaign campaign) {
		mAdListener.onLoggingImpression(campaign.getType());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "market://details?id=" + campaign.getPackageName();
				mAdListener.onAdClick(campaign);
				mTrackingListener.onStartRedirection(campaign, url);
				mTrackingListener.onFinishRedirection(campaign, url);
			}
		});
	}

	public void unregisterView(View view, Campaign campaign) {
		if (view != null) {
			view.setOnClickListener(null);
		}
	}
}
