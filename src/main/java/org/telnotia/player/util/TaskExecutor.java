package org.telnotia.player.util;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks on the shared thread pool, so several loads can run side by side.
 */
public class TaskExecutor {

    @SafeVarargs
    public static <Params> void execute(AsyncTask<Params, ?, ?> task, Params... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
