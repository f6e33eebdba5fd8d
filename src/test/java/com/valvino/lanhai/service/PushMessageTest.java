/*
 * Checks PushMessage's polling thread. The service starts with the intent Workbench requested, and
 * a second start must not add a thread. The first request must carry the saved id and type and no
 * ticket. A count of 2 must give one notification on channel 1000 whose tap opens Workbench on the
 * message page, and a count of 0 gives none. Destroying the service must end the thread.
 */
package com.valvino.lanhai.service;

import static com.valvino.lanhai.TestSupport.assertNotifications;
import static com.valvino.lanhai.TestSupport.await;
import static com.valvino.lanhai.TestSupport.notifications;
import static com.valvino.lanhai.TestSupport.startOaServer;
import static com.valvino.lanhai.TestSupport.stopOaServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.valvino.lanhai.Workbench;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void pollsEveryTenSecondsAndPostsTheApprovalsNotification() throws Exception {
        // One answer per poll; msgcount sets the number in the notification text, and 0 must post
        // nothing.
        MockWebServer server = startOaServer("{\"msgcount\":2,\"msg\":\"\"}", "{\"msgcount\":0,\"msg\":\"\"}");
        try {
            Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("LoginData", Context.MODE_PRIVATE).edit().putString("id", "7").putString("type", "2").commit();
            Robolectric.buildActivity(Workbench.class).setup();
            // Built from the start request Workbench made, so the service gets the intent the app
            // sends.
            ServiceController<PushMessage> service = Robolectric.buildService(PushMessage.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // 再次启动不再开启新的轮询线程
            service.startCommand(0, 2);
            // pollThreads sees every live MessageThread in the JVM, so a count of one also rules
            // out a second thread from the repeated start.
            assertEquals(1, pollThreads().size());

            assertTrue(server.takeRequest(15, TimeUnit.SECONDS).getRequestLine()
                    .startsWith("GET http://oa.example/mobile/?entry=checkmsg&id=7&type=2 "));
            await(() -> notifications().size() == 1);
            assertNotifications("通知", "您收到2条新的审批申请");
            Notification n = notifications().get(0);
            assertEquals("1000", n.getChannelId());
            // getSavedIntent gives the intent wrapped in the PendingIntent, which is what a tap
            // would send.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(Workbench.class.getName(), tap.getComponent().getClassName());
            assertEquals("compages", tap.getStringExtra("entry"));
            assertEquals("message", tap.getStringExtra("op"));

            // msgcount为0：不发通知
            assertNotNull(server.takeRequest(15, TimeUnit.SECONDS));
            Thread.sleep(1000);
            assertNotifications("通知", "您收到2条新的审批申请");

            // 服务关闭时轮询线程结束
            service.destroy();
            await(() -> pollThreads().isEmpty());
        } finally {
            stopOaServer(server);
            // 停止轮询线程，免得它把请求发给之后的测试
            for (PushMessage.MessageThread t : pollThreads()) {
                // Clears the thread's isRunning field and interrupts it to cut any sleep short,
                // then waits up to five seconds for it to end.
                t.isRunning = false;
                t.interrupt();
                t.join(5000);
            }
        }
    }

    /**
     * Scans every live thread in the JVM for MessageThread instances; ended threads are skipped,
     * so an empty list means polling has stopped.
     */
    private static List<PushMessage.MessageThread> pollThreads() {
        List<PushMessage.MessageThread> threads = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof PushMessage.MessageThread && t.isAlive()) {
                threads.add((PushMessage.MessageThread) t);
            }
        }
        return threads;
    }
}
