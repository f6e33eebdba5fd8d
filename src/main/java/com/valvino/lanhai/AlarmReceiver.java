/*
 * Starts TimeTaskService each time this receiver gets a broadcast, ignoring the intent's action
 * and extras.
 */
package com.valvino.lanhai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 定时任务广播接收器
 */

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //重复执行定时任务
        Intent i = new Intent(context, TimeTaskService.class);
        context.startService(i);
    }
}
