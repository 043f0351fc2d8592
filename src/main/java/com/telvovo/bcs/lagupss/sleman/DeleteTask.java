/*
 * Runs a single File.delete on the AsyncTask background thread, then hands the boolean to the
 * callback on the main thread.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports whether it went. */
final class DeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, and delete gives false when nothing was removed, such as
        // for a missing file.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteResult(result);
    }
}
