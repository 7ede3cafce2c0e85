/*
 * Drives a whole session against the plug-in inside Robolectric and prints each result instead of
 * asserting it. The launcher activity is built first and passed as the Activity to every later
 * call. Between groups of calls, after() lets posted work run, prints the log lines tagged Unity,
 * AppOpenAd, mysdk and PiracyChecker, and clears them, so each group reports only its own output.
 * The ads part depends on call order: the manager is configured before consent and showing, and
 * the remove-ads flag is set only after the first show. The notification part fires every
 * scheduled alarm by hand and then lists what was posted.
 */
package mygame.plugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.WindowManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mygame.plugin.activity.MyMessagingUnityPlayerActivity;
import mygame.plugin.localpushnotify.PushNotifyAlarm;
import mygame.plugin.util.GameUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the game's part: Android launches the game, then each entry point is called once as the
 * game's C# scripts would. Not a test: run it with
 * mvn -q test -Dtest=GameExample -Dconfig=example/notify-config.json
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Prints one labelled result as "what -> result"; the result goes through string
     * concatenation, so null prints as "null".
     */
    private static void print(String what, Object result) {
        System.out.println(what + " -> " + result);
    }

    /** Runs what the call posted on the main thread, then prints what reached the game and the ads. */
    private static void after(String what) {
        // Moves the main looper's clock forward by 300 ms and runs every task due in that window,
        // so Handler posts such as an ad show run before the logs are read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        List<String> lines = new ArrayList<>();
        // Tags are read in this fixed order, so lines are grouped by tag rather than by the time
        // they were logged.
        for (String tag : new String[]{"Unity", "AppOpenAd", "mysdk", "PiracyChecker"}) {
            ShadowLog.getLogsForTag(tag).forEach(log -> lines.add(tag + ": " + log.msg.trim()));
        }
        if (lines.isEmpty()) lines.add("nothing");
        lines.forEach(line -> print(what, line));
        // Clearing here makes the next after() print only what its own call produced.
        ShadowLog.clear();
    }

    @Test
    public void playTheGame() throws Exception {
        // The path comes from the -Dconfig system property; the file's text goes unchanged to
        // setupPushNotify further down.
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("config"))));
        Context cx = RuntimeEnvironment.getApplication();
        Intent launch = cx.getPackageManager().getLaunchIntentForPackage(cx.getPackageName());
        // setup() takes the activity through create, start and resume, as a real launch would.
        Activity ac = Robolectric.buildActivity(MyMessagingUnityPlayerActivity.class, launch).setup().get();
        print("launched " + ac.getLocalClassName() + ", screen kept on",
                (ac.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // The saved code feeds the saved-code step of the country lookup, as DeviceUtilTest shows;
        // passing true below also asks for location permission when it is not held, and the answer
        // is not waited for.
        GameUtil.saveCountryCodeFromUnity(ac, "vn");
        print("getCountryCode", GameUtil.getCountryCode(ac, true));
        print("getLanguageCode", GameUtil.getLanguageCode(ac));
        GameUtil.getAdsIdentify(ac);
        // The advertising id is read on its own thread, so this pause gives it time to reach the
        // game before after() prints the Unity log.
        Thread.sleep(500);
        after("getAdsIdentify");
        Vibrator vibrator = (Vibrator) ac.getSystemService(Context.VIBRATOR_SERVICE);
        // A negative amplitude is the two-pulse case that GameUtilTest checks: the first pulse
        // lasts the given 200 ms and a second one is running by 270 ms.
        GameUtil.vibrate(ac, -120, 200);
        print("vibrate(-120, 200)", "pulse of " + shadowOf(vibrator).getMilliseconds() + " ms");
        ShadowLooper.idleMainLooper(270, TimeUnit.MILLISECONDS);
        print("vibrate(-120, 200)", "second pulse at 270 ms: " + shadowOf(vibrator).isVibrating());

        // In the order of AppOpenManager.setCfAdOpen: typeShow 1 allows a show on return to the
        // foreground, showAtOpen 1 and isShowFirst 1 allow the opening show even on a first
        // launch, and shows must be 30 seconds apart.
        GameUtil.configAppOpenAd(ac, 1, 1, 1, 30, "open-ad-unit");
        GameUtil.ShowconsentCMP(ac, true);
        print("configAppOpenAd, ShowconsentCMP, then isOpenAdLoaded", GameUtil.isOpenAdLoaded());
        GameUtil.setAllowShowOpen(true);
        // This unforced show can still pass the 30 second gap, because no ad has been shown yet
        // and lastShowTime is still zero.
        GameUtil.showAppOpenAd(false);
        after("showAppOpenAd");
        // AppOpenManagerTest expects setRemoveAds4OpenAds(ac, 1) to block even a forced show, so
        // the call after it is expected to report nothing from the ads.
        GameUtil.setRemoveAds4OpenAds(ac, 1);
        GameUtil.showAppOpenAd(true);
        after("after setRemoveAds4OpenAds(1), showAppOpenAd(true)");
        GameUtil.appReview(ac);
        after("appReview");
        print("getResId(app_icon)", GameUtil.getResId(ac, "app_icon", "mipmap"));
        print("xemMayZin", GameUtil.xemMayZin());
        print("checkCaitugl", GameUtil.checkCaitugl(ac));
        GameUtil.printSigngame(ac);
        after("printSigngame");
        // piraCheck compares the app's signing certificate hash with the given value;
        // AppOpenManagerTest shows that a mismatch reaches the game as a message to
        // GameAdsHelperBridge.
        GameUtil.piraCheck(ac, "the release certificate's hash");
        after("piraCheck");

        // This must come before notifyApp and before any alarm fires, because notifications posted
        // afterwards open the activity named here, as GameUtilTest shows for its own class.
        PushNotifyAlarm.setEnvNoti(ac, MyMessagingUnityPlayerActivity.class.getName(), "app_icon");
        PushNotifyAlarm.setDayLoginGame(ac);
        GameUtil.notifyApp(ac, "Welcome back", "Your daily gift is here.", "gift_welcome");
        // Schedules the daily alarms from the JSON read at the start; PushNotifyAlarmTest shows
        // one alarm per distinct time.
        PushNotifyAlarm.setupPushNotify(ac, config);
        AlarmManager alarms = (AlarmManager) ac.getSystemService(Context.ALARM_SERVICE);
        // Each alarm is printed and then its PendingIntent is sent at once, without waiting for
        // the trigger time, so NotiRcv posts that time's notifications.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            // %tF %<tR prints the date and then the hour and minute of the same Calendar. The
            // interval in ms divided by 3 600 000 gives hours, so a daily alarm of 86 400 000 ms
            // prints 24.
            print("alarm set", String.format("%tF %<tR, every %d h, key %s", at, alarm.interval / 3600000,
                    shadowOf(alarm.operation).getSavedIntent().getStringExtra("key_idnoti")));
            alarm.operation.send();
        }
        // An ordered broadcast with the FCM receive action and a data_gift extra, in the form
        // PushNotifyAlarmTest sends; the null permission lets any receiver get it.
        cx.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm.notification.title", "A gift for you").putExtra("gcm.notification.body", "Open the game to collect it.")
                .putExtra("data_gift", "gift_gems_50_from_fcm"), null);
        // The looper idles inside after(), which delivers the alarm and FCM broadcasts sent above,
        // so their notifications exist before the loop below reads them.
        after("alarms fired, FCM gift sent");
        NotificationManager nm = (NotificationManager) ac.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // datanoti_game is read from the content intent, so this shows the data the opened
            // activity gets when the notification is tapped.
            print("notification", n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT)
                    + " | datanoti_game=" + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("datanoti_game"));
        }
    }
}
