/*
 * Receives a broadcast whose "SwitchName" extra names a switch and shows a long toast with that
 * name put into R.string.timer_alarm; a missing extra passes null as the format argument.
 */
package com.galrinex.myapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class MyAlarm extends BroadcastReceiver {

    String TAG = "smartfarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
        String switchName = intent.getStringExtra("SwitchName");
        Toast.makeText(context, context.getString(R.string.timer_alarm, switchName), Toast.LENGTH_LONG).show();
    }
}
