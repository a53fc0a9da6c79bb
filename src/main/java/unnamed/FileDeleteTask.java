package unnamed;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then reports on the main thread whether every one of them was
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onComplete(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onComplete(result);
    }
}
