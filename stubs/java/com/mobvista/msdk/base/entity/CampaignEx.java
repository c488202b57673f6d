// Stand-in for the ad SDK's campaign with its template (an ad service, not rebuilt).
package com.mobvista.msdk.base.entity;

import com.mobvista.msdk.out.Campaign;

public class CampaignEx extends Campaign {
	private final int mTemplate;

	public CampaignEx(String unitId, int position, int template) {
		super(unitId, position);
		mTemplate = template;
	}

	public int getTemplate() {
		return mTemplate;
	}
}
