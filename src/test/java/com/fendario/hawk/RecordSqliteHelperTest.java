package com.fendario.hawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordSqliteHelperTest {
    @Test
    public void createsHistoryDbWithItsTable() {
        SQLiteDatabase db = new RecordSqliteHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertTrue(db.getPath().endsWith("/history.db"));
        db.execSQL("insert into history(name,schoolName,code,inNet,outNet) values('教学平台','测试学校','100','a','b')");
        try (Cursor c = db.rawQuery("select id,schoolName,outNet from history", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("1 测试学校 b", c.getInt(0) + " " + c.getString(1) + " " + c.getString(2));
        }
    }
}
