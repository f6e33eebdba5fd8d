/*
 * Checks how HmsMessagePush stores a new push token. With two staff rows present, a token goes
 * only into the first row inserted, together with an update time in yyyy-MM-dd HH:mm:ss form. An
 * empty token leaves the stored one unchanged.
 */
package com.valvino.lanhai.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvino.lanhai.SQLHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HmsMessagePushTest {

    @Test
    public void storesANewTokenForTheFirstStaffRecord() {
        // The file name and version are those the service opens; a different name would be a
        // separate, empty database.
        SQLiteDatabase db = new SQLHelper(RuntimeEnvironment.getApplication(), "MingchenStaffDB", null, 7).getWritableDatabase();
        for (String name : new String[]{"张三", "李四"}) {
            ContentValues row = new ContentValues();
            row.put("StaffName", name);
            db.insert("MingchenStaff", null, row);
        }
        HmsMessagePush push = Robolectric.buildService(HmsMessagePush.class).create().get();

        // The Bundle is passed as null, so storing a token must not depend on it.
        push.onNewToken("token-1", null);
        String[] first = staff(db, "张三");
        assertEquals("token-1", first[0]);
        assertTrue(first[1], first[1].matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertNull(staff(db, "李四")[0]);

        push.onNewToken("", null);
        assertEquals("token-1", staff(db, "张三")[0]);
    }

    private static String[] staff(SQLiteDatabase db, String name) {
        // Reads the first matching row; a name with no row would make getString throw, since
        // moveToFirst fails.
        try (Cursor c = db.rawQuery("SELECT StaffToken, UpdateDTime FROM MingchenStaff WHERE StaffName = ?", new String[]{name})) {
            c.moveToFirst();
            return new String[]{c.getString(0), c.getString(1)};
        }
    }
}
