/*
 * Handles push-service callbacks: each non-empty new token is saved with a timestamp into the
 * local staff table, while incoming messages are only logged. refreshTokenToServer opens the
 * database itself on each call, reads the staff name from the first row, updates the rows carrying
 * that name and closes the database afterwards.
 */
package com.valvino.lanhai.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.valvino.lanhai.SQLHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.OkHttpClient;

public class HmsMessagePush extends HmsMessageService {
    private OkHttpClient client;

    private SQLHelper sqlhelper;
    private SQLiteDatabase db;

    // 当应用开发者获取最新的token时该方法会被回调
    @Override
    public void onNewToken(String token, Bundle bundle) {
        super.onNewToken(token, bundle);
        Log.d("HMS", "receive new token: " + token);
        // An empty or null token is ignored, so the stored token is never blanked out.
        if (!TextUtils.isEmpty(token)) {
            refreshTokenToServer(token);
        }
    }
    // 当应用在前台运行时，消息到达后会在回调中收到RemoteMessage，消息中携带客户端开发者自定义的消息内容
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.d("HMS", "onMessageReceived: " + message);
    }

    /**
    * Stores the new token and update time for the staff record in the local database.
    */
    private void refreshTokenToServer(String token) {
        Log.d("HMS", "send token to server: " + token);

        sqlhelper = new SQLHelper(this, "MingchenStaffDB", null, 7);
        db = sqlhelper.getWritableDatabase();
        try {
            //做个查询操作,验证是否有用户数据
            Cursor cursor=db.query("MingchenStaff",null,null,null,null,null,null);
            String strStaffName="";
            // If the table has no rows, the name stays empty and the update below matches only
            // rows whose name is empty.
            if (cursor.moveToFirst()){
                int indexStaffName = cursor.getColumnIndex("StaffName");
                // getColumnIndex returns -1 when the column is missing, so the name is read only
                // when the column exists.
                if(indexStaffName >= 0){
                    strStaffName = cursor.getString(indexStaffName);
                }
            }
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("StaffToken",token);
            Date nowUpdateDTime = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            values.put("UpdateDTime", formatter.format(nowUpdateDTime));
            // Every row with the first row's name gets the new token and time.
            db.update("MingchenStaff",values,"StaffName = ?" , new String[]{strStaffName});
        } catch (Exception e) {
            Log.d("HMS", "refreshTokenToServer: "+e);
        } finally {
            // Closing in finally releases the database even when the query or update throws.
            db.close();
        }
    }
}
