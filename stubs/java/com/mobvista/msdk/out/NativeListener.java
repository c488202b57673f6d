// Stand-in for the ad SDK's native ad listeners and template (an ad service, not rebuilt).
package com.mobvista.msdk.out;

import java.util.List;

public class NativeListener {

	public static class Template {
		private final int mTemplateType;
		private final int mAdsNum;

		public Template(int templateType, int adsNum) {
			mTemplateType = templateType;
			mAdsNum = adsNum;
		}

		public int getTemplateType() {
			return mTemplateType;
		}

		public int getAdsNum() {
			return mAdsNum;
		}
	}

	public interface NativeAdListener {
		void onAdLoaded(List<Campaign> campaigns, int template);

		void onAdLoadError(String message);

		void onAdFramesLoaded(List<Frame> frames);

		void onAdClick(Campaign campaign);

		void onLoggingImpression(int adSourceType);
	}

	public interface NativeTrackingListener {
		void onStartRedirection(Campaign campaign, String url);

		void onFinishRedirection(Campaign campaign, String url);

		void onRedirectionFailed(Campaign campaign, String url);

		void onDownloadStart(Campaign campaign);

		void onDownloadFinish(Campaign campaign);

		void onDownloadProgress(int progress);

		boolean onInterceptDefaultLoadingDialog();

		void onShowLoading(Campaign campaign);

		void onDismissLoading(Campaign campaign);
	}
}
