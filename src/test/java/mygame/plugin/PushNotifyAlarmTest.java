/*
 * Tests the daily local notifications end to end. setupPushNotify saves a JSON config and sets
 * alarms, firing an alarm's PendingIntent posts that time's notifications, and BOOT_COMPLETED sets
 * the alarms again. A gift message arriving as an FCM broadcast is either posted or passed on.
 * newProcess drops the PushNotifyAlarm singleton by reflection, so any call after it works only
 * from saved data, as after a process restart.
 */
package mygame.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import mygame.plugin.activity.MyUnityPlayerActivity;
import mygame.plugin.localpushnotify.PushNotifyAlarm;
import mygame.plugin.util.PreUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushNotifyAlarmTest {
    private final Context cx = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) cx.getSystemService(Context.ALARM_SERVICE);
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void newProcess() {
        // Clearing mInstance makes the next getInstance build a new object, so state held only in
        // memory is lost, as in a new process.
        ReflectionHelpers.setStaticField(PushNotifyAlarm.class, "mInstance", null);
        PushNotifyAlarm.setEnvNoti(cx, MyUnityPlayerActivity.class.getName(), "app_icon");
    }

    @After
    public void zoneBack() {
        // The first test moves the default time zone; restoring it keeps later tests in the same
        // JVM unaffected.
        TimeZone.setDefault(zone);
    }

    /**
     * Builds one config entry. For example, noti(9, 0, "A", "gift-a") gives id 1, type 0, one
     * content titled A with message "A text", hour 9, minus 0, repeat 1 and data gift-a.
     */
    private static String noti(int hour, int minus, String title, String data) {
        return "{\"id\":1,\"type\":0,\"contents\":[{\"title\":\"" + title + "\",\"msg\":\"" + title
                + " text\"}],\"hour\":" + hour + ",\"minus\":" + minus + ",\"repeat\":1,\"data\":\"" + data + "\"}";
    }

    private List<ScheduledAlarm> fireAll() throws Exception {
        List<ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        // Sending each PendingIntent delivers its broadcast at once, whatever its triggerAtTime;
        // idling the looper then runs the receivers.
        for (ScheduledAlarm alarm : set) alarm.operation.send();
        ShadowLooper.idleMainLooper();
        return set;
    }

    /** Title, text and datanoti_game of each notification posted. */
    private List<String> posted() {
        NotificationManager nm = (NotificationManager) cx.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().stream().map(n -> n.extras.getString(Notification.EXTRA_TITLE) + "|"
                + n.extras.getString(Notification.EXTRA_TEXT) + "|"
                + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("datanoti_game")).sorted().collect(Collectors.toList());
    }

    @Test
    public void oneDailyAlarmPerTimeWithinADayAndFiringPostsThatTimesNotificationsAlsoInANewProcess() throws Exception {
        // Noon here: 9:00 has passed and comes tomorrow, 21:30 comes today.
        long now = System.currentTimeMillis();
        // Epoch milliseconds count in UTC, so now / 3600000 % 24 is the UTC hour, and an offset of
        // 12 minus that hour puts the local hour at 12. At 03:xx UTC the zone is GMT+9, and at
        // 20:xx it is GMT-8; the minutes are unchanged.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - (int) (now / 3600000 % 24))));
        String config = "[" + noti(9, 0, "A", "gift-a") + "," + noti(9, 0, "B", "gift-b") + "," + noti(21, 30, "C", "gift-c") + "]";
        PushNotifyAlarm.setupPushNotify(cx, config);
        // The raw JSON is stored unchanged under mem_data_noti_g, where a new process reads it
        // back.
        assertEquals(config, PreUtil.getString(cx, "mem_data_noti_g", ""));
        List<ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        // A and B share 9:00, so three entries give two alarms.
        assertEquals(2, set.size());
        for (ScheduledAlarm alarm : set) {
            assertEquals(24 * 60 * 60 * 1000, alarm.interval);
            // Each alarm repeats every 24 hours, and its first trigger falls within the next day.
            assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime < now + alarm.interval);
        }

        newProcess();
        fireAll();
        // The 9:00 alarm posts both A and B. This happens after newProcess, so the config has to
        // come back from storage.
        assertEquals(List.of("A|A text|gift-a", "B|B text|gift-b", "C|C text|gift-c"), posted());
    }

    @Test
    public void newConfigReplacesTheOldAlarmsAndBadOrEmptyOnesKeepThePreviousGroups() throws Exception {
        PushNotifyAlarm.setupPushNotify(cx, "[" + noti(9, 0, "A", "gift-a") + "," + noti(12, 0, "B", "gift-b") + "]");
        PushNotifyAlarm.setupPushNotify(cx, "[" + noti(10, 30, "C", "gift-c") + "]");
        // Neither bad JSON nor an empty array replaces the C group set before them.
        PushNotifyAlarm.setupPushNotify(cx, "not json");
        PushNotifyAlarm.setupPushNotify(cx, "[]");
        // Only C's alarm is left, because the second config's alarms took the place of A and B's.
        assertEquals(1, fireAll().size());
        assertEquals(List.of("C|C text|gift-c"), posted());
    }

    @Test
    public void bootCompletedSetsTheAlarmsAgain() {
        PushNotifyAlarm.setupPushNotify(cx, "[" + noti(9, 0, "A", "gift-a") + "]");
        // Cancelling every alarm by hand leaves the saved config as the only source for the
        // reboot.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);
        newProcess();
        // NotiRcv calls reinitWhenRestart for this action, which sets the saved alarms again; the
        // test expects exactly one.
        cx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void giftMessageIsPostedOnlyWithBodyAndGiftLongEnoughAndThenGoesNoFurther() {
        List<String> reachedFirebase = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
        // Records the body of each message that reaches this receiver in the ordered broadcast, so
        // the test can see which messages went further.
        cx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reachedFirebase.add(intent.getStringExtra("gcm.notification.body"));
            }
        }, filter, Context.RECEIVER_EXPORTED);
        // Each row holds a body and a data_gift. The first row has an 11-character gift, the third
        // has the same body with a 10-character gift, and the second has a different body.
        String[][] messages = {{"Gift!", "0123456789a"}, {"Hi", "0123456789a"}, {"Gift!", "0123456789"}};
        for (String[] m : messages) {
            Intent fcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("gcm.notification.title", "Title").putExtra("gcm.notification.body", m[0])
                    .putExtra("data_gift", m[1]);
            cx.sendOrderedBroadcast(fcm, null);
            ShadowLooper.idleMainLooper();
        }
        // Only the first row is posted.
        assertEquals(List.of("Title|Gift!|0123456789a"), posted());
        // The posted message goes no further, while the two refused ones reach this later
        // receiver.
        assertEquals(List.of("Hi", "Gift!"), reachedFirebase);
    }
}
