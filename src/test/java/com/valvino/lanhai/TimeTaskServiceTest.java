/*
 * Drives TimeTaskService through three polls against queued answers. The first has two messages
 * and must give two notifications with their titles and briefs. The second has empty data, the
 * third a msg other than OK, and neither may add one. The login values saved before the service
 * starts must appear in the query, with the ticket read back unchanged. It ends by checking the
 * one-minute alarm and the restart on destroy.
 */
package com.valvino.lanhai;

import static com.valvino.lanhai.TestSupport.assertAlarmAndGuard;
import static com.valvino.lanhai.TestSupport.assertNotifications;
import static com.valvino.lanhai.TestSupport.await;
import static com.valvino.lanhai.TestSupport.notifications;
import static com.valvino.lanhai.TestSupport.startOaServer;
import static com.valvino.lanhai.TestSupport.stopOaServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TimeTaskServiceTest {
    @Test
    public void postsEachMessageAndRunsAgainEveryMinute() throws Exception {
        MockWebServer server = startOaServer(
                "{'msg':'OK','data':[{'ID':'21','Category':1,'MsgTitle':'请假申请','MsgBrief':'张三请假两天'},"
                        + "{'ID':'22','Category':1,'MsgTitle':'报销申请','MsgBrief':'李四报销100元'}]}",
                "{'msg':'OK','data':[]}",
                "{'msg':'NO','data':[{'ID':'23','Category':1,'MsgTitle':'x','MsgBrief':'x'}]}");
        try {
            // commit() writes synchronously, so the values are in place before the service reads
            // them.
            RuntimeEnvironment.getApplication().getSharedPreferences("LoginData", Context.MODE_PRIVATE).edit()
                    .putString("id", "7").putString("type", "2").putString("ticket", "ab+c/d==").commit();
            ServiceController<TimeTaskService> service = Robolectric.buildService(TimeTaskService.class).create().startCommand(0, 1);
            // The request line carries the absolute URL because the client is talking to a proxy.
            String requestLine = server.takeRequest(10, TimeUnit.SECONDS).getRequestLine();
            assertTrue(requestLine.startsWith("GET http://oa.example/mobile/?entry=checkmsg&id=7&type=2&ticket="));
            // 服务器读到的ticket与保存的一致
            assertEquals("ab+c/d==", HttpUrl.get(requestLine.split(" ")[1]).queryParameter("ticket"));
            await(() -> notifications().size() == 2);
            assertNotifications("请假申请", "张三请假两天", "报销申请", "李四报销100元");

            // data为空、msg不是OK：不发通知
            for (int run = 2; run <= 3; run++) {
                final int polls = run;
                service.startCommand(0, run);
                // Each poll logs once under the tag messages, so after run n there are n entries;
                // this is the only sign that a poll which posts nothing has finished.
                await(() -> ShadowLog.getLogsForTag("messages").size() == polls);
            }
            assertNotifications("请假申请", "张三请假两天", "报销申请", "李四报销100元");

            // After a poll the service schedules its next run 60 seconds ahead, and the alarm
            // restarts TimeTaskService itself.
            assertAlarmAndGuard(service, 60, TimeTaskService.class);
        } finally {
            stopOaServer(server);
        }
    }
}
