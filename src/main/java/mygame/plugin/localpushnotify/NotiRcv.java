package mygame.plugin.localpushnotify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the daily alarms set by PushNotifyAlarm, and BOOT_COMPLETED, since alarms do not
 * survive a restart.
 */
public class NotiRcv extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PushNotifyAlarm pushNotify = PushNotifyAlarm.getInstance(context.getApplicationContext());
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            pushNotify.reinitWhenRestart();
        } else {
            pushNotify.pushNotiOfDay(intent);
        }
    }
}
