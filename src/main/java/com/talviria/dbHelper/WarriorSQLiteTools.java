/*
 * Keeps one WarriorDatabaseHelper per database name and wraps SQLite table creation, column checks
 * and additions, and row insert, replace, update, delete and query on it. Each data method finds
 * its helper by name through getDatabase, so openOrCreateDatabase must be called for that name
 * first. For an unknown name, the methods log and return early, except isExistColumn, which
 * reaches its catch and reports false. Every method catches and logs exceptions instead of
 * throwing, so a failure shows up only as a skipped write, false, or a null list from queryData.
 * insertColumnField uses isExistColumn so that it never adds the same column twice.
 */
package com.talviria.dbHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WarriorSQLiteTools 
{
    public static final String DATABASE_NAME = "warrior_sdk_db";
    
	private final static String TAG = "WarriorSQLiteTools";
    /**
     * Schema version handed to every helper that openOrCreateDatabase creates.
     */
    private final static int VERSION = 1;
    /**
     * Keyed by database name and filled only by openOrCreateDatabase; entries are never removed.
     */
    private Map<String, WarriorDatabaseHelper> m_DatabaseHelpers = null;
    private static WarriorSQLiteTools inst = null;
    
    /**
     * Creates the shared instance lazily on the first call and returns that same object
     * afterwards.
     */
    public static WarriorSQLiteTools getInstance()
    {
        if(inst == null)
        {
            inst = new WarriorSQLiteTools();
        }
        
        return inst;
    }
    
    /**
     * Public, so an object made with new gets its own empty map, separate from the one getInstance
     * returns.
     */
    public WarriorSQLiteTools()
    {
        m_DatabaseHelpers = new HashMap<String, WarriorDatabaseHelper>();
    }
    
    /**
     * Logs an error and returns null for a name that was never opened, and callers test for that
     * null.
     */
    private WarriorDatabaseHelper getDatabase(String name)
    {
        if(!m_DatabaseHelpers.containsKey(name))
        {
            Log.e(TAG, "数据库还未创建 : " + name);
            return null;
        }
        
        return m_DatabaseHelpers.get(name);
    }
    
    /**
     * The first call for a name builds and caches the helper; later calls return the cached helper
     * whatever context is passed.
     */
    public WarriorDatabaseHelper openOrCreateDatabase(Context context, String dbName)
    {
        WarriorDatabaseHelper dbHelper;
        
        if(!m_DatabaseHelpers.containsKey(dbName))
        {
            dbHelper = new WarriorDatabaseHelper(context, dbName, null, VERSION);
            
            m_DatabaseHelpers.put(dbName, dbHelper);
        }
        else
        {
            dbHelper = m_DatabaseHelpers.get(dbName);
        }
        
        return dbHelper;
    }
    /**
     * 建表使用 
     * @param tableName 表名
     * @param metadata(字段名称+字段类型)
     * 必须加上id作为主键，自增
     * values.put("id", null);
     */
	public void createDataTable(String DBName, String tableName, Map<String, String> metadata)  
    {
        WarriorDatabaseHelper dbHelper = this.getDatabase(DBName);
            
        if(dbHelper == null)
        {
            Log.e(TAG, "数据库还未创建，建表失败");
            return;
        }
        
		try
		{
			// With metadata {id: "integer", name: "text"} this builds "create table IF NOT EXISTS
			// t(id integer,name text,PRIMARY KEY(id))", and the column order follows the map's
			// iteration order.
			StringBuilder sql = new StringBuilder("create table");
			sql.append(" IF NOT EXISTS ");
			sql.append(tableName);
			sql.append("(");
			boolean isfirst = true; 
			for (Map.Entry<String, String> entry : metadata.entrySet())
			{ 
				if (isfirst)
					isfirst = false;
				else
					sql.append(",");		
				
				sql.append(entry.getKey());
				sql.append(" ");
				sql.append(entry.getValue());
			}

			// The primary key clause is always added, so metadata must declare an id column;
			// without one, or with an empty map, SQLite rejects the statement and the error is
			// only logged.
			sql.append(",PRIMARY KEY(id))");		
			dbHelper.getWritableDatabase().execSQL(sql.toString());
		}
        catch (Exception e)
        {
            Log.e(TAG, "create datatable error : " + e.getMessage());
        }
    }
    /**
     * 判断某张表字段是否存在
     * @param tableName 表名
     * @param columnName 列名
     * @return
     */
    public boolean isExistColumn(String DBName, String tableName, String columnName) 
    {
        boolean isExist = false;
        Cursor result = null;
        
        try
        {
            // If the name was never opened this is null and the rawQuery call throws, so the catch
            // leaves isExist false.
            WarriorDatabaseHelper dbHelper = this.getDatabase(DBName);
            
            String sql = "select * from sqlite_master where name = ? and sql like ?";

            // The match is a substring search over the table's stored CREATE text, so for column
            // "id" a table that only has "userid" matches too; the table's own columns decide below.
            String[] selectionArgs = new String[]{tableName, "%" + columnName + "%"};

            result = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
            
            if (result != null && result.moveToFirst()) 
            {
                // A limit of "0" returns no rows, but the cursor still carries the table's column
                // names, which the exact check on the next line needs.
                Cursor columns = dbHelper.getReadableDatabase().query(tableName, null, null, null, null, null, null, "0");
                isExist = columns.getColumnIndex(columnName) != -1;
                columns.close();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "column isn't exist -> " + e.getMessage());
        }
        finally
        {
            if (result != null && !result.isClosed()) 
            {
                result.close();
            }
        }
        
        return isExist;
    }
	
    /**
	 * 新增加column字段
	 * @param tableName 操作的表
	 * @param columnName 字段的名字
	 * @param type 字段的类型
	 */
	public void insertColumnField(String DBName, String tableName, String columnName, String type)  
	{  
        // 如果字段不存在，才进行添加
        if (!isExistColumn(DBName, tableName, columnName))
        {
            WarriorDatabaseHelper dbHelper = this.getDatabase(DBName);   
            
            if(dbHelper == null)
            {
                Log.e(TAG, "数据库还未创建，增加字段失败");
                return;
            }
        
            try 
            {
                // For example, ("t", "score", "integer") gives "alter table t add column score
                // integer"; all three parts go into the statement text as given.
                String sql = String.format("alter table %s add column %s %s", tableName, columnName, type);

                dbHelper.getWritableDatabase().execSQL(sql);
            } 
            catch (Exception e) 
            {
                Log.e(TAG, "insertColumnField error : " + e.getMessage());
            }
        }
	}
	
    /**
	 * replace更新数据
	 * @param tableName
	 * @param values(id, field1, field2, field3 ...)
	 */
	public void replaceData(String DBName, String tableName, Map<String, String> values)
    {
        WarriorDatabaseHelper dbHelper = this.getDatabase(DBName);

        if(dbHelper == null)
        {
            Log.e(TAG, "数据库还未创建，更新数据失败");
            return;
        }

		try
		{
			// With {id: "1", name: "a"} the finished statement is "replace into t(id,name)
			// VALUES(?,?)" with args ["1","a"]. Names and placeholders are built in the same pass,
			// so they stay aligned. REPLACE removes any row with the same primary key before
			// inserting, so columns left out of the map get their defaults.
			StringBuilder sql = new StringBuilder("replace into ").append(tableName).append("(");

			StringBuilder columnNames = new StringBuilder("");
			StringBuilder placeholders = new StringBuilder("");
			List<String> args = new ArrayList<String>();
			boolean isfirst = true; 
			for (Map.Entry<String, String> entry : values.entrySet())
			{ 
				if (isfirst)
					isfirst = false;
				else
				{
					columnNames.append(",");
					placeholders.append(",");
				}

				columnNames.append(entry.getKey());
        		// 值通过绑定参数传入
        		placeholders.append("?");
        		args.add(entry.getValue());
			}		
			
			sql.append(columnNames).append(") VALUES(").append(placeholders).append(")");
			
			// Every value is bound as a string through the args array, not written into the SQL
			// text.
			dbHelper.getWritableDatabase().execSQL(sql.toString(), args.toArray());
		}
		catch (Exception e) 
        {
            Log.e(TAG, "replaceData error : " + e.getMessage());
        }
	}
    /**
     * 数据插入
     */
	public void insertData(String DBName, String tableName, ContentValues values)
	{
        WarriorDatabaseHelper dbHelper = this.getDatabase(DBName);

        if(dbHelper == null)
        {
            Log.e(TAG, "数据库还未创建，插入数据失败");
            return;
        }
        
        try 
        {
            // Android's insert returns -1 on failure instead of throwing, and that result is
            // discarded here.
            dbHelper.getWritableDatabase().insert(tableName, null, values);
        } 
        catch (Exception e) 
        {
            Log.e(TAG, "insertData error : " + e.getMessage());
        }
	}
	
	public void deleteData(String DBName, String tableName, String whereClause, String[] whereArgs) 
    {
        WarriorDatabaseHelper dbHelper = this.getDatabase(DBName);

        if(dbHelper == null)
        {
            Log.e(TAG, "数据库还未创建，插入数据失败");
            return;
        }

        try 
        {
            // A null whereClause deletes every row in the table.
            dbHelper.getWritableDatabase().delete(tableName, whereClause, whereArgs);
        } 
        catch (Exception e) 
        {
            Log.e(TAG, "deleteData error : " + e.getMessage());
        }
    }
	
	/* 直接执行传入的SQL语句 */
	public void deleteDataBySql(String DBName, String sql) 
    {
        WarriorDatabaseHelper dbHelper = this.getDatabase(DBName);

        if(dbHelper == null)
        {
            Log.e(TAG, "数据库还未创建，插入数据失败");
            return;
        }

        try 
        {         
        	// Runs any single statement given, not only deletes, and on success logs the statement
        	// text.
        	dbHelper.getWritableDatabase().execSQL(sql);

			Log.e(TAG,  sql);
        } 
        catch (Exception e) 
        {
            Log.e(TAG, "deleteDataBySql error : " + e.getMessage());
        }				
    }
    
    /**
     * 需要查询的字段，查询时候的where条件，排序字段，结果限制行。其中表明为必须
     * 例 : 
     * String table = "tablename";
     * String[] columns = {"c1","c2","c3","c4","c5"};
     * String where = "c1=? and c2 is ?";
     * String[] selectionArgs = {"a","b"};
     * String group by  
     * String having
     * String order by c3,c4 desc;  
     * String limit
     */
    public List<Map<String, String>> queryData(String DBName, String tableName,String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit) 
    {
        WarriorDatabaseHelper dbHelper = this.getDatabase(DBName);

        if(dbHelper == null)
        {
            Log.e(TAG, "数据库还未创建，插入数据失败");
            return null;
        }
        
        Cursor result = null;
        try
        {
        	result = dbHelper.getReadableDatabase().query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        
	        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
	        
	        while (result.moveToNext()) 
	        {
	            Map<String, String> row = new HashMap<String, String>();
	
	            // The columns array sets both the selected columns and the map keys. A null array
	            // throws here, which ends in the catch and returns null.
	            for(int idx = 0; idx < columns.length; ++idx)
	            {
	                // Values are read with getString, so numbers come back as text and SQL NULL
	                // becomes a null map value.
	                row.put(columns[idx], result.getString(result.getColumnIndex(columns[idx])));				
	            }            
	            
	            results.add(row);
	        }
	
	        // No matching rows gives an empty list, while an unknown database or a failure gives
	        // null.
	        return results;
        } 
        catch (Exception e) 
        {
            Log.e(TAG, "queryData error : " + e.getMessage());
        }
        finally
        {
            if (result != null)
            {
                result.close();
            }
        }
        
        return null;       
    }
    /**
     * 数据更新Update
     */
    public void updateData(String DBName, String tableName, ContentValues values, String whereClause, 
    		String[] whereArgs)
    {
        WarriorDatabaseHelper dbHelper = this.getDatabase(DBName);

        if(dbHelper == null)
        {
            Log.e(TAG, "数据库还未创建，更新数据失败");
            return;
        }
        
        try
        {
            // The number of rows changed is returned by update but ignored.
            dbHelper.getReadableDatabase().update(tableName, values, whereClause, whereArgs);
        }
        catch (Exception e) 
        {
            Log.e(TAG, "updateData error : " + e.getMessage());
        }
        
    }	
}
