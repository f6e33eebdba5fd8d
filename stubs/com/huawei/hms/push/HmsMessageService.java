// 推送SDK的替身：真正的SDK不在这里的仓库中。只有HmsMessagePush调用或重写的成员；
// 推送宿主把新token和消息交给这些回调。
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class HmsMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token, Bundle bundle) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
