/*
 * Forwards the "message" extra of each received broadcast to the handler published by
 * MainActivity, which shows it as a long toast; when MainActivity has no handler the message is
 * dropped.
 */
package com.brinedor.instapage.XMPush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.brinedor.instapage.MainActivity;

public class XMMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DemoHandler handler = MainActivity.getHandler();
        if (handler != null) {
            handler.obtainMessage(0, intent.getStringExtra("message")).sendToTarget();
        }
    }

    public static class DemoHandler extends Handler {

        /**
         * Application context, so the handler does not hold on to an activity.
         */
        private Context context;

        public DemoHandler(Context context) {
            // Bound to the main looper, so toasts show on the UI thread whichever thread sends the
            // message.
            super(Looper.getMainLooper());
            this.context = context.getApplicationContext();
        }

        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
        }
    }
}
