/*
 * Lets Unity show native ads while the campaign state stays on the Java side. The constructor
 * builds the handler on the UI thread from unit properties and a JSON template list, with
 * listeners that serialize campaigns to JSON for the MobvistaManager object. Each loaded campaign
 * is appended to campaignList and reported with its position there as "index". Unity passes that
 * index back to registerView, which covers a screen rectangle with a transparent view registered
 * for the campaign, and to unRegisterView, which undoes it. preloadNative goes through the SDK
 * singleton and never touches the handler.
 */
package com.mobvista.msdk.unity;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.base.entity.CampaignEx;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.Frame;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.MvNativeHandler;
import com.mobvista.msdk.out.NativeListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MVNative {

    private static final String TAG = "MVNative";
    private MvNativeHandler nativeHandle;
    private Activity mActivity = null;
    /**
     * Every campaign from every onAdLoaded, in arrival order. A campaign's position here is the
     * index Unity receives and must pass back; nothing in this class removes entries, so indices
     * stay valid.
     */
    private List<Campaign> campaignList = new ArrayList<Campaign>();
    /**
     * Set to each campaign as onAdLoaded serializes it, so it ends up holding the last one of the
     * latest batch.
     */
    private Campaign campaign;
    /**
     * Overlay view per campaign index string, used to ignore duplicate registrations and to find
     * the view to remove.
     */
    private Map<String,View> mapRegisteredView = new HashMap<String,View>();

    /**
     * All work runs in a UI-thread runnable, so loadNative and registerView find nativeHandle null
     * until it has run.
     */
    public MVNative(String unitId, String fb_placement_id, String categoryType, String supportedTemplateStr ){

        mActivity = MobvistaUnityPluginUtils.getActivity();
        if (mActivity == null) {
            Log.e(TAG, " mActivity is null");
        } else {
            final String funitId = unitId;
            final String ffb_placement_id = fb_placement_id;
            final String fsupportedTemplateStr = supportedTemplateStr;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The handler is created before the template JSON is parsed, so a
                        // malformed template string only leaves templates unadded; the listeners
                        // below are still attached.
                        final Map<String, Object> properties = MvNativeHandler.getNativeProperties(funitId);
                        properties.put("facebook_placementid", ffb_placement_id);
                        nativeHandle = new MvNativeHandler(properties, mActivity.getApplicationContext());
                        // supportedTemplateStr must be an object whose objects array holds
                        // {templateType, adsNum} entries; for example
                        // {"objects":[{"templateType":2,"adsNum":1}]} adds one template. optInt
                        // turns a missing key into 0.
                        JSONArray objects = new JSONObject(fsupportedTemplateStr).getJSONArray("objects");
                        for (int i = 0; i < objects.length(); i++) {
                            JSONObject object = objects.getJSONObject(i);
                            NativeListener.Template templateLocal = new NativeListener.Template(object.optInt("templateType"), object.optInt("adsNum"));
                            nativeHandle.addTemplate(templateLocal);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    nativeHandle.setAdListener(new NativeListener.NativeAdListener() {
                        @Override
                        public void onAdLoaded(List<Campaign> list, int i) {
                            // Null or empty batches send nothing to Unity and add nothing to
                            // campaignList.
                            if (null == list || list.size() <= 0){
                                return;
                            }
                            JSONObject fatherObj = new JSONObject();
                            JSONArray jsonArrayCampaign = new JSONArray();

                            try {

                                // Indices continue from the campaigns already stored: with 3
                                // stored and a batch of 2, the new ones get "3" and "4". This is
                                // why the index is computed before the addAll below; afterwards
                                // the list holds 5.
                                for(int index = 0 ; index< list.size();index++){
                                    campaign = list.get(index);
                                    JSONObject campaignObject = processCampaignToJsonObject(campaign);
                                    campaignObject.put("index", (campaignList.size() + index) + "");
                                    jsonArrayCampaign.put(campaignObject);
                                }
                                fatherObj.put("objects", jsonArrayCampaign);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The whole batch is stored even if serialization stopped early on a
                            // JSONException, and the JSON built so far is still sent.
                            campaignList.addAll(list);
                            UnityPlayer.UnitySendMessage("MobvistaManager", "onNativeLoaded", fatherObj.toString());
                        }


                        @Override
                        public void onAdLoadError(String s) {
                            Log.e("", "onAdLoadError" + s);
                            UnityPlayer.UnitySendMessage("MobvistaManager", "onNativeFailed", s);

                        }



                        @Override
                        public void onAdFramesLoaded(List<Frame> list) {

                        }

                        @Override
                        public void onAdClick(Campaign campaign) {
                            // The click payload is the campaign's JSON without an index field,
                            // since only onAdLoaded adds the index.
                            UnityPlayer.UnitySendMessage("MobvistaManager", "onNativeDidClick", processCampaignToJsonObject(campaign).toString());

                        }

                        @Override
                        public void onLoggingImpression(int i) {
                            // The SDK's integer argument is sent unchanged as a decimal string.
                            UnityPlayer.UnitySendMessage("MobvistaManager", "onNativeLoggingImpression", String.valueOf(i));
                        }
                    });
                    nativeHandle.setTrackingListener(new NativeListener.NativeTrackingListener() {
                        @Override
                        public void onStartRedirection(Campaign campaign, String s) {
                            // Redirection payloads wrap the campaign JSON and the URL the SDK
                            // passed, as {"campaign":..., "url":...}.
                            JSONObject campaignObject = processCampaignToJsonObject(campaign);
                            JSONObject fatherObj = new JSONObject();
                            try {
                                fatherObj.put("campaign",campaignObject);
                                fatherObj.put("url",s);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            UnityPlayer.UnitySendMessage("MobvistaManager", "onNativeRedirectionStart", fatherObj.toString());
                        }

                        @Override
                        public void onFinishRedirection(Campaign campaign, String s) {
                            JSONObject campaignObject = processCampaignToJsonObject(campaign);
                            JSONObject fatherObj = new JSONObject();
                            try {
                                fatherObj.put("campaign",campaignObject);
                                fatherObj.put("url",s);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            UnityPlayer.UnitySendMessage("MobvistaManager", "onNativeRedirectionFinished", fatherObj.toString());
                        }

                        @Override
                        public void onRedirectionFailed(Campaign campaign, String s) {
                        }

                        @Override
                        public void onDownloadStart(Campaign campaign) {

                        }

                        @Override
                        public void onDownloadFinish(Campaign campaign) {

                        }

                        @Override
                        public void onDownloadProgress(int i) {

                        }

                        @Override
                        public boolean onInterceptDefaultLoadingDialog() {
                            return false;
                        }

                        @Override
                        public void onShowLoading(Campaign campaign) {

                        }

                        @Override
                        public void onDismissLoading(Campaign campaign) {

                        }
                    });
                }
            });
        }
    }


    public void preloadNative(String unitId, String fb_placement_id, String categoryType, String supportedTemplateStr){

        if (mActivity == null) {
            Log.e(TAG, " mActivity is null");
        } else {
            final String funitId = unitId;
            final String ffb_placement_id = fb_placement_id;
            final String fcategoryType = categoryType;
            final String fsupportedTemplateStr = supportedTemplateStr;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Preloading uses the SDK singleton and a fresh map, independent of
                    // nativeHandle, so it can run before or without the constructor's handler.
                    MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
                    Map<String, Object> mapPreload = new HashMap<String, Object>();
                    // layout_type is fixed at 0; the other keys come from the arguments.
                    mapPreload.put("layout_type", 0);
                    mapPreload.put("facebook_placementid", ffb_placement_id);
                    mapPreload.put("unit_id", funitId);

                    try {
                        List<NativeListener.Template> supportedTemplateList = new ArrayList<NativeListener.Template>();
                        // Same template JSON format as the constructor, but getTemplateString
                        // turns it into one string instead of adding it to a handler.
                        JSONArray objects = new JSONObject(fsupportedTemplateStr).getJSONArray("objects");
                        for (int i = 0; i < objects.length(); i++) {
                            JSONObject object = objects.getJSONObject(i);
                            NativeListener.Template templateLocal = new NativeListener.Template(object.optInt("templateType"), object.optInt("adsNum"));
                            supportedTemplateList.add(templateLocal);
                        }

                        mapPreload.put("native_info", MvNativeHandler.getTemplateString(supportedTemplateList));

                    } catch (JSONException e) {
                        // On a JSONException native_info is left out, but the preload below still
                        // runs with the other keys.
                        e.printStackTrace();
                    }
                    mapPreload.put("catetory",fcategoryType);
                    sdk.preload(mapPreload);
                }
            });
        }
    }

    /**
     * Starts a load on the handler; results come back only through the constructor's listeners, as
     * onNativeLoaded or onNativeFailed. Does nothing while nativeHandle is still null.
     */
    public void loadNative(){
        if (mActivity == null) {
            Log.e(TAG, " mActivity is null");
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (nativeHandle != null) {
                        nativeHandle.load();
                    }
                }
            });
        }
    }

    /**
     * the method to serialize a campaign into the jsonObject
     *
     * @param campaign
     * @return JsonObject
     */
    private JSONObject processCampaignToJsonObject(Campaign campaign) {
        // Field values are put as the Campaign getters return them; a JSONException stops filling,
        // and the object built so far is returned.
        JSONObject campaignObject = new JSONObject();
        try {
            campaignObject.put("adId", campaign.getId());
            campaignObject.put("packageName", campaign.getPackageName());
            campaignObject.put("appName", campaign.getAppName());
            campaignObject.put("appDesc", campaign.getAppDesc());
            campaignObject.put("appSize", campaign.getSize());
            campaignObject.put("iconUrl", campaign.getIconUrl());
            campaignObject.put("imageUrl", campaign.getImageUrl());
            campaignObject.put("adCall", campaign.getAdCall());
            campaignObject.put("type", campaign.getType());
            campaignObject.put("timestamp", campaign.getTimestamp());

            // The cast needs the campaign to be a CampaignEx; any other Campaign type throws
            // ClassCastException, which the JSONException handler does not catch. The template is
            // appended to "" so Unity receives it as a string.
            CampaignEx tempCam = ((CampaignEx)campaign);
            campaignObject.put("dataTemplate",tempCam.getTemplate() + "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return campaignObject;
    }


    /**
     * Places a transparent view over the given area and registers it
     * for the campaign at the given index
     *
     * @param index_campain index of the campaign in the loaded list
     */
    public void registerView(int left , int top, int width ,int height ,String index_campain){
        // Coordinates and size are used as FrameLayout pixel values, measured from the top-left of
        // the activity content.
        if(mActivity == null){
            Log.e(TAG, " mActivity is null");
        }else{
            final int fleft = left;
            final int ftop = top;
            final int fwidth = width;
            final int fheight = height;
            final String findex_campain = index_campain;
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // An index that already has an overlay is ignored, so calling again with new
                    // coordinates does not move it; unRegisterView must run first.
                    if (mapRegisteredView.get(findex_campain) == null) {
                        // 透明层view
                        View view = new View(mActivity.getApplicationContext());
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(fwidth, fheight);
                        lp.leftMargin = fleft;
                        lp.topMargin = ftop;
                        lp.gravity = Gravity.LEFT | Gravity.TOP;
                        view.setLayoutParams(lp);

                        view.setBackgroundColor(Color.parseColor("#00000000"));
                        // The overlay is attached over the existing content and stored in the map
                        // before registration, so the map holds it even when nativeHandle is null.
                        mActivity.addContentView(view, lp);
                        mapRegisteredView.put(findex_campain, view);
                        if (nativeHandle != null) {
                            // findex_campain must be a decimal position inside campaignList.
                            // Otherwise parseInt throws NumberFormatException or get throws
                            // IndexOutOfBoundsException on the UI thread.
                            nativeHandle.registerView(view, campaignList.get(Integer.parseInt(findex_campain)));
                        }
                    }
                }
            });
        }
    }



    /**
     * Unregisters and removes the view registered for the campaign at the given index
     *
     * @param index index of the campaign in the loaded list
     */
    public void unRegisterView(String index) {
        if (mActivity == null) {
            Log.e(TAG, " mActivity is null");
        } else {
            final String findex = index;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The handler is told first, while the view is still attached. Then the view
                    // is detached from its parent and dropped from the map, so the same index can
                    // be registered again.
                    if (nativeHandle != null) {
                        // Follows the same index rules as registerView: an index that is not a
                        // number or is out of range throws here.
                        nativeHandle.unregisterView(mapRegisteredView.get(findex), campaignList.get(Integer.parseInt(findex)));
                    }

                    if (mapRegisteredView.get(findex) != null) {
                        ((ViewGroup) mapRegisteredView.get(findex).getParent()).removeView(mapRegisteredView.get(findex));
                        mapRegisteredView.remove(findex);
                    }
                }
            });
        }
    }

    }
