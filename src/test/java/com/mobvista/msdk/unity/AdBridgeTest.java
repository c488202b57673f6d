/*
 * Drives the ad bridges MVReward, MVInterstitial, MVOfferWall and MVNative under Robolectric and
 * checks the ordered MobvistaManager messages each call sequence sends, read back through
 * AndroidHost.sentToUnity. setUp builds a UnityPlayerActivity before every test, and message cuts
 * the JSON payload out of a sent line so that single fields can be parsed and checked. Log entries
 * under the MobVistaSDK and MVOfferWallHandler tags show what the bridges passed on. The last test
 * clears UnityPlayer.currentActivity, which MobvistaUnityPluginUtils.getActivity returns, and
 * expects no message at all.
 */
package com.mobvista.msdk.unity;

import static com.velrelia.android.message.AndroidHost.sentToUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdBridgeTest {
	/**
	 * Two native templates, type 2 with one ad and type 3 with two, so each native load is
	 * expected to bring three campaigns, and the preload log shows them as native_info=2:1,3:2.
	 */
	private static final String TEMPLATES = "{\"objects\":[{\"templateType\":2,\"adsNum\":1},{\"templateType\":3,\"adsNum\":2}]}";
	private UnityPlayerActivity activity;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so its android.R.id.content
		// view exists for the native overlay.
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	/**
	 * Checks that a sent line goes to MobvistaManager.method, then strips that prefix and the
	 * final ")": "MobvistaManager.onNativeDidClick({..})" with method onNativeDidClick gives
	 * "{..}". On a wrong method, the whole line becomes the assertion text.
	 */
	private static String message(String sent, String method) {
		String prefix = "MobvistaManager." + method + "(";
		assertTrue(sent, sent.startsWith(prefix));
		return sent.substring(prefix.length(), sent.length() - 1);
	}

	@Test
	public void rewardedVideoLoadsShowsAndClosesWithTheReward() throws Exception {
		MVReward reward = new MVReward("unit1");
		// Shown before any load, which the first expected message reports as a failure.
		reward.showRewardView("7", "player");
		reward.loadRewardView();
		assertTrue(reward.isReady());
		reward.showRewardView("7", "player");
		reward.loadRewardView();
		// Cleaning drops the loaded video, so isReady turns false again.
		reward.cleanRewardView();
		assertFalse(reward.isReady());

		List<String> sent = sentToUnity();
		assertEquals(List.of("MobvistaManager.onRewardedVideoShownFailed(no video loaded)",
				"MobvistaManager.onRewardedVideoLoaded(unit1)", "MobvistaManager.onRewardedVideoShown()"), sent.subList(0, 3));
		JSONObject closed = new JSONObject(message(sent.get(3), "onRewardedVideoClosed"));
		// The reward name is expected to be built from the reward id given to showRewardView: "7"
		// gives "reward7".
		assertEquals("reward7", closed.getString("rewardName"));
		assertEquals("1.0", closed.getString("rewardAmount"));
		assertEquals("1", closed.getString("converted"));
		// Five messages in all; the fifth only has to be present.
		assertEquals(5, sent.size());
	}

	@Test
	public void interstitialPreloadsThenShows() {
		MVInterstitial interstitial = new MVInterstitial("unit2", "game");
		interstitial.showInterstitial();
		interstitial.preloadInterstitial();
		interstitial.showInterstitial();
		// An empty unit id fails the preload instead of loading.
		new MVInterstitial("", "game").preloadInterstitial();
		assertEquals(List.of("MobvistaManager.onInterstitialShownFailed(no ad loaded)", "MobvistaManager.onInterstitialLoaded()",
				"MobvistaManager.onInterstitialShown()", "MobvistaManager.onInterstitialDismissed()",
				"MobvistaManager.onInterstitialFailed(unit id is empty)"), sentToUnity());
	}

	@Test
	public void offerWallLoadsShowsEarnsAndAnswersTheQuery() {
		MVOfferWall wall = new MVOfferWall("unit3", "player", "game", "");
		wall.loadOfferwall();
		wall.showOfferwall();
		// Two queries after the close, yet the expected list holds a single query message.
		wall.queryOfferwallRewards();
		wall.queryOfferwallRewards();
		String coins = "[{\"rewardName\":\"coins\",\"rewardAmount\":\"10\"}]";
		assertEquals(List.of("MobvistaManager.onOfferWallLoaded()", "MobvistaManager.onOfferWallShown()",
				"MobvistaManager.onOfferWallEarnedImmediately(" + coins + ")", "MobvistaManager.onOfferWallClosed()",
				"MobvistaManager.onOfferWallNotifyCreditsEarnedAfterQuery(" + coins + ")"), sentToUnity());
	}

	@Test
	public void offerWallAlertMessageSetsTheWarningTexts() {
		new MVOfferWall("unit3", "player", "game", "{\"leftButtonTitle\":\"Leave\",\"alertContent\":\"Sure?\"}");
		new MVOfferWall("unit3", "player", "game", "");
		// Malformed alert JSON still lets the wall load, but its handler log carries no warning
		// texts.
		new MVOfferWall("unit3", "player", "game", "{not json").loadOfferwall();
		List<ShadowLog.LogItem> created = ShadowLog.getLogsForTag("MVOfferWallHandler");
		assertTrue(created.get(0).msg.contains("offerwall_reward_video_stop_text=Leave"));
		// A key the JSON does not give leaves its text empty, seen in the logged map as "="
		// followed directly by a comma or the closing brace.
		assertTrue(created.get(0).msg.matches(".*offerwall_reward_video_resume_text=[,}].*"));
		assertTrue(created.get(0).msg.contains("offerwall_reward_video_wanr_text=Sure?"));
		// Empty alert JSON falls back to the default stop text.
		assertTrue(created.get(1).msg.contains("offerwall_reward_video_stop_text=关闭"));
		assertFalse(created.get(2).msg.contains("offerwall_reward_video"));
		assertEquals(List.of("MobvistaManager.onOfferWallLoaded()"), sentToUnity());
	}

	@Test
	public void nativeAdsLoadWithRunningIndicesAndForwardClicksOnTheOverlay() throws Exception {
		MVNative nativeAd = new MVNative("unit4", "fb4", "game", TEMPLATES);
		nativeAd.preloadNative("unit4", "fb4", "game", TEMPLATES);
		// MobVistaSDK.preload logs the map it gets, so the native_info entry shows each template
		// as type:count.
		assertTrue(ShadowLog.getLogsForTag("MobVistaSDK").get(0).msg.contains("native_info=2:1,3:2"));
		nativeAd.loadNative();
		nativeAd.loadNative();
		for (int load = 0; load < 2; load++) {
			JSONArray campaigns = new JSONObject(message(sentToUnity().get(load), "onNativeLoaded")).getJSONArray("objects");
			assertEquals(3, campaigns.length());
			for (int i = 0; i < 3; i++) {
				// Indices run on across loads: the second load numbers its campaigns 3 to 5, not 0
				// to 2. In each load the first campaign is template 2 and the other two are
				// template 3.
				assertEquals(String.valueOf(load * 3 + i), campaigns.getJSONObject(i).getString("index"));
				assertEquals(i == 0 ? "2" : "3", campaigns.getJSONObject(i).getString("dataTemplate"));
			}
		}

		// Index 4 is the second campaign of the second load, position 1 in that load, so Campaign
		// gives adId unit4_1 and package com.example.ad1 for the redirect URL.
		nativeAd.registerView(10, 20, 100, 50, "4");
		// Registering the same index again adds no second overlay and keeps the first layout.
		nativeAd.registerView(0, 0, 1, 1, "4");
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
		View overlay = content.getChildAt(0);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
		assertEquals(List.of(10, 20, 100, 50), List.of(params.leftMargin, params.topMargin, params.width, params.height));
		assertEquals("MobvistaManager.onNativeLoggingImpression(1)", sentToUnity().get(2));

		// One click on the overlay is expected to send three messages: the click, then the start
		// and the end of the redirection.
		overlay.performClick();
		List<String> sent = sentToUnity();
		assertEquals("unit4_1", new JSONObject(message(sent.get(3), "onNativeDidClick")).getString("adId"));
		JSONObject redirection = new JSONObject(message(sent.get(4), "onNativeRedirectionStart"));
		assertEquals("market://details?id=com.example.ad1", redirection.getString("url"));
		message(sent.get(5), "onNativeRedirectionFinished");

		nativeAd.unRegisterView("4");
		assertEquals(0, content.getChildCount());
		// Once unregistered, the overlay is gone from the content view and clicking it sends
		// nothing more.
		overlay.performClick();
		assertEquals(6, sentToUnity().size());
	}

	@Test
	public void bridgesDoNothingBeforeUnityHasAnActivity() {
		// With no current activity, the bridges neither send anything nor report being ready.
		UnityPlayer.currentActivity = null;
		MVReward reward = new MVReward("unit1");
		reward.loadRewardView();
		assertFalse(reward.isReady());
		new MVNative("unit4", "fb4", "game", TEMPLATES).loadNative();
		new MVOfferWall("unit3", "player", "game", "").loadOfferwall();
		new MVInterstitial("unit2", "game").preloadInterstitial();
		assertEquals(0, sentToUnity().size());
	}
}
