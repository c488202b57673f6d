// Stand-in for the ad SDK's campaign (an ad service, not rebuilt): each value is made from the
// unit id and the campaign's position in its load.
package com.mobvista.msdk.out;

public class Campaign {
	private final String mUnitId;
	private final int mPosition;
	private final long mTimestamp = System.currentTimeMillis();

	public Campaign(String unitId, int position) {
		mUnitId = unitId;
		mPosition = position;
	}

	public String getId() {
		return mUnitId + "_" + mPosition;
	}

	public String getPackageName() {
		return "com.example.ad" + mPosition;
	}

	public String getAppName() {
		return "Ad app " + mPosition;
	}

	public String getAppDesc() {
		return "Ad " + mPosition + " of unit " + mUnitId;
	}

	public long getSize() {
		return (mPosition + 1) * 1000000L;
	}

	public String getIconUrl() {
		return "https://ads.example/" + getId() + "/icon.png";
	}

	public String getImageUrl() {
		return "https://ads.example/" + getId() + "/image.png";
	}

	public String getAdCall() {
		return "Install";
	}

	public int getType() {
		return 1;
	}

	public long getTimestamp() {
		return mTimestamp;
	}
}
