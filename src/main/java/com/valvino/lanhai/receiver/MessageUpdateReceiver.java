/*
 * Starts MessageUpdateService whenever the alarm that service arms fires, which keeps its polling
 * cycle going.
 */
package com.valvino.lanhai.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvino.lanhai.service.MessageUpdateService;

/**
 * 定时任务广播接收器
 */

public class MessageUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //重复执行定时任务
        Intent i = new Intent(context, MessageUpdateService.class);
        // Each start runs one more fetch and arms the next alarm.
        context.startService(i);
    }
}
