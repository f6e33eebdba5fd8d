/*
 * Prints rather than asserts: it shows the URL the main WebView last loaded, the class of each
 * service started, and the title and text of every notification present after the wait, so the run
 * passes unless something throws.
 */
package com.valvino.lanhai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 启动入口：Robolectric代替Android宿主，像点击桌面图标一样打开Workbench，
 * 启动应用要求启动的服务，等PushMessage第一次轮询后打印界面和通知。
 * 运行：mvn test -Dtest=Launch -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=端口
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent is handed to Workbench, so the activity sees the same
        // action and category as a home-screen tap.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Workbench workbench = Robolectric.buildActivity(Workbench.class, launcher).setup().get();
        WebView wb = workbench.findViewById(R.id.mainview);
        System.out.println("屏幕: " + shadowOf(wb).getLastLoadedUrl());

        Intent service;
        // Robolectric only records startService calls, so this loop creates and starts each
        // recorded service. The queue is read again until empty, so a service started here that
        // starts another is picked up too.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("启动服务: " + service.getComponent().getClassName());
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
            Robolectric.buildService(c, service).create().startCommand(0, 1);
        }
        // The wait is in real time because PushMessage polls on its own thread; its test names a
        // ten-second interval, so twelve seconds leaves room for the first request.
        Thread.sleep(12000);
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("通知: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
