/*
 * Manages a single app-open ad through a cycle of loading, showing and reloading. setCfAdOpen
 * creates the one shared instance on first use, stores the game's settings on it and starts a
 * load. The instance registers for activity lifecycle callbacks, keeps the current activity to
 * show on, and counts started activities so that a rise from zero queues a foreground show. Each
 * show request runs on the main looper and is checked against the loaded ad, the allow and
 * remove-ads flags, the opening or foreground settings and the gap since the last show. A
 * dismissed or failed ad is dropped, and a new load starts at once.
 */
package mygame.plugin.openad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.player.UnityPlayer;

import mygame.plugin.util.PreUtil;

/**
 * App-open ads: loads one ad at a time and shows it at the game's opening and when the game comes
 * back to the foreground, as configured by the game.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Null until setCfAdOpen runs; later calls reuse it, so only the first activity passed is used
     * to reach the Application and register the callbacks.
     */
    public static AppOpenManager Instance;

    private final Application mApp;
    private Activity mActivity;
    private AppOpenAd mAd;
    /**
     * isLoading stops a second load while one is in flight, isShowing stops a second show while an
     * ad is on screen, and allowShow is the game's switch from setAllowShowOpen.
     */
    private boolean isLoading, isShowing, allowShow = true;
    /**
     * Fixed in the constructor: true only when mem_open_launched was still 0, so only a manager
     * built while that flag is unset sees a first launch.
     */
    private final boolean isFirstLaunch;
    /**
     * Stays zero until the first ad appears, so the first show is never held back by
     * deltaTimeShow.
     */
    private long lastShowTime;
    // The game configures the ads from a started activity, so one activity is counted already.
    private int startedActivities = 1;
    private int typeShow, showAtOpen, isShowFirst, deltaTimeShow;
    private String adId;

    private AppOpenManager(Activity ac) {
        mApp = ac.getApplication();
        mActivity = ac;
        // The flag is read before it is written, so this instance still sees the first launch,
        // while every instance built later does not.
        isFirstLaunch = PreUtil.getInt(ac, "mem_open_launched", 0) == 0;
        PreUtil.setInt(ac, "mem_open_launched", 1);
        mApp.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Every call overwrites the settings, so a second call changes typeShow and the others on the
     * existing instance; the load that follows is skipped when an ad is already held or loading.
     */
    public static void setCfAdOpen(Activity ac, int typeShow, int showAtOpen, int isShowFirst, int deltaTimeShow, String adid) {
        if (Instance == null) {
            Instance = new AppOpenManager(ac);
        }
        Instance.typeShow = typeShow;
        Instance.showAtOpen = showAtOpen;
        Instance.isShowFirst = isShowFirst;
        Instance.deltaTimeShow = deltaTimeShow;
        Instance.adId = adid;
        Instance.loadAd();
    }

    private boolean isRemoveAds() {
        return PreUtil.getInt(mApp, "mem_remove_ads", 0) == 1;
    }

    private void loadAd() {
        // Returns early while a load is in flight, while an ad is held, or while ads are removed,
        // so at most one ad is held or loading at a time.
        if (isLoading || isAdAvailable() || isRemoveAds()) return;
        isLoading = true;
        AppOpenAd.load(mApp, adId, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                // Both outcomes clear isLoading. A failure only logs, so the next attempt waits
                // for another call such as a show request or the consent callback.
                isLoading = false;
                mAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                isLoading = false;
                Log.w("mysdk", "open ad failed to load: " + error.getMessage());
            }
        });
    }

    public boolean isAdAvailable() {
        return mAd != null;
    }

    public void setAllowShowOpen(boolean allow) {
        allowShow = allow;
    }

    /**
     * atOpen is true for the show at the game's opening, false for the return to the foreground.
     * forceShow skips the wait of deltaTimeShow seconds since the last ad.
     */
    public void showOpenAdOnUiThread(final boolean atOpen, final boolean forceShow) {
        new Handler(Looper.getMainLooper()).post(() -> showOpenAd(atOpen, forceShow));
    }

    private void showOpenAd(boolean atOpen, boolean forceShow) {
        // With no ad held, a show request only starts a load and returns; the ad loaded then is
        // shown on a later request, not this one.
        if (!isAdAvailable()) {
            loadAd();
            return;
        }
        if (!allowShow || isShowing || isRemoveAds() || mActivity == null) return;
        // For the opening show, showAtOpen must be 1, and on a first launch isShowFirst must also
        // be 1; for a return to the foreground, typeShow must be above 0. For example, showAtOpen
        // 1 with isShowFirst 0 blocks the opening show on a first launch only.
        if (atOpen ? showAtOpen != 1 || (isFirstLaunch && isShowFirst != 1) : typeShow <= 0) return;
        // deltaTimeShow is in seconds: with 60, the next unforced show needs 60 000 ms since
        // lastShowTime.
        if (!forceShow && System.currentTimeMillis() - lastShowTime < deltaTimeShow * 1000L) return;
        // Set before show(), so any request that arrives while this ad is up is refused.
        isShowing = true;
        mAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // The gap is measured from the moment the ad actually appeared, not from the
                // request.
                lastShowTime = System.currentTimeMillis();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                onAdGone();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                Log.w("mysdk", "open ad failed to show: " + error.getMessage());
                onAdGone();
            }
        });
        mAd.show(mActivity);
    }

    /**
     * Dropping the used ad and loading at once keeps the next one ready for the following request.
     */
    private void onAdGone() {
        isShowing = false;
        mAd = null;
        loadAd();
    }

    /**
     * Asks for the player's consent where it is required; once ads may be requested, the open ad
     * loads. istest puts the device in the EEA for the consent form.
     */
    public void ShowconsentCMP(final Activity ac, boolean istest) {
        ConsentRequestParameters.Builder params = new ConsentRequestParameters.Builder();
        if (istest) {
            params.setConsentDebugSettings(new ConsentDebugSettings.Builder(ac)
                    .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA).build());
        }
        // The consent info update runs first. Only when it succeeds is the form loaded and shown,
        // if one is required, and the ad loads only if ads may then be requested. A failed update
        // only logs.
        final ConsentInformation info = UserMessagingPlatform.getConsentInformation(ac);
        info.requestConsentInfoUpdate(ac, params.build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(ac, formError -> {
                    if (formError != null) Log.w("mysdk", "consent form: " + formError.getMessage());
                    if (info.canRequestAds()) loadAd();
                }),
                requestError -> Log.w("mysdk", "consent info: " + requestError.getMessage()));
    }

    /**
     * Sends msg to the game object; an empty method means the game's OnAndroidMessage.
     */
    public static void callUnity(String gameObject, String method, String msg) {
        // method must not be null, since isEmpty is called on it.
        UnityPlayer.UnitySendMessage(gameObject, method.isEmpty() ? "OnAndroidMessage" : method, msg);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mActivity = activity;
        // The count is compared before it is raised, so only a rise from 0 to 1, a return from the
        // background, queues a foreground show; moving between the game's own activities does not.
        if (startedActivities++ == 0) showOpenAdOnUiThread(false, false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pairs with onActivityStarted. When every started activity has stopped, the count reaches
        // 0, and the next start counts as a return.
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the held activity is cleared, so no show targets a destroyed activity; the next
        // onActivityStarted sets a new one.
        if (mActivity == activity) mActivity = null;
    }
}
