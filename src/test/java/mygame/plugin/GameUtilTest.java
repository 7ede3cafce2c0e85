/*
 * Covers GameUtil's smaller entry points: vibration timing on the simulated clock, notifications,
 * resource lookup, the device and installer checks, certificate hash logging and appReview's
 * logging. logs and signApp are package-level helpers that AppOpenManagerTest and DeviceUtilTest
 * also use. signApp changes the package info the package manager returns, so the signature checks
 * see a chosen certificate.
 */
package mygame.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Vibrator;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import mygame.plugin.activity.MyUnityPlayerActivity;
import mygame.plugin.localpushnotify.PushNotifyAlarm;
import mygame.plugin.util.GameUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameUtilTest {
    private final Activity ac = Robolectric.buildActivity(MyUnityPlayerActivity.class).setup().get();

    static List<String> logs(String tag) {
        // Returns only the message text of each entry for the tag, in logging order, so tests can
        // compare whole lists.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void vibrateGivesOnePulseOrTwoForANegativeAmplitude() {
        Vibrator vibrator = (Vibrator) ac.getSystemService(Context.VIBRATOR_SERVICE);
        GameUtil.vibrate(ac, 300, 200);
        assertTrue(shadowOf(vibrator).isVibrating());
        // A positive amplitude gives one pulse of the requested 200 ms, and it is over before 280
        // ms.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        ShadowLooper.idleMainLooper(280, TimeUnit.MILLISECONDS);
        assertFalse(shadowOf(vibrator).isVibrating());

        GameUtil.vibrate(ac, -1, 200);
        // With a negative amplitude, the first pulse is over by 250 ms and a second has started by
        // 270 ms, so the gap ends between those two times.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertFalse(shadowOf(vibrator).isVibrating());
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void notifyAppOpensTheConfiguredActivityWithTheData() {
        NotificationManager nm = (NotificationManager) ac.getSystemService(Context.NOTIFICATION_SERVICE);
        // setEnvNoti decides which activity the notification opens, so it has to be set before
        // notifyApp.
        PushNotifyAlarm.setEnvNoti(ac, MyUnityPlayerActivity.class.getName(), "app_icon");
        GameUtil.notifyApp(ac, "Title", "Text", "gift-1");
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MyUnityPlayerActivity.class.getName(), open.getComponent().getClassName());
        // The data argument rides on the open intent as datanoti_game, where the opened activity
        // can read it.
        assertEquals("gift-1", open.getStringExtra("datanoti_game"));

        // With a class name that does not exist, notifyApp is expected to post nothing, so the
        // count stays at one.
        PushNotifyAlarm.setEnvNoti(ac, "no.such.Activity", "app_icon");
        GameUtil.notifyApp(ac, "Title", "Text", "gift-2");
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void getResIdFindsTheIconAndGivesZeroForAnUnknownName() {
        // A resource that is found has a positive id; an unknown name gives 0.
        assertTrue(GameUtil.getResId(ac, "app_icon", "mipmap") > 0);
        assertEquals(0, GameUtil.getResId(ac, "no_such_icon", "mipmap"));
    }

    @Test
    public void testKeysCountAsRooted() {
        ShadowBuild.setTags("test-keys");
        // With build tags containing test-keys, xemMayZin is expected to return false.
        assertFalse(GameUtil.xemMayZin());
    }

    @Test
    public void onlyTheTwoStoreInstallersCount() {
        PackageManager pm = ac.getPackageManager();
        // With no installer recorded the check is false, and only com.android.vending and
        // com.google.android.feedback make it true.
        assertFalse(GameUtil.checkCaitugl(ac));
        pm.setInstallerPackageName(ac.getPackageName(), "com.example.market");
        assertFalse(GameUtil.checkCaitugl(ac));
        pm.setInstallerPackageName(ac.getPackageName(), "com.android.vending");
        assertTrue(GameUtil.checkCaitugl(ac));
        pm.setInstallerPackageName(ac.getPackageName(), "com.google.android.feedback");
        assertTrue(GameUtil.checkCaitugl(ac));
    }

    /** Signs the app with one certificate and gives the Base64 SHA that the licence check expects. */
    static String signApp(Context cx, String certHex) throws Exception {
        PackageInfo info = shadowOf(cx.getPackageManager()).getInternalMutablePackageInfo(cx.getPackageName());
        // A new SigningInfo replaces any signing data the package had, so the certificate set
        // below is its only signer.
        info.signingInfo = new SigningInfo();
        Signature sign = new Signature(certHex);
        shadowOf(info.signingInfo).setSignatures(new Signature[]{sign});
        // MessageDigest's "SHA" is SHA-1. Its 20-byte digest encodes to 28 Base64 characters, the
        // form printSigngame logs and the licence check compares against.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA").digest(sign.toByteArray()));
    }

    @Test
    public void printSigngameLogsTheCertificateHash() throws Exception {
        String hash = signApp(ac, "30820122");
        GameUtil.printSigngame(ac);
        // The logged message has a newline after the hash, so the expected string includes it.
        assertEquals(List.of("printSigngame sign=" + hash + "\n"), logs("mysdk"));
    }

    @Test
    public void appReviewRequestsThenLaunchesTheFlow() {
        GameUtil.appReview(ac);
        // Both the request and the launch of the flow must be logged; contains ignores their order
        // and any other entries.
        assertTrue(logs("mysdk").contains("call android appReview Successful"));
        assertTrue(logs("mysdk").contains("launchReview complete"));
    }
}
