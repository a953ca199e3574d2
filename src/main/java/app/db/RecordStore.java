/*
 * Reads and writes DownloadRecord rows in the table defined by RecordDbHelper. Each method opens
 * the database, runs one statement and closes it again, so no connection is held between calls.
 * Values are passed as bound arguments, and the download time is written as text and parsed back
 * to a long when read.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.download.DownloadRecord;

/**
 * 记录操作类
 */
public class RecordStore
{
	public RecordDbHelper dbHelper;

	public RecordStore(Context context)
	{
		this.dbHelper = new RecordDbHelper(context);
	}

	/**
	 * 插入一条记录
	 */
	public void insert(DownloadRecord record)
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuilder cmd = new StringBuilder();
		cmd.append("INSERT INTO ");
		cmd.append(RecordDbHelper.Columns.TABLE_NAME);
		cmd.append("(");
		cmd.append(RecordDbHelper.Columns.DOWNLOAD_TIME).append(", ");
		cmd.append(RecordDbHelper.Columns.FILE_NAME).append(", ");
		cmd.append(RecordDbHelper.Columns.FILE_PATH);
		cmd.append(") ");
		cmd.append("values(?,?, ?)");
		// The long time becomes text by concatenation. Bound arguments keep quotes in names or
		// paths from breaking the statement.
		db.execSQL(cmd.toString(), new String[] { record.getDownloadTime()+"", record.getFileName(), record.getFilePath() });
		db.close();
	}

	/**
	 * 清空所有记录
	 */
	public void deleteAll()
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Removes every row but keeps the table itself.
		db.execSQL("DELETE FROM " + RecordDbHelper.Columns.TABLE_NAME + ";");
		db.close();
	}

	/**
	 * 删除指定路径的记录
	 */
	public void deleteByPath(String path)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuilder cmd = new StringBuilder();
		cmd.append("DELETE FROM ");
		cmd.append(RecordDbHelper.Columns.TABLE_NAME);
		cmd.append(" WHERE ");
		cmd.append(RecordDbHelper.Columns.FILE_PATH);
		cmd.append("=?");
		// Deletes every row whose path equals the argument exactly, duplicates included.
		db.execSQL(cmd.toString(), new String[] { path });
		db.close();
	}

	/**
	 * 查询所有记录
	 */
	public ArrayList<DownloadRecord> queryAll()
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ArrayList<DownloadRecord> recs = new ArrayList<DownloadRecord>();
		StringBuilder cmd = new StringBuilder();
		cmd.append("SELECT * FROM ");
		cmd.append(RecordDbHelper.Columns.TABLE_NAME);
		// There is no ORDER BY, so rows come back in whatever order SQLite returns them.
		Cursor cursor = db.rawQuery(cmd.toString(), null);
		while (cursor.moveToNext())
		{
			String time = cursor.getString(cursor.getColumnIndex(RecordDbHelper.Columns.DOWNLOAD_TIME));
			String name = cursor.getString(cursor.getColumnIndex(RecordDbHelper.Columns.FILE_NAME));
			String path = cursor.getString(cursor.getColumnIndex(RecordDbHelper.Columns.FILE_PATH));
			DownloadRecord item = new DownloadRecord();
			// A time value that is not a valid long, including null, makes parseLong throw, and
			// the whole query fails.
			item.setDownloadTime(Long.parseLong(time));
			item.setFileName(name);
			item.setFilePath(path);
			recs.add(item);
		}
		db.close();
		return recs;
	}
}
