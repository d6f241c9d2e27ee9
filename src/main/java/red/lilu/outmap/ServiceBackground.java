/*
 * Runs as a foreground service that keeps GPS updates going under a partial wake lock, hands each
 * fix to the app through local broadcasts and the ongoing notification, and saves points to the
 * current Realm track while recording is on. Recording starts from the track uuid stored in
 * preferences at creation and is switched by BROADCAST_TRACK_UUID broadcasts. While a group id is
 * set, an OkHttp WebSocket carries this user's info every 3 s, and received text and audio are
 * rebroadcast or played through ExoPlayer. At creation it also checks for updates; updateVersion
 * later downloads and installs an APK only if its package name and signatures match the running
 * app. Bound clients reach the public methods through LocalBinder, and onCreate must run first
 * because it sets every field those methods use.
 */
package red.lilu.outmap;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.os.HandlerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.apache.commons.io.FileUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Acts as its own LocationListener, so GPS callbacks arrive on the main looper that onCreate
 * registers from, the same thread that owns realm, handler and player.
 */
public class ServiceBackground extends Service implements LocationListener {
    public final static int NOTIFICATION_FOREGROUND_ID = 1; //通知ID
    public final static String NOTIFICATION_CHANNEL_ID = "NC"; //通知渠道ID
    public final static String BROADCAST_TRACK_UUID = "BROADCAST_TRACK_UUID"; //轨迹主键广播
    public final static String BROADCAST_LOCATION = "BROADCAST_LOCATION"; //定位广播
    public final static String BROADCAST_TOAST = "BROADCAST_TOAST"; //提示广播
    public final static String BROADCAST_API_UPDATE = "BROADCAST_API_UPDATE"; //API更新广播
    public final static String BROADCAST_GROUP_LOCATION = "BROADCAST_GROUP_LOCATION"; //队伍成员信息广播
    public final static String BROADCAST_GROUP_AUDIO_PLAY = "BROADCAST_GROUP_AUDIO_PLAY"; //队伍成员语音播放准备广播
    public final static String BROADCAST_GROUP_AUDIO_OVER = "BROADCAST_GROUP_AUDIO_OVER"; //队伍成员语音播放结束广播
    public final static String BROADCAST_VERSION_UPDATE = "BROADCAST_VERSION_UPDATE"; //版本更新广播

    private final static String LOG_TAG = "调试-服务"; //日志TAG
    /**
     * Static and shared by every alert and download notification; it starts at 2 so it never
     * reuses ID 1, which the foreground notification keeps replacing.
     */
    private static int notificationIdBase = 2; //通知ID起始值，每次发一个通知递增
    /**
     * Returned from onBind; clients call getService on it to reach the public methods.
     */
    private final IBinder binder = new LocalBinder(); //活动使用的通道
    private Location location = null; //上次定位
    private DbTrack dbTrack = null; //记录中的轨迹
    /**
     * Set together with dbTrack; points are saved only while this is true and dbTrack is a valid
     * Realm object.
     */
    private boolean trackIsRecord = false; //是否正在记录轨迹
    private Realm realm; //数据库
    private SharedPreferences preferences; //偏好设置
    private File logFile; //日志文件
    private LocalBroadcastManager broadcastManager; //广播管理器
    private LocationManager locationManager; //定位管理器
    private NotificationManager notificationManager; //通知管理器
    private PendingIntent mainActivityPendingIntent; //主活动PendingIntent
    private PowerManager.WakeLock wakeLock; //电源锁，定位不断断
    /**
     * Assigned only in onOpen and cleared in closeGroupWebSocket, so null means no open group
     * connection.
     */
    private WebSocket groupWebSocket; //WebSocket服务
    private Gson gson = new Gson(); //对象转JSON
    private String userId = ""; //用户ID
    private String userName = ""; //用户名字
    private String groupId = ""; //队伍ID
    private Handler handler; //处理者
    private SendUserInfoRunnable sendUserInfoRunnable; //发送用户信息执行
    private AudioManager audioManager;
    private DataSource.Factory dataSourceFactory;
    private SimpleExoPlayer player;
    private LocalBroadcastReceiver localBroadcastReceiver; //接收主活动广播

