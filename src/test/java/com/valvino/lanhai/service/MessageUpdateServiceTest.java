/*
 * Runs MessageUpdateService against one answer with two messages of categories 1 and 3. They must
 * give the notifications 通知 and 公告 with fixed texts, and the test checks its ten-second alarm and
 * restart on destroy. Then, with the server down, a fresh service must show a toast that the poll
 * failed.
 */
package com.valvino.lanhai.service;

import static com.valvino.lanhai.TestSupport.assertAlarmAndGuard;
import static com.valvino.lanhai.TestSupport.assertNotifications;
import static com.valvino.lanhai.TestSupport.await;
import static com.valvino.lanhai.TestSupport.notifications;
import static com.valvino.lanhai.TestSupport.startOaServer;
import static com.valvino.lanhai.TestSupport.stopOaServer;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageUpdateServiceTest {

    @Test
    public void postsEachMessageRunsAgainAndTellsOfAFailedPoll() throws Exception {
        MockWebServer server = startOaServer("{\"msg\":\"OK\",\"data\":[{\"ID\":\"11\",\"Category\":1},{\"ID\":\"12\",\"Category\":3}]}");
        try {
            ServiceController<MessageUpdateService> service = Robolectric.buildService(MessageUpdateService.class).create().startCommand(0, 1);
            // A fixed path with no query: unlike TimeTaskService, this poll sends no login values.
            assertEquals("GET http://oa.example/mobile/checkmsg.php HTTP/1.1", server.takeRequest(10, TimeUnit.SECONDS).getRequestLine());
            await(() -> notifications().size() == 2);
            assertNotifications("通知", "您收到一条新的审批申请", "公告", "您收到一条新的公告");
            assertAlarmAndGuard(service, 10, MessageUpdateService.class);

            // The proxy properties still point at the closed port, so the next poll's connection
            // fails and takes the failure path.
            server.shutdown();
            // A new service instance, not the destroyed one, makes the failing poll.
            Robolectric.buildService(MessageUpdateService.class).create().startCommand(0, 2);
            await(() -> "获取通知信息失败，请检查网络是否连接".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            stopOaServer(server);
        }
    }
}
