/*
 * Opens the dlmng.db SQLite database at version 1 through a lazily created singleton, and creates
 * the tbTasks table when the database is first made.
 */
package com.jaltatia.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载数据库操作辅助类,创建下载数据表
 * 
 */
public class DownloadDbHelper extends SQLiteOpenHelper {

    private static volatile DownloadDbHelper instance = null;

    public static final String[] tableNames = {
        "tbTasks"
    };

    private DownloadDbHelper(Context context) {
        super(context, "dlmng.db", null, 1);
    }

    /**
     * Double-checked locking on the volatile field; the Context from the first caller is the one
     * kept, and later contexts are ignored.
     */
    protected static DownloadDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadDbHelper.class) {
                if (instance == null)
                    instance = new DownloadDbHelper(context);
            }
        }
        return instance;
    }

    private void createTables(SQLiteDatabase db) {
        String[] sqls = buildCreateStatements();
        for (String sql : sqls) {
            db.execSQL(sql);
        }
    }

    private String[] buildCreateStatements() {
        String[] sqls = new String[tableNames.length];
        // Index 0 matches the single entry in tableNames; taskId is the text primary key that the
        // replace in DownloadDao depends on.
        sqls[0] = "create table if not exists tbTasks"
                + "(taskId varchar(24) primary key not null,"
                + "url text not null,"
                + "path text not null,"
                + "totalLen varchar(24),"
                + "isFinish integer default 0)";
        return sqls;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
