/*
 * Receives a Firebase Cloud Messaging broadcast and pulls the notification title, body and a
 * data_gift value from its extras. When body and data_gift are both long enough, it posts the
 * notification through GameUtil.notifyApp and aborts the broadcast so later receivers do not also
 * handle it. Any exception during parsing is swallowed and the broadcast is left alone.
 */
package mygame.plugin.localpushnotify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mygame.plugin.util.GameUtil;

public class HandleFirMsgRcv extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        parseMessage(context, intent);

    }
    private void parseMessage(final Context context, Intent intent) {
        if (intent != null) {
            try {
                Bundle bundle = intent.getExtras();
                String title = "", body = "";
                String dataGift = "";
                if (bundle != null) {
                    // Only String extras are read; values of other types are skipped, so title,
                    // body and dataGift stay empty unless they are sent as strings.
                    for (String key : bundle.keySet()) {
                        Object value = bundle.get(key);
                        if (value instanceof String) {
                            String valueToDisplay = (String) value;
                            if (key.equals("gcm.notification.title")) { title = valueToDisplay; }
                            else if (key.equals("gcm.notification.body")) { body = valueToDisplay; }

                            // Reserved keys, such as those starting with google or gcm., are
                            // excluded, and of the remaining custom keys only data_gift is kept.
                            if (!key.startsWith("google") && !key.startsWith("gcm.") &&
                                    !key.equals("from") &&
                                    !key.equals("message_type") && !key.equals("collapse_key")) {
                                if(key.equals("data_gift")){
                                    dataGift = valueToDisplay;
                                }

                            }
                        }
                    }
                }
                // A notification is shown only when the body is longer than 2 characters and dataGift
                // is longer than 10. Otherwise the broadcast goes on untouched.
                if(body != null && body.length() > 2){
                    if(dataGift == null || dataGift.length() <= 10) {
                        return;
                    }
                    GameUtil.notifyApp(context, title, body, dataGift);
                    // abortBroadcast takes effect on an ordered broadcast and keeps lower-priority
                    // receivers from getting it.
                    abortBroadcast();
                }
            }catch(Exception ex) {

            }
        }
    }
}
