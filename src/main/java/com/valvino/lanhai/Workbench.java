/*
 * Shows the main web page in a WebView with JavaScript enabled. On creation it registers the
 * "1000" notification channel and starts the PushMessage polling service. That service's
 * notifications use this channel, and tapping one reopens this activity on the message page.
 */
package com.valvino.lanhai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.valvino.lanhai.service.PushMessage;

/**
 * 这个用来控制工作台界面
 */

public class Workbench extends AppCompatActivity {
    Context mContext;
    WebView wb;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainview);
        //创建通知器
        createNotificationChannel();
        //开始服务
        Intent intent=new Intent(this,PushMessage.class);
        // Called on every creation; PushMessage skips starting a second polling thread while one
        // is alive.
        startService(intent);
        wb = findViewById(R.id.mainview);
        wb.getSettings().setJavaScriptEnabled(true);
        //打开OA页面，从通知进入时打开通知指定的页面
        String entry = getIntent().getStringExtra("entry");
        String op = getIntent().getStringExtra("op");
        // The deep link is used only when both extras are present, as in PushMessage's
        // notifications with entry "compages" and op "message"; otherwise the base page opens. The
        // values go into the URL unencoded.
        wb.loadUrl(entry != null && op != null ? "http://oa.example/mobile/?entry=" + entry + "&op=" + op : "http://oa.example/mobile/");
    }

    /**
     * 创建通知通道消息
     */
    private void createNotificationChannel() {
        // 在API>=26的时候创建NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "审批通知";
            String description = "审批通知";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Creating a channel whose id already exists only updates its name and description, so
            // the importance set the first time stays.
            NotificationChannel channel = new NotificationChannel("1000", name, importance);
            channel.setDescription(description);
            channel.setImportance(importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // 向NotificationManager注册通道
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**供js调用的android接口
     */
    public class WebAppInterface {
        Context context;
        public WebAppInterface(Context c){
            this.context = c;
        }

        /**
         * Marks scancode as callable from page script once an instance is registered on a WebView.
         */
        @JavascriptInterface
        public void scancode(){

        }
    }
}
