/*
 * Keeps one process-wide writable SQLite database and runs raw SQL and queries on it through
 * static methods. init must run before any other call; it builds the helper and opens the database
 * once, and later calls do nothing.
 */
package com.melvarex.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MozzoV3Database
{	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases.
	 */
	private static final int DATABASE_VERSION = 6;
	private static String DATABASE_NAME = "ContentStore.db";

	private static SQLiteDatabase dbWriter = null;
	private static DatabaseHelper databaseHelper = null;
	
	public static void init(Context context)
	{
		if (databaseHelper == null)
		{
			databaseHelper = new DatabaseHelper(context);
			dbWriter = databaseHelper.getWritableDatabase();
		}
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
	    public DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE IF NOT EXISTS MozzoGGLContent " +
					"(ContentID TEXT PRIMARY KEY, State INT, OrderId TEXT)");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS FCCS_Favoris " +
					"(ContentID TEXT, PageNum INT, Description TEXT, Date DATE DEFAULT CURRENT_DATE)");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS FCCS_FileInfos " +
					"(ContentID TEXT, MZDate TEXT, IADate TEXT)");

		}

		/**
		 * Only MozzoGGLContent is dropped and rebuilt, losing its rows; the other two tables keep
		 * their data whatever the versions.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			db.execSQL("DROP TABLE IF EXISTS MozzoGGLContent");
			db.execSQL("CREATE TABLE IF NOT EXISTS MozzoGGLContent " +
					"(ContentID TEXT PRIMARY KEY, State INT, OrderId TEXT)");
		}
	}
	
	/**
	 * createTable, insert, delete and update all pass the statement unchanged to execSQL; the
	 * names only mark intent.
	 */
	public static void createTable(String query)
	{
		dbWriter.execSQL(query);
	}
	
	public static void insert(String query)
	{
		dbWriter.execSQL(query);
	}
	
	public static void delete(String query)
	{		
		dbWriter.execSQL(query);
	}
	
	public static void update(String query)
	{
		dbWriter.execSQL(query);
	}
	
	/**
	 * With checkForOneEntry, returns the cursor only when exactly one row matches and closes it
	 * otherwise, so 0 or 2 rows give null; without it any cursor, even empty, is returned. Any
	 * exception gives null. The caller must close a returned cursor.
	 */
	public static Cursor selectIfExists(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, boolean checkForOneEntry)
	{
        try
        {
        	Cursor result = dbWriter.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

            boolean doResult = checkForOneEntry ? result.getCount() == 1 : true;

            if (!doResult && result != null)
            	result.close();

            return doResult ? result : null;
        }
        catch (Exception e)
        {
        	return null;
        }
    }
}
