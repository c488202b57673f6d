/*
 * Bridges a Unity game to an interstitial ad handler that is built and driven through reflection.
 * The constructor runs on the UI thread. It loads the handler class by name, creates it with the
 * application context and a parameter map, and attaches a listener that turns each ad event into a
 * UnitySendMessage call on the MobvistaManager object. preloadInterstitial and showInterstitial
 * later look up the handler's no-argument preload and show methods and invoke them on the same
 * instance. The activity, the loaded class and the instance are shared fields, and every call does
 * its work inside runOnUiThread.
 */
package com.mobvista.msdk.unity;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.mobvista.msdk.out.InterstitialListener;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MVInterstitial {

    private static final String TAG = "MVInterstitial";
    /**
     * Handler instance and its class, both set only inside the constructor's UI runnable; preload
     * and show need both to be non-null.
     */
    private Object invoke_interstitial = null;
    private Class clazz_interstital = null;
    /**
     * Activity taken from MobvistaUnityPluginUtils once, at construction; when it is null no
     * runnable is ever posted and every method only logs an error.
     */
    private Activity mActivity = null;

    /**
     * The work is queued with runOnUiThread, so when this is called off the UI thread the handler
     * may not exist yet when the constructor returns.
     */
    public MVInterstitial(String unitId,String categoryType){

        mActivity = MobvistaUnityPluginUtils.getActivity();
        if (mActivity == null) {
            Log.e(TAG, " mActivity is null");
        } else {
            final String funitId = unitId;
            final String fcategoryType = categoryType;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The map becomes the second constructor argument; its keys are used exactly
                    // as written, including catetory.
                    HashMap paramsInter = new HashMap();
                    paramsInter.put("unit_id", funitId);
                    paramsInter.put("catetory", fcategoryType);
                    // Any failure here is printed and swallowed: a class that can't be found, no
                    // (Context, Map) constructor, or no setInterstitialListener. If it happens
                    // after newInstance, the instance exists without a listener and Unity gets no
                    // events.
                    try{
                        //load InterstitialHandler Class
                        clazz_interstital = Class.forName("com.mobvista.msdk.out.MVInterstitialHandler");
                        final Constructor con = clazz_interstital.getConstructor(Context.class,Map.class);

                        //init interstitial
                        invoke_interstitial =  con.newInstance(mActivity.getApplicationContext(),paramsInter);
                        final Method setListenerMethod = clazz_interstital.getMethod("setInterstitialListener",InterstitialListener.class);

                        //invoke setInterstitialListener
                        setListenerMethod.invoke(invoke_interstitial, new InterstitialListener(){

                        @Override
                        public void onInterstitialLoadSuccess() {
                            UnityPlayer.UnitySendMessage("MobvistaManager", "onInterstitialLoaded", "");
                        }

                        @Override
                        public void onInterstitialLoadFail(String msg) {
                            UnityPlayer.UnitySendMessage("MobvistaManager", "onInterstitialFailed", msg);
                        }

                        @Override
                        public void onInterstitialShowSuccess() {
                            UnityPlayer.UnitySendMessage("MobvistaManager", "onInterstitialShown", "");
                        }

                        @Override
                        public void onInterstitialShowFail(String msg) {
                            UnityPlayer.UnitySendMessage("MobvistaManager", "onInterstitialShownFailed", msg);
                        }

                        @Override
                        public void onInterstitialClosed() {
                            UnityPlayer.UnitySendMessage("MobvistaManager", "onInterstitialDismissed", "");
                        }

                        @Override
                        public void onInterstitialAdClick() {
                            UnityPlayer.UnitySendMessage("MobvistaManager", "onInterstitialClicked", "");
                        }
                    });

            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    });
}
    }

    public void showInterstitial(){
        if (mActivity == null) {
            Log.e(TAG, " mActivity is null");
        } else {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Either field still null means construction failed or has not run yet, so the
                    // call is silently dropped.
                    if(clazz_interstital == null || invoke_interstitial == null){
                    }else{
                        try {
                            final Method showMethod = clazz_interstital.getMethod("show");
                            showMethod.invoke(invoke_interstitial);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    }

    /**
     * Same pattern as showInterstitial but invokes preload; a call posted from the thread that ran
     * the constructor is queued behind the construction runnable.
     */
    public void preloadInterstitial(){
        if (mActivity == null) {
            Log.e(TAG, " mActivity is null");
        } else {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if(clazz_interstital == null || invoke_interstitial == null){
                    }else{
                        try {
                            final Method preloadMethod = clazz_interstital.getMethod("preload");
                            preloadMethod.invoke(invoke_interstitial);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

}
