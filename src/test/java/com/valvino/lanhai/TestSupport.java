package com.valvino.lanhai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Looper;

import com.valvino.lanhai.service.MessageUpdateService;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * 测试共用：代码中的 http://oa.example 经JVM代理设置指向本机的MockWebServer
 */
public class TestSupport {

    /**
     * Bodies are answered in the order given, one per request, so each test passes one answer per
     * poll it expects.
     */
    public static MockWebServer startOaServer(String... answers) throws IOException {
        MockWebServer server = new MockWebServer();
        for (String answer : answers) {
            server.enqueue(new MockResponse().setBody(answer));
        }
        server.start();
        // Set only after start(), because the port is chosen then; these are process-wide JVM
        // properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /**
     * Clears the proxy before shutdown so later tests in the same JVM do not send requests to a
     * closed port.
     */
    public static void stopOaServer(MockWebServer server) throws IOException {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /** 等待另一个线程的结果，最多10秒 */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 10_000_000_000 ns is the ten-second limit; nanoTime is unaffected by wall-clock changes.
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            // Under Robolectric the main looper runs queued work only when told to, so idling
            // before each check lets results a worker thread posted to the main thread take
            // effect; without it such a condition could never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    public static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** 已发出的通知依次是这些标题和正文 */
    public static void assertNotifications(String... titlesAndTexts) {
        List<Notification> posted = notifications();
        // Arguments come in title/text pairs, so four strings expect exactly two notifications;
        // with an odd count the last string is not checked.
        assertEquals(titlesAndTexts.length / 2, posted.size());
        for (int i = 0; i < posted.size(); i++) {
            // Order matters: the i-th posted notification must match the i-th pair.
            assertEquals(titlesAndTexts[2 * i], posted.get(i).extras.getString(Notification.EXTRA_TITLE));
            assertEquals(titlesAndTexts[2 * i + 1], posted.get(i).extras.getString(Notification.EXTRA_TEXT));
        }
    }

    /** 定时任务在seconds秒后把服务交给restarted重新启动；服务被关闭时取消定时并由GuardReceiver启动MessageUpdateService */
    public static void assertAlarmAndGuard(ServiceController<?> service, int seconds, Class<?> restarted) throws PendingIntent.CanceledException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The service scheduled the alarm only moments earlier, so the remaining time lies in
        // (seconds-1, seconds] s; for 60 it must be above 59000 ms and at most 60000 ms.
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("alarm " + ahead + " ms ahead", ahead > (seconds - 1) * 1000L && ahead <= seconds * 1000L);
        // Fires the alarm's PendingIntent as the system would, then idles so what it carries is
        // delivered and the restart is recorded.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService consumes one entry, so the check after destroy sees only the start
        // that followed it.
        assertEquals(restarted.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Destroying the service must cancel its alarm and send the servicekilled broadcast; the
        // next recorded start must then be MessageUpdateService.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        List<android.content.Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("servicekilled", broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(MessageUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
