// Stand-in for the ad SDK's offer wall reward query listener (an ad service, not rebuilt).
package com.mobvista.msdk.out;

import java.util.List;

public interface MVOfferWallRewardListener {
	void responseRewardInfo(List<OfferWallRewardInfo> offerWallRewardInfos);
}
