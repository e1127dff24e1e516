/*
 * Tests the database helper on a throwaway database, test_db: creating a table, adding columns,
 * and writing, updating, querying and deleting rows with bound arguments. rows() reads table t
 * ordered by id, so index 0 holds the smallest id. The second test shows that each call against a
 * database that was never opened only logs: queryData returns null and isExistColumn returns
 * false.
 */
package com.talviria.dbHelper;

import android.content.ContentValues;

import com.talviria.SdkTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 21: the local database helper. */
@RunWith(RobolectricTestRunner.class)
public class WarriorSQLiteToolsTest extends SdkTestBase {

    private static final String DB = "test_db";
    private static final String[] COLUMNS = {"id", "name", "score"};

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static ContentValues values(String id, String name) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        return values;
    }

    private List<Map<String, String>> rows(String where, String... args) {
        // An empty argument list is passed as null, so a query with no placeholders gets no
        // argument array.
        return WarriorSQLiteTools.getInstance().queryData(DB, "t", COLUMNS, where, args.length == 0 ? null : args, null, null, "id", null);
    }

    @Test
    public void tableRowsByKeyWithBoundValues() {
        WarriorSQLiteTools db = WarriorSQLiteTools.getInstance();
        db.openOrCreateDatabase(activity, DB);
        db.createDataTable(DB, "t", map("id", "varchar(20)", "name", "text"));
        db.insertColumnField(DB, "t", "score", "integer");
        // Adding the same column a second time must log no error, so an existing column is
        // skipped.
        db.insertColumnField(DB, "t", "score", "integer");
        assertFalse(logged("WarriorSQLiteTools", "insertColumnField error"));
        // "me" is part of "name" in the table's text, yet it is a new column.
        db.insertColumnField(DB, "t", "me", "text");
        // An empty list, not a failure, shows that the me column was added.
        assertEquals(0, db.queryData(DB, "t", new String[]{"me"}, null, null, null, null, null, null).size());

        db.replaceData(DB, "t", map("id", "1", "name", "O'Brien"));
        // Replacing on the same id swaps the whole row, so the earlier name with an apostrophe is
        // gone and score is now set.
        db.replaceData(DB, "t", map("id", "1", "name", "Ann", "score", "5"));
        db.insertData(DB, "t", values("2", "Bob"));
        // The primary key refuses a second row with the same id.
        db.insertData(DB, "t", values("2", "Eve"));
        List<Map<String, String>> all = rows(null);
        assertEquals(2, all.size());
        assertEquals(map("id", "1", "name", "Ann", "score", "5"), all.get(0));
        assertEquals("Bob", all.get(1).get("name"));
        // Bob was inserted without a score, so that column reads back as null.
        assertNull(all.get(1).get("score"));

        ContentValues score = new ContentValues();
        score.put("score", 9);
        // The row to update is chosen by a bound name, not by text pasted into the where clause.
        db.updateData(DB, "t", score, "name=?", new String[]{"Bob"});
        assertEquals("9", rows("id=?", "2").get(0).get("score"));

        db.replaceData(DB, "t", map("id", "3", "name", "x' OR '1'='1"));
        // The quoted SQL text is matched only as a value, so the delete removes just that one row
        // and two rows remain.
        db.deleteData(DB, "t", "name=?", new String[]{"x' OR '1'='1"});
        assertEquals(2, rows(null).size());
        db.deleteData(DB, "t", "id=?", new String[]{"1"});
        // After deleting id 1, the row with id 2 is first in id order.
        assertEquals("2", rows(null).get(0).get("id"));
    }

    @Test
    public void unknownDatabaseOnlyLogs() {
        WarriorSQLiteTools db = WarriorSQLiteTools.getInstance();
        db.createDataTable("nodb", "t", map("id", "text"));
        db.replaceData("nodb", "t", map("id", "1"));
        db.insertData("nodb", "t", values("1", "a"));
        db.updateData("nodb", "t", values("1", "b"), null, null);
        db.deleteData("nodb", "t", null, null);
        assertNull(db.queryData("nodb", "t", COLUMNS, null, null, null, null, null, null));
        assertFalse(db.isExistColumn("nodb", "t", "id"));
        assertTrue(logged("WarriorSQLiteTools", "数据库还未创建，建表失败"));
        assertTrue(logged("WarriorSQLiteTools", "数据库还未创建，更新数据失败"));
        assertTrue(logged("WarriorSQLiteTools", "数据库还未创建 : nodb"));
    }
}
