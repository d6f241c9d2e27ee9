/*
 * Fetches update.json from the given site with OkHttp in doInBackground, parses it with Gson, and
 * turns each failure into its own message kept in errorMessage. onPostExecute then calls exactly
 * one listener method: onError with that message when doInBackground returned null, otherwise
 * onDone with the parsed Info.
 */
package red.lilu.outmap;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks <website>/update.json for the latest version off the main thread: {"versionCode": 2,
 * "apk": "https://.../x.apk", "api": "https://..."}. Info or an error text reaches the Listener on
 * the main thread.
 */
public class AsyncTaskUpdate extends AsyncTask<Void, Void, AsyncTaskUpdate.Info> {
    private static final String T = "调试";

    public interface Listener {
        void onError(String text);

        void onDone(Info info);
    }

    public static class Info {
        public long versionCode;
        public String apk;
        public String api;
    }

    private Listener listener;
    private String website;
    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask makes visible
     * across the two threads.
     */
    private String errorMessage = "";

    public AsyncTaskUpdate(Listener listener, String website) {
        this.listener = listener;
        this.website = website;
    }

    @Override
    protected Info doInBackground(Void... voids) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(website + "/update.json")
                .build();
        String body;
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // A non-2xx reply, such as 404, is reported with its status code.
                errorMessage = String.format("检查更新失败: %s", response.code());
                return null;
            }
            // The body is read inside the try so the response is closed afterwards; read failures
            // fall into the catch below.
            body = response.body().string();
        } catch (Exception e) {
            Log.w(T, e);
            errorMessage = "检查更新失败: 连不上网站";
            return null;
        }
        try {
            Gson gson = new Gson();
            JsonObject json = gson.fromJson(body, JsonObject.class);
            // 必须有版本号和安装包地址
            if (json != null && json.has("versionCode") && json.has("apk")) {
                // Unknown keys are ignored, and a missing api leaves that field null.
                return gson.fromJson(json, Info.class);
            }
        } catch (Exception e) {
            Log.w(T, e);
        }
        errorMessage = "检查更新失败: 更新信息不对";
        return null;
    }

    @Override
    protected void onPostExecute(Info info) {
        if (info == null) {
            listener.onError(errorMessage);
        } else {
            listener.onDone(info);
        }
    }
}
