/*
 * Runs a background thread that fetches the message count for the stored login every ten seconds.
 * When the count is positive it posts a notification on the "1000" channel. onStartCommand
 * refreshes the preferences helper and starts a thread only if none is alive; onDestroy clears
 * isRunning and interrupts the thread. getMsg runs on that thread and blocks on the request.
 * Tapping a notification opens Workbench with extras that select the message page.
 */
package com.valvino.lanhai.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valvino.lanhai.Workbench;
import com.valvino.lanhai.R;
import com.valvino.lanhai.tool.SharedPreferencesHelper;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 定时任务服务
 * 主要用于轮询服务器，检查通知
 */
public class PushMessage extends Service {

    private SharedPreferencesHelper helper;
    private MessageThread messageThread;
    /**
     * Starts at 1000 and grows by one per notification, so each one keeps its own id while this
     * instance lives.
     */
    private int messageNotificationID = 1000;
    private Intent messageIntent;
    private PendingIntent messagePendingIntent;
    public PushMessage() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        Log.d("服务开启", "onStartCommand: ");
        // Assigned before any thread starts, because getMsg on that thread reads it.
        helper = new SharedPreferencesHelper(this, "LoginData");
        //已有线程在轮询时不再开启新线程
        if(messageThread==null||!messageThread.isAlive()){
            messageThread=new MessageThread();
            messageThread.isRunning=true;
            messageThread.start();
        }
        return super.onStartCommand(intent,flags,startId);
    }
    @Override
    public void onDestroy(){
        //服务关闭时停止轮询线程
        if(messageThread!=null){
            messageThread.isRunning=false;
            // interrupt wakes the thread from sleep; the InterruptedException lands in the catch
            // below, then the loop sees isRunning false and exits.
            messageThread.interrupt();
        }
        super.onDestroy();
    }
    //开启一个线程进行监听
    class MessageThread extends Thread{
        public boolean isRunning=true;
        public void run(){
            while (isRunning){
                try {
                    //10s执行一次
                    Thread.sleep(10000);
                    // The sleep comes first, so the first fetch happens ten seconds after the
                    // thread starts; an empty result from a failed request skips the round.
                    String message=getMsg();
                    Log.d("消息", "run: "+message);
                    if(message==null||message.isEmpty()||message.equals("")){
                        continue;
                    }
                    //执行函数，获取消息的内容
                    JSONObject json=new JSONObject(message);
                    //messageCount为0无消息
                    int messageCount=json.getInt("msgcount");
                    Log.d("数量", "run: "+messageCount);
                    String messageContent=json.getString("msg");
                    // A missing "msgcount" or "msg" key throws JSONException, caught below, and
                    // the thread waits for the next round. A count of 3 posts one notification
                    // saying three approval requests arrived.
                    if(messageCount>0){
                        //创建通知
                        Log.d("有消息可发", "run: ");
                        NotificationCompat.Builder notificationPush = new NotificationCompat.Builder(PushMessage.this, "1000");
                        notificationPush.setSmallIcon(R.mipmap.icon);
                        notificationPush.setContentTitle("通知");
                        notificationPush.setContentText("您收到"+messageCount+"条新的审批申请");
                        notificationPush.setWhen(System.currentTimeMillis());
                        notificationPush.setDefaults(Notification.DEFAULT_ALL);
                        notificationPush.setPriority(Notification.PRIORITY_MAX);
                        notificationPush.setVisibility(Notification.VISIBILITY_PUBLIC);
                        notificationPush.setAutoCancel(true);
                        //点击跳转
                        Intent intent=new Intent(PushMessage.this, Workbench.class);
                        intent.putExtra("entry","compages");
                        intent.putExtra("op","message");
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
                        // every notification and overwrites its extras, which are the same each
                        // time.
                        PendingIntent pendingIntent=PendingIntent.getActivity(PushMessage.this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
                        notificationPush.setContentIntent(pendingIntent);
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(PushMessage.this);
                        // On Android 8.0 and later this shows only if the "1000" channel exists,
                        // which Workbench creates.
                        notificationManager.notify(messageNotificationID, notificationPush.build());
                        messageNotificationID++;
                        Log.d("消息ID", "run: "+messageNotificationID);
                    }
                }catch (Exception e){
                    Log.d("错误", "run: "+e);
                    e.printStackTrace();
                }
            }
        }
    }

    public String getMsg() {
        Log.d("执行", "getMsg: ");
        // Stays "" when the call or the body read throws IOException, and the caller then skips
        // the round.
        String msg="";
        try{
            OkHttpClient okHttpClient = new OkHttpClient();
            String type = helper.getSharedPreference("type", "").toString().trim();
            String id = helper.getSharedPreference("id", "").toString().trim();
            Log.d("执行", "id: "+id);
            HttpUrl url=HttpUrl.get("http://oa.example/mobile/?entry=checkmsg").newBuilder().addQueryParameter("id", id).addQueryParameter("type", type).build();
            final Request request = new Request.Builder()
                    .url(url)
                    .build();
            // execute blocks until the reply arrives, so getMsg is called from MessageThread
            // rather than the main thread.
            Response response=okHttpClient.newCall(request).execute();
            msg=response.body().string();
            Log.d("返回", "getMsg: "+msg);
        }
        catch (IOException e){
            Log.d("失败", "run: "+e.toString());
            e.printStackTrace();
        }
        return msg;
    }

}
