/*
 * Keeps the screen on while this messaging-enabled Unity activity's window is shown, and reports
 * each touch event to DetectTouchUtils under the Firebase messaging package name before normal
 * dispatch.
 */
package mygame.plugin.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

public class MyMessagingUnityPlayerActivity extends MessagingUnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DetectTouchUtils.activityOnTouch("com.google.firebase.messaging", event);
        return super.dispatchTouchEvent(event);
     }
}
