/*
 * Stores download tasks in the tbTasks table. queryTasks loads finished or unfinished rows in
 * taskId order, saveTask inserts or replaces a row by taskId, and deleteTask removes one. Each
 * call locks the shared helper singleton, opens the database and closes it again before releasing
 * the lock, so calls from different threads run one at a time.
 */
package com.jaltatia.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载项数据库操作
 * 
 */
public class DownloadDao {
    private DownloadDbHelper helper;

    protected DownloadDao(Context context) {
        helper = DownloadDbHelper.getInstance(context);
    }

    protected List<DownloadTask> queryTasks(boolean isFinished) {
        List<DownloadTask> outputList = new ArrayList<DownloadTask>();
        synchronized (helper) {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cur = db.rawQuery("select taskId,url,path,totalLen " + "from tbTasks "
                    + "where isFinish=? " + "order by taskId", new String[] {
                        isFinished ? "1" : "0"
                    });
            while (cur.moveToNext()) {
                // taskId and totalLen are kept as text columns, so they are read as strings and
                // parsed; a non-numeric value throws NumberFormatException.
                long taskId = Long.valueOf(cur.getString(0));
                String url = cur.getString(1);
                String path = cur.getString(2);
                long totalLen = Long.valueOf(cur.getString(3));
                DownloadTask task = new DownloadTask(url, path, taskId, totalLen);
                outputList.add(task);
            }
            cur.close();
            db.close();
        }

        return outputList;
    }

    protected void deleteTask(long taskId) {
        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.delete("tbTasks", "taskId=?", new String[] {
                String.valueOf(taskId)
            });
            db.close();
        }
    }

    protected void saveTask(DownloadTask task, boolean isFinished) {
        if (task == null) {
            return;
        }
        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues param = new ContentValues();
            param.put("taskId", String.valueOf(task.getTaskId()));
            param.put("url", task.getUrl());
            param.put("path", task.getSavePath());
            param.put("totalLen", String.valueOf(task.getTotalSize()));
            param.put("isFinish", isFinished ? 1 : 0);
            // replace overwrites any row with the same taskId primary key, so saving a task again
            // updates it rather than adding a second row; isFinish is stored as 1 or 0.
            db.replace("tbTasks", null, param);
            db.close();
        }
    }
}
