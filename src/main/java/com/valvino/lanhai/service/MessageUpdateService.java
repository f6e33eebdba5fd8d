/*
 * Polls the server for pending approvals and announcements roughly every ten seconds. Each
 * onStartCommand enqueues one GET through getMsg, then arms an alarm that broadcasts to
 * MessageUpdateReceiver. That receiver starts this service again, so fetches and alarms alternate.
 * Each message in a reply becomes one notification, worded by its Category. onDestroy cancels the
 * alarm and sends "servicekilled", on which GuardReceiver starts the service again.
 */
package com.valvino.lanhai.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.valvino.lanhai.R;
import com.valvino.lanhai.receiver.MessageUpdateReceiver;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息更新服务
 * 主要用于向服务器轮询，检查通知
 */
public class MessageUpdateService extends Service {

    private static final int INTERVAL_TIME = 10;
    Calendar calendar;
    PendingIntent pendingIntent;
    AlarmManager alarmManager;
    /**
     * Starts at 0 and grows by one per message; a new instance starts again at 0, and a
     * notification with a reused id replaces the one still shown.
     */
    public int public_id = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getMsg only enqueues the request, so the alarm below is armed before any reply arrives.
        getMsg();
        /**
         * 0、获取Calendar实例
         */
        calendar = Calendar.getInstance();
        // At a current time of t ms the trigger becomes t + 10000.
        calendar.setTimeInMillis(System.currentTimeMillis());

        /**
         * 1、设置定时任务的执行时间
         */
        calendar.add(Calendar.SECOND, INTERVAL_TIME);

        /**
         * 2_获取AlarmManager实例
         */
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        /**
         * 3_建立定时任务Intent
         */
        Intent timeTask = new Intent(this, MessageUpdateReceiver.class);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces the previous start's PendingIntent, so
        // only the latest one can fire.
        pendingIntent = PendingIntent.getBroadcast(this, 0, timeTask, PendingIntent.FLAG_CANCEL_CURRENT);

        /**
         * 4、判断Android版本并注册闹钟
         */
        //版本小于 4.4 ，即SDK版本 < 19
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Below API 19 the alarm repeats every 10000 ms; from 19 on each alarm fires once and
            // the next is armed on the following start.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), INTERVAL_TIME * 1000, pendingIntent);
        }
        //版本 4.4 到 6.0 ，即 19 <= SDK版本 < 23
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        }
        //版本6.0以上，即 SDK版本 >= 23
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Also fires during Doze idle, though the system may defer such alarms.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 关闭service
     */
    @Override
    public void onDestroy() {
        // alarmManager and pendingIntent come from onStartCommand, which must have run first.
        alarmManager.cancel(pendingIntent);
        Intent intent = new Intent("servicekilled");
        sendBroadcast(intent);
        super.onDestroy();
    }

    /**
     * 发送GET报文去查看是否有待审批内容，有则发出通知
     */
    public void getMsg() {
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url("http://oa.example/mobile/checkmsg.php")
                .build();
        final Call call = okHttpClient.newCall(request);
        // Both callbacks run on an OkHttp background thread; notify is called from there directly.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //Toast只能在主线程显示
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MessageUpdateService.this, "获取通知信息失败，请检查网络是否连接", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    //首先解析JSON，判断是否包含通知
                    JSONObject jsonObject = new JSONObject(json);
                    // Replies whose "msg" is not "OK" post nothing. A missing key throws
                    // JSONException and stops the loop: of three messages where the second lacks
                    // Category, only the first is notified.
                    if (TextUtils.equals(jsonObject.getString("msg"), "OK")) {
                        //获得data
                        JSONArray array = jsonObject.getJSONArray("data");
                        // 获取到消息就解析
                        for (int i = 0; i < array.length(); i++) {
                            //获取消息id
                            String channelID = array.getJSONObject(i).getString("ID");
                            //获取消息的种类，用于确认按照什么方式进行显示，1、2为审批通知，3、4为公告
                            int Category = array.getJSONObject(i).getInt("Category");
                            //获取NotificationManager实例
                            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            //对Android8.0为目标版本进行适配
                            NotificationCompat.Builder mNotify;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // The message ID serves as channel id, so each new ID adds a
                                // channel; re-creating an existing id keeps its earlier settings.
                                NotificationChannel channel = new NotificationChannel(channelID, "approval", NotificationManager.IMPORTANCE_HIGH);
                                channel.enableLights(true);
                                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                                channel.enableVibration(true);
                                channel.setBypassDnd(true);
                                mNotifyMgr.createNotificationChannel(channel);
                                mNotify = new NotificationCompat.Builder(MessageUpdateService.this, channelID);
                            } else {
                                mNotify = new NotificationCompat.Builder(MessageUpdateService.this);
                                //使用全部默认效果，否则不能震动
                                mNotify.setDefaults(Notification.DEFAULT_ALL);
                            }

                            //设置消息标题&消息正文
                            if (Category == 1 || Category == 2) {
                                // Category 1 or 2 gets the approval wording, 3 or 4 the
                                // announcement wording; any other value leaves title and text
                                // unset.
                                mNotify.setContentTitle("通知");
                                //设置消息正文
                                mNotify.setContentText("您收到一条新的审批申请");
                            } else if (Category == 3 || Category == 4) {
                                mNotify.setContentTitle("公告");
                                //设置消息正文
                                mNotify.setContentText("您收到一条新的公告");
                            }
                            //设置消息小图标
                            mNotify.setSmallIcon(R.mipmap.icon_round);
                            // Priority only matters before Android 8.0; later the channel
                            // importance applies.
                            mNotify.setPriority(Notification.PRIORITY_MAX);
                            mNotify.setWhen(System.currentTimeMillis());
                            mNotify.setVisibility(Notification.VISIBILITY_PUBLIC);
                            //传递ID
                            mNotifyMgr.notify(public_id++, mNotify.build());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
