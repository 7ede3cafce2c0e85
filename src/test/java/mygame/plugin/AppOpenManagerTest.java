/*
 * Exercises AppOpenManager through GameUtil's entry points. A show is counted as an entry logged
 * under the AppOpenAd tag, and messages to the game are read from the Unity tag. Each test clears
 * the shared Instance first, so every test builds a new manager, which sees a first launch in the
 * new test app.
 */
package mygame.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import mygame.plugin.activity.MyMessagingUnityPlayerActivity;
import mygame.plugin.openad.AppOpenManager;
import mygame.plugin.util.GameUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppOpenManagerTest {
    private final ActivityController<MyMessagingUnityPlayerActivity> game =
            Robolectric.buildActivity(MyMessagingUnityPlayerActivity.class).setup();
    private final Activity ac = game.get();

    @Before
    public void noManagerYet() {
        // Without this, the static instance from an earlier test would keep its settings and its
        // activity.
        AppOpenManager.Instance = null;
    }

    private static int showAndCount(boolean force) {
        GameUtil.showAppOpenAd(force);
        // The show is posted to the main looper, so it runs only when the looper idles.
        ShadowLooper.idleMainLooper();
        return GameUtilTest.logs("AppOpenAd").size();
    }

    @Test
    public void loadedAdShowsThenTheNextLoadsAndTheDelayHoldsUnlessForced() {
        assertFalse(GameUtil.isOpenAdLoaded());
        GameUtil.configAppOpenAd(ac, 0, 1, 1, 60, "open-unit");
        // The load completes within configAppOpenAd here, so the ad is ready without idling.
        assertTrue(GameUtil.isOpenAdLoaded());
        assertEquals(1, showAndCount(false));
        // After the first show, the used ad is dropped and the next load starts, so an ad is ready
        // again.
        assertTrue(GameUtil.isOpenAdLoaded());
        // The 60 second gap blocks this unforced show, so the count stays at 1; the forced show
        // below ignores the gap.
        assertEquals(1, showAndCount(false));
        assertEquals(2, showAndCount(true));
    }

    @Test
    public void blockedWhileNotAllowedWithAdsRemovedOrOnFirstLaunchWithoutIsShowFirst() {
        // isShowFirst 0 on a first launch blocks the opening show, even when it is forced.
        GameUtil.configAppOpenAd(ac, 0, 1, 0, 0, "open-unit");
        assertEquals(0, showAndCount(true));
        GameUtil.configAppOpenAd(ac, 0, 1, 1, 0, "open-unit");
        GameUtil.setAllowShowOpen(false);
        assertEquals(0, showAndCount(true));
        GameUtil.setAllowShowOpen(true);
        GameUtil.setRemoveAds4OpenAds(ac, 1);
        assertEquals(0, showAndCount(true));
        GameUtil.setRemoveAds4OpenAds(ac, 0);
        assertEquals(1, showAndCount(true));
        // With showAtOpen 0, opening shows are blocked, so the count stays at the earlier 1.
        GameUtil.configAppOpenAd(ac, 0, 0, 1, 0, "open-unit");
        assertEquals(1, showAndCount(true));
    }

    @Test
    public void returnToTheForegroundShowsOnlyWithTypeShow() {
        GameUtil.configAppOpenAd(ac, 0, 0, 1, 0, "open-unit");
        // Stopping brings the started count to 0 and restarting raises it to 1, which queues a
        // foreground show governed by typeShow.
        game.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(0, GameUtilTest.logs("AppOpenAd").size());
        GameUtil.configAppOpenAd(ac, 1, 0, 1, 0, "open-unit");
        game.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, GameUtilTest.logs("AppOpenAd").size());
    }

    @Test
    public void consentLeadsToALoad() {
        GameUtil.ShowconsentCMP(ac, true);
        GameUtil.setRemoveAds4OpenAds(ac, 1);
        // While ads are removed, the load that configuration starts is skipped, so the only later
        // load comes from the consent callback.
        GameUtil.configAppOpenAd(ac, 0, 1, 1, 0, "open-unit");
        assertFalse(GameUtil.isOpenAdLoaded());
        GameUtil.setRemoveAds4OpenAds(ac, 0);
        GameUtil.ShowconsentCMP(ac, true);
        assertTrue(GameUtil.isOpenAdLoaded());
    }

    @Test
    public void licenceRefusalReachesTheGame() throws Exception {
        String otherKey = GameUtilTest.signApp(ac, "30820133");
        // Re-signing with a second certificate turns the hash of the first one into a mismatch.
        GameUtilTest.signApp(ac, "30820122");
        GameUtil.piraCheck(ac, otherKey);
        assertEquals(List.of("GameAdsHelperBridge.OnAndroidMessage(2-SIGNATURE_NOT_VALID)"), GameUtilTest.logs("Unity"));
    }
}
