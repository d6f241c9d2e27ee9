/*
 * Downloads a URL with OkHttp on a background thread into a named file in the given directory,
 * then reports the outcome to a listener on the main thread. doInBackground returns the file only
 * for a successful response. Any other status or an exception leaves null and a non-empty
 * errorMessage.
 */
package red.lilu.outmap;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;

public class AsyncTaskFileDownload extends AsyncTask<Void, Void, File> {
    private static final String T = "调试";

    public interface Listener {
        void onDone(File file);
        void onError(String errorMessage);
    }

    private File dir;
    private String url;
    private String filename;
    private Listener listener;

    /**
     * Empty means no failure; onPostExecute reads it to choose the callback.
     */
    private String errorMessage = "";

    public AsyncTaskFileDownload(Listener listener, File dir, String url, String filename) {
        this.listener = listener;
        this.dir = dir;
        this.url = url;
        this.filename = filename;
    }

    @Override
    protected File doInBackground(Void... voids) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        // Try-with-resources closes the response after the copy or on error.
        try (Response response = client.newCall(request).execute()){
            if (response.isSuccessful()) {
                File file = new File(dir, filename);
                FileUtils.copyInputStreamToFile(response.body().byteStream(), file);
                return file;
            }
            else {
                errorMessage = String.format("下载失败: %s", response.code());
            }
        }
        catch (Exception e) {
            Log.w(T, e);
            errorMessage = String.format("下载失败: %s", e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(File file) {
        if (!errorMessage.isEmpty()) {
            listener.onError(errorMessage);
        }
        if (file != null) {
            listener.onDone(file);
        }
    }
}
