/*
 * Creates and maintains the SQLite database that holds download records: one table with time, file
 * name and file path columns, all declared as varchar text. RecordStore opens the database through
 * this helper for each read and write.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DB Helper
 */
public class RecordDbHelper extends SQLiteOpenHelper {

    public static class Columns {
        public final static String TABLE_NAME = "tab_down_recs";
        /** 时间 **/
        public final static String DOWNLOAD_TIME = "downloadTime";
        /** 文件名称  **/
        public final static String FILE_NAME = "fileName";
        /** 文件路径  **/
        public final static String FILE_PATH = "filePath";
    }

    public final static int DATABASE_VERSION = 1;

    public RecordDbHelper(Context context){
        // The database file is given the table's name.
        super(context, Columns.TABLE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("CREATE TABLE ");
        cmdBuilder.append(Columns.TABLE_NAME);
        cmdBuilder.append(" (");
        cmdBuilder.append(Columns.DOWNLOAD_TIME);
        cmdBuilder.append(" varchar(100),");
        cmdBuilder.append(Columns.FILE_NAME);
        cmdBuilder.append(" varchar(200), ");
        cmdBuilder.append(Columns.FILE_PATH);
        cmdBuilder.append(" varchar(300)");
        cmdBuilder.append(")");

        db.execSQL(cmdBuilder.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops the table and recreates it empty, so existing rows are lost.
        db.execSQL("DROP TABLE IF EXISTS " + Columns.TABLE_NAME);
        onCreate(db);
    }
}
