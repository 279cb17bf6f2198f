package net.mivorio.dev260045.app795559;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and then tells its listener, on the UI thread, whether all were deleted.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    /** Told on the UI thread when the deletion is over. */
    interface Listener {
        void onDeleted(boolean deleted);
    }

    private final Listener listener;

    FileDeleter(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (int i = 0; i < paths.length; i++) {
            if (!new File(paths[i]).delete()) {
                deleted = false;
            }
        }
        return Boolean.valueOf(deleted);
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleted(deleted.booleanValue());
    }
}
