/*
 * Restarts MessageUpdateService on the "servicekilled" broadcast that both polling services send
 * from onDestroy.
 */
package com.valvino.lanhai.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvino.lanhai.service.MessageUpdateService;

/**
 * 服务被关闭后重新启动服务的广播接收器
 */

public class GuardReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Expects a non-null action; other actions are ignored.
        if(intent.getAction().equals("servicekilled")){
            Intent i = new Intent(context,MessageUpdateService.class);
            context.startService(i);
        }
    }
}
