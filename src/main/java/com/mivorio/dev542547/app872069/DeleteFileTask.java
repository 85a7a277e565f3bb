/*
 * AsyncTask carries the work: doInBackground deletes, onPostExecute delivers the combined result;
 * with no paths the result is true.
 */
package com.mivorio.dev542547.app872069;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then tells the callback on the main
 * thread whether all of them were deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void onDeleted(boolean success);
    }

    private final DeleteResultCallback callback;

    public DeleteFileTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every path after a failure; for two paths where
            // the first fails, the second is still deleted and the result is false.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
