/*
 * Polls the server for pending messages, shows one system notification per message, and arms an
 * alarm that broadcasts to AlarmReceiver a minute later. Each onStartCommand reads the three
 * stored login values from "LoginData" and sends them in one asynchronous GET. It arms the alarm
 * without waiting for the reply. The reply callback runs on an OkHttp worker thread and updates
 * the instance's count and public_id fields. onDestroy cancels the alarm and sends the
 * "servicekilled" broadcast.
 */
package com.valvino.lanhai;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.valvino.lanhai.tool.SharedPreferencesHelper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定时任务服务
 * 主要用于轮询服务器，检查通知
 */
public class TimeTaskService extends Service {

    /**
     * Built anew in every onStartCommand, so the login values are reread before each request.
     */
    private SharedPreferencesHelper helper;
    //定义定时任务间隔，单位：s
    private static final int INTERVAL_TIME = 60;
    Calendar mCalendar;
    /**
     * Broadcast target of the alarm; it is replaced on every start, and onDestroy cancels the
     * alarm through it.
     */
    PendingIntent pIntent;
    AlarmManager alarmManager;
    /**
     * Counts replies handled by this instance; it is only logged.
     */
    int count = 0;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * Id for the next notification, incremented once per message so messages in one reply do not
     * replace each other; a new service instance counts from 1 again.
     */
    public int public_id = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("开始", "onStartCommand: 开始执行");
        /**
         * 初始化SharedPreference数据存储
         */
        helper = new SharedPreferencesHelper(this, "LoginData");

        String ticket = helper.getSharedPreference("ticket", "").toString().trim();
        String type = helper.getSharedPreference("type", "").toString().trim();
        String id = helper.getSharedPreference("id", "").toString().trim();
        OkHttpClient okHttpClient = new OkHttpClient();
        // HttpUrl.Builder appends id, type and the third login value URL-encoded after the entry
        // parameter already in the base URL.
        Request request = new Request.Builder()
                .url(HttpUrl.get("http://oa.example/mobile/?entry=checkmsg").newBuilder().addQueryParameter("id", id).addQueryParameter("type", type).addQueryParameter("ticket", ticket).build())
                .build();

        Call call = okHttpClient.newCall(request);
        // enqueue returns at once, so the alarm below is armed whatever happens to this request.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                count++;
                // string() reads the whole body into memory and may be called only once per
                // response.
                String json = response.body().string();
                try {
                    //首先解析JSON，判断是否包含通知
                    JSONObject jsonObject = new JSONObject(json);
                    // Only a reply whose "msg" is "OK" is used; an absent key throws
                    // JSONException, which is printed below and ends handling of this reply.
                    if (TextUtils.equals(jsonObject.getString("msg"), "OK")) {
                        //获得data
                        JSONArray array = jsonObject.getJSONArray("data");
                        // An empty array posts nothing. A missing field throws inside the loop, so
                        // with three messages where the second lacks MsgTitle, only the first is
                        // shown.
                        if (array.length() == 0) {
                            /**
                             * 不需要做任何操作
                             */
                        } else if (array.length() > 0) {
                            // 获取到消息就解析
                            for (int i = 0; i < array.length(); i++) {
                                //获取消息id
                                String channelID = array.getJSONObject(i).getString("ID");
                                //获取消息的种类
                                int Category = array.getJSONObject(i).getInt("Category");
                                //获取消息的title
                                String MsgTitle = array.getJSONObject(i).getString("MsgTitle");
                                //获取消息的brief
                                String MsgBrief = array.getJSONObject(i).getString("MsgBrief");
                                //获取NotificationManager实例
                                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                //对Android8.0为目标版本进行适配
                                NotificationCompat.Builder mNotify;
                                // From Android 8.0 every notification needs a channel; here the
                                // message ID becomes the channel id. Re-creating an existing id
                                // leaves its importance and other settings unchanged.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    NotificationChannel channel = new NotificationChannel(channelID, "approval", NotificationManager.IMPORTANCE_HIGH);
                                    channel.enableLights(true);
                                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                                    channel.enableVibration(true);
                                    channel.setBypassDnd(true);
                                    mNotifyMgr.createNotificationChannel(channel);
                                    mNotify = new NotificationCompat.Builder(TimeTaskService.this, channelID);
                                } else {
                                    // Before 8.0 there are no channels, so sound, vibration and
                                    // lights come from these defaults.
                                    mNotify = new NotificationCompat.Builder(TimeTaskService.this);
                                    //使用全部默认效果，否则不能震动
                                    mNotify.setDefaults(Notification.DEFAULT_ALL);
                                }

                                //设置消息标题
                                mNotify.setContentTitle(MsgTitle);
                                //设置消息正文
                                mNotify.setContentText(MsgBrief);
                                //设置消息小图标
                                mNotify.setSmallIcon(R.mipmap.icon_round);
                                // Priority only matters before Android 8.0; later the channel
                                // importance decides.
                                mNotify.setPriority(Notification.PRIORITY_MAX);
                                mNotify.setWhen(System.currentTimeMillis());
                                mNotify.setVisibility(Notification.VISIBILITY_PUBLIC);
                                //传递ID
                                mNotifyMgr.notify(public_id++, mNotify.build());
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("messages", "循环执行了" + count + "次定时任务");
            }
        });
        //获取Calendar实例
        mCalendar = Calendar.getInstance();
        // With a current time of t ms the trigger becomes t + 60000, INTERVAL_TIME seconds ahead.
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        mCalendar.add(Calendar.SECOND, INTERVAL_TIME);
        //获取AlarmManager实例
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        //定义任务Intent
        Intent timeTaskIntent = new Intent(this, AlarmReceiver.class);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous start's PendingIntent and
        // makes a new one, so only the newest can fire.
        pIntent = PendingIntent.getBroadcast(this, 0, timeTaskIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Below API 19 setRepeating refires every 60000 ms by itself; the other branches fire
        // once, so a further run needs the service to be started again.
        if (getApiLevel() < Build.VERSION_CODES.KITKAT) {
            Log.d("api<19", "setExactAlarmCompat ");
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), INTERVAL_TIME * 1000, pIntent);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), pIntent);
            }
            Log.d("19<api<23", "setExactAlarmCompat ");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This variant also fires during Doze idle, though the system may defer such alarms.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), pIntent);
            Log.d("api>23", "setExactAlarmCompat ");
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 获取当前SDK版本
     */
    public int getApiLevel() {
        // If reflection throws, 3 is returned, which makes onStartCommand take its setRepeating
        // branch.
        int apiLevel = 3;
        try {
            Field f = Build.VERSION.class.getField("SDK_INT");
            f.setAccessible(true);
            apiLevel = f.getInt(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return apiLevel;
    }

    /**
     * 关闭service
     */
    @Override
    public void onDestroy() {
        // alarmManager and pIntent are assigned in onStartCommand, so at least one start must have
        // happened.
        alarmManager.cancel(pIntent);
        // GuardReceiver starts MessageUpdateService when it gets this action.
        Intent intent = new Intent("servicekilled");
        sendBroadcast(intent);
        super.onDestroy();
        Log.e("messages", "停止后台循环任务，停止执行时间为：" + System.currentTimeMillis());
    }
}
