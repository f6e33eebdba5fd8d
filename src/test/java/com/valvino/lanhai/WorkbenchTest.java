/*
 * Starts Workbench the plain way and then as a notification tap would. A plain start must create
 * notification channel 1000, named 审批通知, with high importance, request PushMessage as the next
 * started service and load the base page. A start carrying entry and op extras must load the base
 * page with both added as query parameters, in that order.
 */
package com.valvino.lanhai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.valvino.lanhai.service.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkbenchTest {

    @Test
    public void showsTheWorkbenchAndTheNotifiedPage() {
        Application app = RuntimeEnvironment.getApplication();
        Workbench workbench = Robolectric.buildActivity(Workbench.class).setup().get();

        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("1000");
        assertEquals("审批通知", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(PushMessage.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        WebView wb = workbench.findViewById(R.id.mainview);
        assertEquals("http://oa.example/mobile/", shadowOf(wb).getLastLoadedUrl());

        // The same extras PushMessageTest finds on the notification's tap intent, so this proves a
        // tap lands on the message page.
        Intent fromNotification = new Intent(app, Workbench.class).putExtra("entry", "compages").putExtra("op", "message");
        wb = Robolectric.buildActivity(Workbench.class, fromNotification).setup().get().findViewById(R.id.mainview);
        assertEquals("http://oa.example/mobile/?entry=compages&op=message", shadowOf(wb).getLastLoadedUrl());
    }
}
