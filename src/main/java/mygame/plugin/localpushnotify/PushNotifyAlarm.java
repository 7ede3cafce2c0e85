/*
 * Schedules daily local notifications from a JSON array of entries. setupPushNotify cancels
 * earlier alarms, groups the entries by fire time and sets one daily repeating AlarmManager alarm
 * per group, aimed at NotiRcv with the group key as an extra. It then saves the JSON in
 * preferences. When an alarm fires, pushNotiOfDay looks up its group and posts one notification
 * per entry, and reinitWhenRestart re-arms the alarms from the saved JSON. All of this runs
 * through one shared instance that holds the context, the alarm service and the group maps.
 */
package mygame.plugin.localpushnotify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mygame.plugin.util.GameUtil;
import mygame.plugin.util.PreUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushNotifyAlarm {
    private Context mContext;
    private static PushNotifyAlarm mInstance;
    private AlarmManager mAlarm;
    private Map<String, GroupNotiOb> mMapNoti;
    private Map<String, GroupNotiOb> mMapNoti4InitDay;

    /**
     * The context given on the first call is kept for the life of the instance; later arguments
     * are ignored.
     */
    public static PushNotifyAlarm getInstance(Context cx) {
        if (mInstance == null) {
            mInstance = new PushNotifyAlarm(cx);
        }
        return mInstance;
    }
    public static void setEnvNoti(Context cx, String nameAc, String namIc) {
        PreUtil.setString(cx, "mem_name_ac_g", nameAc);
        PreUtil.setString(cx, "mem_name_ic_g", namIc);
    }
    public static void setDayLoginGame(Context cx) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        PreUtil.setInt(cx, "mem_day_login_game", calendar.get(Calendar.DAY_OF_YEAR));
    }

    public static void setupPushNotify(Context cx, String dataNo) {
        // getInstance must run first because the next lines use mInstance directly.
        getInstance(cx);
        // Old alarms are cancelled before new ones are set, so groups from a previous config do
        // not keep firing.
        mInstance.cancelAllAlarm();
        mInstance.setupNoti(dataNo);
        PreUtil.setString(cx, "mem_data_noti_g", dataNo);
    }
    private PushNotifyAlarm(Context cx) {
        mContext = cx;
        mAlarm = (AlarmManager) cx.getSystemService(Context.ALARM_SERVICE);
        mMapNoti = new HashMap<>();
        mMapNoti4InitDay = new HashMap<>();
        initPushofDay();
    }
    private void initDataNoti(String dataNo) {
        try {
            JSONArray listjs = new JSONArray(dataNo);
            // An empty array leaves the current groups untouched. Invalid JSON throws and is
            // caught, leaving the maps as they were up to that point.
            if (listjs.length() > 0) {
                mMapNoti.clear();
                for (int i = 0; i < listjs.length(); i++) {
                    JSONObject itemJson = listjs.getJSONObject(i);
                    MyGameNotifyOb notOb = new MyGameNotifyOb(itemJson);
                    String keyGr = notOb.getKeyNoti();
                    // For example, two entries at 9:05 with types 1 and 2 end up in one mMapNoti
                    // group keyed 9:0000005 and in two mMapNoti4InitDay groups keyed 1 and 2.
                    if (!mMapNoti.containsKey(keyGr)) {
                        GroupNotiOb groupO = new GroupNotiOb(keyGr);
                        mMapNoti.put(keyGr, groupO);
                    }
                    GroupNotiOb groupO = mMapNoti.get(keyGr);
                    groupO.getList().add(notOb);

                    String keyI = notOb.getTypeNoti() + "";
                    if (!mMapNoti4InitDay.containsKey(keyI)) {
                        GroupNotiOb groupO1 = new GroupNotiOb(keyI);
                        mMapNoti4InitDay.put(keyI, groupO1);
                    }

                    GroupNotiOb groupO1 = mMapNoti4InitDay.get(keyI);
                    groupO1.getList().add(notOb);

                }
            }

        } catch (Exception e) {

        }
    }

    private void setupNoti(String dataNo) {
        PreUtil.setString(mContext, "mem_noti_og_day", "");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        PreUtil.setInt(mContext, "mem_day_initpush", dayOfYear);
        initDataNoti(dataNo);
        // Each group gets its own request code starting at 100678, so the PendingIntents stay
        // distinct; cancelAllAlarm clears codes 100678 through 100697.
        int i = 100678;
        Iterator<Map.Entry<String, GroupNotiOb>> it = mMapNoti.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, GroupNotiOb> item = it.next();
            Intent intentReceiver = new Intent(mContext, NotiRcv.class);
            intentReceiver.putExtra("key_idnoti", item.getKey());
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // code, so the new group key reaches NotiRcv.
            PendingIntent pi = PendingIntent.getBroadcast(mContext, i, intentReceiver,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            i++;
            Calendar calSet = Calendar.getInstance();
            calSet.setTimeInMillis(System.currentTimeMillis());
            // The time is taken from the first entry, since every entry in the group has the same
            // hour and minute. Seconds keep their current value. A time that has already passed
            // today fires first tomorrow, and then every 24 hours.
            calSet.set(Calendar.HOUR_OF_DAY, item.getValue().getList().get(0).getHourFire());
            calSet.set(Calendar.MINUTE, item.getValue().getList().get(0).getMinuteFire());
            if (calSet.getTimeInMillis() < System.currentTimeMillis()) calSet.add(Calendar.DATE, 1);

            // RTC alarms do not wake the device; an alarm that comes due while the device sleeps
            // is delivered when it next wakes.
            mAlarm.setRepeating(AlarmManager.RTC, calSet.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);

        }



    }

    public void reinitWhenRestart() {
        String data = PreUtil.getString(mContext, "mem_data_noti_g", "");
        // When nothing is saved, the empty string fails to parse, no groups are built and no alarm
        // is set. Alarms are not cancelled first, but equal PendingIntents replace the earlier
        // alarms.
        setupNoti(data);
    }

    private void cancelAllAlarm() {
        int i = 100678;
        while (true) {
            if (i >= 100698) break;
            // The Intent carries no extras, yet it still matches alarms set with the group key,
            // since PendingIntent matching ignores extras and compares the request code and target
            // component.
            PendingIntent pi = PendingIntent.getBroadcast(mContext, i, new Intent(mContext, NotiRcv.class),
                    PendingIntent.FLAG_IMMUTABLE);
            i++;
            if (pi != null) {
                mAlarm.cancel(pi);
            }

        }
    }

    private void initPushofDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int dayOfYearSet = PreUtil.getInt(mContext, "mem_day_initpush", -1);
        // The stored day starts at -1, so the first run, like any new day, resets the stored day
        // and clears mem_noti_og_day.
        if (dayOfYear != dayOfYearSet) {

            PreUtil.setInt(mContext, "mem_day_initpush", dayOfYear);
            PreUtil.setString(mContext, "mem_noti_og_day", "");
        }
    }


    public void pushNotiOfDay(Intent intent) {
        try {
            // A missing extra, or a key with no group, throws and is caught, so nothing is shown.
            String key = intent.getExtras().getString("key_idnoti");
            // A new process has no groups yet: they come from the config that setupPushNotify saved.
            if (mMapNoti.isEmpty()) initDataNoti(PreUtil.getString(mContext, "mem_data_noti_g", ""));
            // Each notification of that time shows one of its content entries, picked at random.
            for (MyGameNotifyOb notOb : mMapNoti.get(key).getList()) {
                List<ObContentNoti> contents = notOb.getListContent();
                if (contents.isEmpty()) continue;
                ObContentNoti content = contents.get(new Random().nextInt(contents.size()));
                GameUtil.notifyApp(mContext, content.getTitle(), content.getMsg(), notOb.getDataNoti());
            }
        }catch (Exception e) {

        }
    }
}