    //日志
    private void fileLog(String text) {
        try {
            // Appends one line such as "14:03:07- text" to logFile, which onCreate names after the
            // creation day, so a service running past midnight keeps writing to the earlier day's
            // file.
            FileUtils.write(logFile, String.format("%s- %s\n", LocalDateTime.now().toString("HH:mm:ss"), text), "UTF-8", true);
        } catch (IOException e) {
            Log.w(LOG_TAG, e);
        }
    }

    //广播一个提示信息
    private void toastBroadcast(String text) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_TOAST);
        intent.putExtra("text", text);
        broadcastManager.sendBroadcast(intent);
    }

    //显示常驻通知
    private void showGoingNotification(String text) {
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(mainActivityPendingIntent)
                .setLights(Color.YELLOW, 200, 100)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
        // Reusing NOTIFICATION_FOREGROUND_ID replaces the shown notification on each call instead
        // of stacking new ones, and setOnlyAlertOnce keeps these frequent updates from alerting
        // again.
        startForeground(NOTIFICATION_FOREGROUND_ID, notification);
    }

    //显示普通通知
    private void showAlertNotification(String text) {
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setTicker(text)
                .setLights(Color.RED, 100, 100)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        // Post-increment gives each alert its own ID (2, 3, 4, ...), so alerts accumulate instead
        // of replacing each other.
        notificationManager.notify(notificationIdBase++, notification);
    }

    //Apk包名和签名是否与本应用一致
    private boolean isOwnPackageArchive(File apk) {
        PackageManager packageManager = getPackageManager();
        // Reads the archive's package name and signing certificates without installing it; a null
        // result means the file is not a readable APK.
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo ownInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSignatures = archiveInfo.signatures;
            Signature[] ownSignatures = ownInfo.signatures;
            // An archive with no signatures is rejected outright, so an empty set can never match.
            if (archiveSignatures == null || ownSignatures == null || archiveSignatures.length == 0) {
                return false;
            }
            // Compares as sets, so order and duplicates do not matter: archive {A, B} matches own
            // {B, A}, but {A} does not match {A, B}.
            return new HashSet<>(Arrays.asList(archiveSignatures)).equals(new HashSet<>(Arrays.asList(ownSignatures)));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(LOG_TAG, e);
            return false;
        }
    }

    //安装Apk文件
    private void installApk(File apk) {
        // A mismatched APK is deleted so updateVersion's exists check will not find it again and
        // will download afresh.
        if (!isOwnPackageArchive(apk)) {
            Log.w(LOG_TAG, "apk包名或签名不符:" + apk.getAbsolutePath());
            apk.delete();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(getApplicationContext(), "red.lilu.outmap.provider", apk);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uri = Uri.fromFile(apk);
        }
        Log.d(LOG_TAG, "apk uri:" + uri.toString());
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    //自动检查更新
    private void checkUpdate() {
        AsyncTaskUpdate task = new AsyncTaskUpdate(new AsyncTaskUpdate.Listener() {
            @Override
            public void onError(String text) {
                toastBroadcast(text);
            }

            @Override
            public void onDone(AsyncTaskUpdate.Info info) {
                try {
                    // Compares the stored URL with the new one before it is overwritten; on first
                    // run the stored value is empty, so any non-empty info.api sends
                    // BROADCAST_API_UPDATE.
                    if (!preferences.getString("P_API_URL", "").equals(info.api)) {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_API_UPDATE);
                        broadcastManager.sendBroadcast(intent);
                    }
                    // These three keys are what updateVersion and openGroupWebSocket read later.
                    preferences.edit()
                            .putLong("P_VERSION_CODE", info.versionCode)
                            .putString("P_APK_URL", info.apk)
                            .putString("P_API_URL", info.api)
                            .apply();
                    Log.d(LOG_TAG, "最新版本:" + info.versionCode);
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    long versionNumber;
                    // From Android P the long version code is read because the int versionCode
                    // field is deprecated there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        versionNumber = packageInfo.getLongVersionCode();
                    } else {
                        versionNumber = packageInfo.versionCode;
                    }
                    // With installed 12 and latest 13 the UI is told an update exists; with 13 and
                    // 13 the branch below runs and top-level .apk files in the external cache are
                    // deleted as no longer needed.
                    if (versionNumber < info.versionCode) {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_VERSION_UPDATE);
                        broadcastManager.sendBroadcast(intent);
                    } else {
                        //删除无用Apk文件
                        Collection<File> apks = FileUtils.listFiles(getExternalCacheDir(), new String[]{"apk"}, false);
                        for (File file :
                                apks) {
                            Log.w(LOG_TAG, "删除无用apk:" + file.getAbsolutePath());
                            file.delete();
                        }
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, e);
                }
            }
        }, getString(R.string.app_website));
        task.execute();
    }

    //打开队伍订阅
    private void openGroupWebSocket() {
        try {
            // With no stored URL the request becomes "/websocket", which Request.Builder rejects
            // with an exception that the outer catch only logs, so no socket opens.
            String apiUrl = preferences.getString("P_API_URL", "");
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(1, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(String.format("%s/websocket", apiUrl))
                    .build();
            WebSocketListener listener = new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    Log.i(LOG_TAG, "订阅打开");
                    // The socket is stored only once it is open, and the post starts the 3 s info
                    // loop; a reconnect's loop replaces the earlier one, and closeGroupWebSocket
                    // removes it again.
                    groupWebSocket = webSocket;
                    handler.removeCallbacks(sendUserInfoRunnable);
                    handler.post(sendUserInfoRunnable);
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    Log.i(LOG_TAG, "订阅关闭: " + code + ":" + reason);
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable throwable, @Nullable Response response) {
                    // Retries only while a group is still set; exitGroup clears groupId first, so
                    // failures after leaving do not reconnect.
                    Log.w(LOG_TAG, "订阅失败: " + throwable.getMessage());
                    if (!groupId.isEmpty()) {
                        toastBroadcast("WS服务错误: " + throwable.getMessage());
                        try {
                            // Waits 6 s on the callback's thread before trying again, so a server
                            // that stays down is retried about every 6-7 s rather than in a tight
                            // loop.
                            Thread.sleep(6000);
                        } catch (InterruptedException e) {
                            Log.w(LOG_TAG, e);
                        }
                        openGroupWebSocket();
                    }
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    // Text frames are passed to the UI unparsed as the "json" extra of
                    // BROADCAST_GROUP_LOCATION.
                    Log.d(LOG_TAG, "订阅收到文字:" + text);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_GROUP_LOCATION);
                    intent.putExtra("json", text);
                    broadcastManager.sendBroadcast(intent);
                }

                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    Log.d(LOG_TAG, "订阅收到字节:" + bytes.size());
                    // Each binary frame goes to its own random-named .3gp file in the external
                    // cache; exitGroup deletes these files.
                    File file = new File(getExternalCacheDir(), String.format("%s.%s", UUID.randomUUID().toString(), "3gp"));
                    try {
                        FileUtils.writeByteArrayToFile(file, bytes.toByteArray());
                        ProgressiveMediaSource mediaSource =
                                new ProgressiveMediaSource.Factory(dataSourceFactory)
                                        .createMediaSource(Uri.fromFile(file));
                        //ExoPlayer只能在创建它的主线程上使用
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Preparing a new source replaces whatever clip is loaded, so a
                                // clip arriving during playback interrupts the current one.
                                player.prepare(mediaSource);
                                player.setPlayWhenReady(true);
                            }
                        });
                    } catch (IOException e) {
                        Log.w(LOG_TAG, e);
                    }
                }
            };
            client.newWebSocket(request, listener);
            // Shutting the dispatcher's executor lets already submitted work finish but accepts no
            // new tasks, so this throwaway client's threads can end once the socket is done.
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
    }

    //关闭队伍订阅
    private void closeGroupWebSocket() {
        // Removing the posted runnable first stops the 3 s info loop even if the socket is already
        // null.
        handler.removeCallbacks(sendUserInfoRunnable);
        if (groupWebSocket != null) {
            // Code 1000 is the WebSocket normal-closure status.
            groupWebSocket.close(1000, "正常关闭");
            groupWebSocket = null;
        }
    }

    //获得当前位置
    public Location getLocation() {
        // May be null until the first fix, or when permission was missing and getLastKnownLocation
        // never ran.
        return location;
    }

    //更新用户名字
    public void updateUserName(String name) {
        preferences.edit()
                .putString("P_USER_NAME", name)
                .apply();
        // The field feeds the next info update from SendUserInfoRunnable; the preference restores
        // it in onCreate.
        userName = name;
    }

    //加入队伍
    public void joinGroup(String value) {
        Log.i(LOG_TAG, "加入队伍:" + value);
        preferences.edit()
                .putString("P_GROUP_ID", value)
                .apply();
        groupId = value;
        // The socket is only stored once onOpen fires, so sendGroupAudio right after joining may
        // find it still null.
        openGroupWebSocket();
    }

    //发送队伍语音
    public void sendGroupAudio(File file) {
        Log.d(LOG_TAG, "发送队伍语音" + file.getAbsolutePath());
        try {
            byte[] buffer = FileUtils.readFileToByteArray(file);
            // Sends the whole clip as one binary frame; the finally block deletes the local file
            // whether sending succeeded or not.
            groupWebSocket.send(ByteString.of(buffer, 0, buffer.length));
        } catch (IOException e) {
            Log.w(LOG_TAG, e);
        } finally {
            file.delete();
        }
    }

    //退出队伍
    public void exitGroup() {
        Log.i(LOG_TAG, "退出队伍:" + groupId);
        if (groupWebSocket != null) {
            // The EXIT message is queued before close is requested on the same socket, so it goes
            // out ahead of the close frame.
            groupWebSocket.send(gson.toJson(new GroupWsInfo("EXIT", new GroupUserInfo(userId, userName, groupId))));
        }
        preferences.edit()
                .remove("P_GROUP_ID")
                .apply();
        // Clearing groupId before closing both stops the info loop from rescheduling and keeps
        // onFailure from reconnecting.
        groupId = "";
        closeGroupWebSocket();
        //删除语音文件
        Collection<File> clips = FileUtils.listFiles(getExternalCacheDir(), new String[]{"3gp"}, false);
        for (File file :
                clips) {
            Log.w(LOG_TAG, "删除无用音频:" + file.getAbsolutePath());
            file.delete();
        }
    }

    //更新版本
    public void updateVersion() {
        // Zero and empty are the defaults before checkUpdate has stored anything, so no download
        // starts without update info.
        long versionCode = preferences.getLong("P_VERSION_CODE", 0);
        String apkUrl = preferences.getString("P_APK_URL", "");
        if (versionCode == 0 || apkUrl.isEmpty()) {
            Log.w(LOG_TAG, "没有升级信息!");
        } else {
            // The file is named after the version, e.g. update-13.apk; in this service it is
            // created only by the move in onDone, so an existing file is a finished download and
            // goes straight to install.
            File apk = new File(getExternalCacheDir(), String.format("update-%s.apk", versionCode));
            //直接安装
            if (apk.exists()) {
                installApk(apk);
            } else {
                // The ID is captured by the listener so both outcomes cancel this same progress
                // notification.
                int id = notificationIdBase++;
                Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher_round)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("正在下载升级")
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setProgress(0, 0, true)
                        .setOngoing(true)
                        .build();
                notificationManager.notify(id, notification);
                AsyncTaskFileDownload task = new AsyncTaskFileDownload(new AsyncTaskFileDownload.Listener() {
                    @Override
                    public void onError(String text) {
                        notificationManager.cancel(id);
                        showAlertNotification(text);
                    }

                    @Override
                    public void onDone(File file) {
                        notificationManager.cancel(id);
                        try {
                            // Download lands as update.apk and is then renamed to the versioned
                            // name; a failed move is only logged and nothing is installed.
                            FileUtils.moveFile(file, apk);
                            installApk(apk);
                        } catch (IOException e) {
                            Log.w(LOG_TAG, e);
                        }
                    }
                }, getExternalCacheDir(), apkUrl, "update.apk");
                task.execute();
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(LOG_TAG, "位置提供器打开:" + provider);
        showAlertNotification("GPS打开，定位继续。");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(LOG_TAG, "位置提供器关闭:" + provider);
        showAlertNotification("GPS关闭，定位停止！");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        String s;
        // Maps the provider status constant to text for the ongoing notification; any other value
        // is shown as unknown.
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE: {
                s = "无法使用";
                break;
            }
            case LocationProvider.TEMPORARILY_UNAVAILABLE: {
                s = "暂不可用";
                break;
            }
            case LocationProvider.AVAILABLE: {
                s = "正常";
                break;
            }
            default: {
                s = "未知";
            }
        }

        Log.d(LOG_TAG, "位置状态变化:" + s);
        showGoingNotification("GPS" + s);
    }

    @Override
    public void onLocationChanged(Location value) {
        // Stored before broadcasting so getLocation and the next info update already see this fix.
        location = value;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOCATION);
        intent.putExtra("location", value);
        broadcastManager.sendBroadcast(intent);
        // The shown time is the fix's own timestamp, not the time the callback ran.
        showGoingNotification(String.format(
                "定位更新时间: %s",
                LocalDateTime.fromDateFields(new Date(value.getTime())).toString("HH:mm:ss")
        ));
        // isValid guards against a track object that Realm no longer holds; dbTrack is also null
        // when findFirst found no track for the uuid.
        if (trackIsRecord && (dbTrack != null) && dbTrack.isValid()) {
            try {
                DbTrackPoint point = new DbTrackPoint(value.getTime(), value.getLongitude(), value.getLatitude(), value.getAltitude());
                // Both writes go in one transaction so the point and its link to the track are
                // committed together.
                realm.beginTransaction();
                //先存储点，再把点加入轨迹
                realm.insert(point);
                dbTrack.getPoints().add(point);
                realm.commitTransaction();
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
                fileLog(String.format("保存轨迹地点错误: %s", e.getMessage()));
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "服务创建");
        // Named by today's date, so each day's service starts append to one file, e.g.
        // log-20240105.txt.
        logFile = new File(this.getExternalCacheDir(), String.format("log-%s.txt", LocalDate.now().toString("yyyyMMdd")));
        fileLog("服务创建");
        // This Realm instance belongs to the main thread; every later use runs there and onDestroy
        // closes it.
        realm = Realm.getDefaultInstance();
        preferences = getSharedPreferences("P", MODE_PRIVATE);
        //当前轨迹
        String uuid = preferences.getString("P_TRACK_UUID", "");
        // Resumes recording after a restart if a track uuid was left in preferences.
        if (!uuid.isEmpty()) {
            trackIsRecord = true;
            dbTrack = realm.where(DbTrack.class).equalTo("uuid", uuid).findFirst();
        }
        //通知和通知渠道
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code 0 and
        // makes a new one.
        mainActivityPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on earlier versions the channel ID
        // passed to the builders is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "持续运行通知", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("开启这个可以持续运行，否则不能后台运行！");
            channel.enableLights(true);
            channel.setLightColor(Color.YELLOW);
            notificationManager.createNotificationChannel(channel);
        }
        // Called in onCreate so the service enters the foreground at once.
        showGoingNotification("开始定位");
        //接收主活动广播
        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_TRACK_UUID);
        localBroadcastReceiver = new LocalBroadcastReceiver();
        // Only track start/stop broadcasts are received; every other action sent by this service
        // goes to the UI.
        broadcastManager.registerReceiver(localBroadcastReceiver, intentFilter);
        //启动GPS更新
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        //电源锁，保持GPS开启
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off; it is acquired without
            // a timeout and held until onDestroy releases it.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "outmap:wakelock");
            wakeLock.acquire();
        }
        //判断权限，开启GPS
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showAlertNotification("没有位置信息权限！");
        } else {
            // Updates come at most every 3000 ms and only after at least 6 m of movement; the last
            // known fix seeds location, possibly with null.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 6, this);
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        // Runs on every service creation, so update info and the stored API URL are refreshed at
        // each start.
        checkUpdate();
        //队伍信息
        userId = preferences.getString("P_USER_ID", "");
        userName = preferences.getString("P_USER_NAME", "");
        groupId = preferences.getString("P_GROUP_ID", "");
        //音频播放器
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        dataSourceFactory = new DefaultDataSourceFactory(
                getApplicationContext(), Util.getUserAgent(getApplicationContext(), getPackageName()));
        // Built here on the main thread, which is why the binary-frame callback posts its work to
        // handler.
        player = new SimpleExoPlayer.Builder(getApplicationContext()).build();
        player.addListener(new Player.EventListener() {
            // The volume is saved when a clip becomes ready and restored when it ends; in between
            // the music stream is raised to its maximum, and a clip that comes meanwhile keeps
            // the saved volume.
            int volume;
            boolean raised = false;
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState==Player.STATE_READY) {
                    Log.d(LOG_TAG, "音频播放就绪");
                    // Example: music volume 5 of max 15 is saved as 5, raised to 15 while playing,
                    // and set back to 5 at STATE_ENDED.
                    if (!raised) volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    raised = true;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_GROUP_AUDIO_PLAY);
                    broadcastManager.sendBroadcast(intent);
                }
                if (playbackState==Player.STATE_ENDED) {
                    Log.d(LOG_TAG, "音频播放完毕");
                    raised = false;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_GROUP_AUDIO_OVER);
                    broadcastManager.sendBroadcast(intent);
                }
            }
        });
        //队伍信息发送
        handler = HandlerCompat.createAsync(getMainLooper());
        sendUserInfoRunnable = new SendUserInfoRunnable();
        //如果有队伍信息
        if (!groupId.isEmpty()) {
            openGroupWebSocket();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "服务启动命令");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and restores state from preferences.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "服务销毁");
        // Location updates stop first so no fix arrives while the player and Realm are being
        // released; Realm is closed last of the resources.
        locationManager.removeUpdates(this);
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        broadcastManager.unregisterReceiver(localBroadcastReceiver);
        closeGroupWebSocket();
        player.release();
        realm.close();
        fileLog("服务销毁");
    }

    //绑定通道
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can obtain the service from the binder.
         */
        ServiceBackground getService() {
            return ServiceBackground.this;
        }
    }

    //队伍用户信息
    public class GroupUserInfo {
        /**
         * Gson writes the field names as JSON keys; boxed fields left null are skipped by Gson's
         * default settings, while ts starts at 0 and so is always sent.
         */
        String uuid, name, group;
        Double lon, lat;
        Float dir;
        Long ts = 0L;
        public GroupUserInfo(String uuid, String name, String group) {
            this.uuid = uuid;
            this.name = name;
            this.group = group;
        }
    }

    //队伍WebSocket信息
    public class GroupWsInfo {
        String type;
        /**
         * Serialized as "user_info"; type is "INFO_UPDATE" for the periodic send and "EXIT" when
         * leaving.
         */
        GroupUserInfo user_info;
        public GroupWsInfo(String type, GroupUserInfo user_info) {
            this.type = type;
            this.user_info = user_info;
        }
    }

    //本地广播接收器
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BROADCAST_TRACK_UUID: {
                    //开始轨迹记录
                    String uuid = intent.getStringExtra("P_TRACK_UUID");
                    // A start is ignored while already recording, so switching from track A to B
                    // needs an empty-uuid stop first.
                    if (!uuid.isEmpty() && !trackIsRecord) {
                        Log.d(LOG_TAG, "开始记录轨迹:" + uuid);
                        trackIsRecord = true;
                        dbTrack = realm.where(DbTrack.class).equalTo("uuid", uuid).findFirst();
                    }
                    //停止轨迹记录
                    else if (uuid.isEmpty() && trackIsRecord) {
                        Log.d(LOG_TAG, "停止记录轨迹");
                        trackIsRecord = false;
                        try {
                            // The last recorded points stay in Realm; only this service's
                            // reference is dropped.
                            dbTrack = null;
                        } catch (Exception e) {
                            Log.w(LOG_TAG, e);
                            fileLog(String.format("停止轨迹错误: %s", e.getMessage()));
                        }
                    }
                    break;
                }
            }
        }
    }

    //发送用户信息运行
    private class SendUserInfoRunnable implements Runnable {
        @Override
        public void run() {
            // The loop ends by not rescheduling once the group is left or the socket is cleared,
            // so no explicit cancel is needed there.
            if (!groupId.isEmpty() && groupWebSocket != null) {
                GroupUserInfo groupUserInfo = new GroupUserInfo(userId, userName, groupId);
                // Without a fix the message still goes out with only uuid, name, group and ts 0.
                if (location != null) {
                    groupUserInfo.lon = location.getLongitude();
                    groupUserInfo.lat = location.getLatitude();
                    groupUserInfo.dir = location.getBearing();
                    groupUserInfo.ts = location.getTime();
                }
                GroupWsInfo groupWsInfo = new GroupWsInfo("INFO_UPDATE", groupUserInfo);
                groupWebSocket.send(gson.toJson(groupWsInfo));
                // Reschedules itself every 3000 ms; the first run is posted from onOpen.
                handler.postDelayed(sendUserInfoRunnable, 3000);
            } else {
                Log.d(LOG_TAG, "已经退出队伍, 不再发送位置信息");
            }
        }
    }

}
