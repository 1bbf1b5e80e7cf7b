/*
 * Stores download tasks in one SQLite table and reads them back. TasksManagerDBController opens
 * the database when it is built, and every later call uses that handle. addTask writes a row and
 * returns it as a TasksManagerModel, and getAllTasks turns every row into one.
 */
package org.telnotia.player.gui.video.online.downloadV10;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.DMApplication;

/**
 * The download task table behind VideoDownloadManager.TasksManager: one row per video url and
 * save path, keyed by the id FileDownloader itself gives that pair, so a saved task finds its
 * download again in the download service.
 */
public class VideoDownloadDB extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "video_download_tasks.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "tasks_manager";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_PATH = "path";

    public VideoDownloadDB() {
        super(DMApplication.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS leaves a table that is already there untouched, and the id primary key
        // allows one row per id.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_URL + " VARCHAR, "
                + COLUMN_PATH + " VARCHAR)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Reads and writes the task table.
     */
    public static class TasksManagerDBController {
        private final SQLiteDatabase db;

        public TasksManagerDBController() {
            // getWritableDatabase creates the file and runs onCreate on first use, so the table
            // exists before any query; the handle is held for the controller's lifetime.
            db = new VideoDownloadDB().getWritableDatabase();
        }

        public List<TasksManagerModel> getAllTasks() {
            final List<TasksManagerModel> list = new ArrayList<>();
            // No selection and no ordering, so every row is returned in whatever order SQLite
            // yields.
            final Cursor c = db.query(TABLE_NAME, new String[]{COLUMN_ID, COLUMN_URL, COLUMN_PATH},
                    null, null, null, null, null);
            try {
                while (c.moveToNext()) {
                    // The column indexes follow the projection above: 0 is id, 1 is url and 2 is
                    // path.
                    list.add(new TasksManagerModel(c.getInt(0), c.getString(1), c.getString(2)));
                }
            } finally {
                // Closing in finally frees the cursor even when a read throws.
                c.close();
            }
            return list;
        }

        /**
         * Returns null for an empty url or path, or when the row cannot be written.
         */
        public TasksManagerModel addTask(final String url, final String path) {
            if (url == null || url.isEmpty() || path == null || path.isEmpty()) {
                return null;
            }
            // The same url and path always give the same id, so adding a pair again targets the
            // same row.
            final int id = FileDownloadUtils.generateId(url, path);
            final ContentValues values = new ContentValues();
            values.put(COLUMN_ID, id);
            values.put(COLUMN_URL, url);
            values.put(COLUMN_PATH, path);
            // CONFLICT_REPLACE overwrites an existing row with that id instead of failing;
            // insertWithOnConflict returns -1 on error, which becomes null below.
            final long row = db.insertWithOnConflict(TABLE_NAME, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            return row != -1 ? new TasksManagerModel(id, url, path) : null;
        }
    }

    /**
     * One saved download task.
     */
    public static class TasksManagerModel {
        /**
         * All fields are final and set once in the constructor, so a model never changes after it
         * is built.
         */
        private final int id;
        private final String url;
        private final String path;

        public TasksManagerModel(int id, String url, String path) {
            this.id = id;
            this.url = url;
            this.path = path;
        }

        public int getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }

        public String getPath() {
            return path;
        }
    }
}
