package red.lilu.outmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.StandIn;

/**
 * The update check through ServiceBackground against the stand-in website, the update screen's OK
 * with the APK check, and the app info screen.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateTest {
    private static final String APK_URL = "https://app.example/outmap.apk";
    @Rule
    public TemporaryFolder website = new TemporaryFolder();
    private StandIn standIn;
    /**
     * Installed version code: serving n means "already current", serving n+1 means "newer".
     */
    private long n;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start(website.getRoot());
        n = AppHost.app().getPackageManager().getPackageInfo(AppHost.app().getPackageName(), 0).getLongVersionCode();
        preferences = AppHost.app().getSharedPreferences(MainActivity.P, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        standIn.close();
    }

    private void serve(String json) throws Exception {
        // Overwrites the file each time, so a later call replaces what the next check will read.
        FileUtils.writeStringToFile(new File(website.getRoot(), "update.json"), json, "UTF-8");
    }

    private void serveVersion(long versionCode) throws Exception {
        // %s prints the long as bare digits, so the value stays a JSON number: with n = 1,
        // serveVersion(n + 1) writes {"versionCode":2,"apk":...,"api":...}.
        serve(String.format("{\"versionCode\":%s,\"apk\":\"%s\",\"api\":\"%s\"}", versionCode, APK_URL, standIn.apiUrl()));
    }

    /**
     * As on a device: the map screen is resumed (its receivers registered) before the service it
     * starts is created, and the service asks the website in onCreate.
     */
    private MainActivity startMapThenService() {
        ServiceController<ServiceBackground> service = Robolectric.buildService(ServiceBackground.class);
        // Robolectric then hands this controller's binder to any bindService for
        // ServiceBackground, so the map connects to the same instance the test creates below.
        shadowOf(AppHost.app()).setComponentNameAndServiceForBindService(new ComponentName(AppHost.app(), ServiceBackground.class), service.get().onBind(null));
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        preferences.edit().putBoolean(MainActivity.P_SHOW_PRIVACY_POLICY, false).commit();
        MainActivity main = AppHost.launch().get();
        // The map must have asked to start the service by now; this also takes that record off the
        // started-services queue.
        assertNotNull(shadowOf(AppHost.app()).getNextStartedService());
        // Creating the service runs onCreate, which starts the check.
        service.create();
        return main;
    }

    private static ShadowActivity.IntentForResult waitStarted(MainActivity main) throws Exception {
        // One-element array so the lambda can store the activity it found.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        AppHost.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    private static List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a notification without text into "null" instead of throwing.
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void serviceChecksWebsiteAtStart() throws Exception {
        //新版本N+1和API地址
        serveVersion(n + 1);
        MainActivity main = startMapThenService();
        ShadowActivity.IntentForResult update = waitStarted(main);
        assertEquals(ActivityUpdateInfo.class.getName(), update.intent.getComponent().getClassName());
        assertEquals(n + 1, preferences.getLong(MainActivity.P_VERSION_CODE, 0));
        assertEquals(APK_URL, preferences.getString(MainActivity.P_APK_URL, ""));
        assertEquals(standIn.apiUrl(), preferences.getString(MainActivity.P_API_URL, ""));
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_group).getVisibility());

        //已是最新版本N：删除旧安装包，不再提示更新
        File stale = new File(AppHost.app().getExternalCacheDir(), "update-" + (n + 1) + ".apk");
        FileUtils.writeStringToFile(stale, "old", "UTF-8");
        serveVersion(n);
        // The check runs in onCreate, so each case creates a new service instance.
        Robolectric.buildService(ServiceBackground.class).create();
        // Waiting for the file to go also waits for this check to finish, so the following null
        // check is not made too early.
        AppHost.waitFor(() -> !stale.exists());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        //不是更新信息
        serve("<html></html>");
        Robolectric.buildService(ServiceBackground.class).create();
        AppHost.waitFor(() -> "检查更新失败: 更新信息不对".equals(ShadowToast.getTextOfLatestToast()));

        //网站连不上
        standIn.close();
        Robolectric.buildService(ServiceBackground.class).create();
        AppHost.waitFor(() -> "检查更新失败: 连不上网站".equals(ShadowToast.getTextOfLatestToast()));
        // The n+1 stored by the first check was replaced by n in the second; the two failed checks
        // left it as is.
        assertEquals(n, preferences.getLong(MainActivity.P_VERSION_CODE, 0));
    }

    @Test
    public void updateOkDownloadsAndChecksApk() throws Exception {
        //别的应用的安装包
        FileUtils.writeStringToFile(new File(website.getRoot(), "outmap.apk"), "not this app", "UTF-8");
        serveVersion(n + 1);
        MainActivity main = startMapThenService();
        ShadowActivity.IntentForResult update = waitStarted(main);
        // Removes the update screen's start, so the later getNextStartedActivity can only find an
        // install request.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        Activity form = Robolectric.buildActivity(ActivityUpdateInfo.class, update.intent).setup().get();
        form.findViewById(R.id.button_ok).performClick();
        assertTrue(form.isFinishing());
        shadowOf(main).receiveResult(update.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(notificationTexts().contains("正在下载升级"));
        // The progress notification going away marks the end of the download.
        AppHost.waitFor(() -> !notificationTexts().contains("正在下载升级"));
        //下载成功(没有失败通知)，检查不通过即删除，不安装
        assertFalse(notificationTexts().toString(), notificationTexts().toString().contains("下载失败"));
        File apk = new File(AppHost.app().getExternalCacheDir(), "update-" + (n + 1) + ".apk");
        assertFalse(apk.exists());
        assertFalse(new File(AppHost.app().getExternalCacheDir(), "update.apk").exists());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        //已下载的同版本包直接检查：别的包名或别的签名都删除，包名签名都相同才安装
        PackageManager packageManager = AppHost.app().getPackageManager();
        Signature own = new Signature("0a0b");
        // The installed app's signature is set to own; archive is registered for the apk path and
        // then edited, so each case below relies on the package manager giving back this same
        // object.
        shadowOf(packageManager).getInternalMutablePackageInfo(AppHost.app().getPackageName()).signatures = new Signature[]{own};
        PackageInfo archive = new PackageInfo();
        shadowOf(packageManager).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        archive.packageName = "other.app";
        archive.signatures = new Signature[]{own};
        // Other package, same signature: refused. Same package, other signature: refused. Both
        // equal: an install view intent.
        assertNull(offer(main, update.intent, apk));
        archive.packageName = AppHost.app().getPackageName();
        archive.signatures = new Signature[]{new Signature("0c0d")};
        assertNull(offer(main, update.intent, apk));
        archive.signatures = new Signature[]{own};
        Intent install = offer(main, update.intent, apk);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    //放好安装包再点OK，返回安装请求(没有则null)；被拒的包已删除
    private static Intent offer(MainActivity main, Intent update, File apk) throws Exception {
        // A fresh file before each OK, since a refused package is deleted.
        FileUtils.writeStringToFile(apk, "apk", "UTF-8");
        shadowOf(main).receiveResult(update, Activity.RESULT_OK, null);
        Intent install = shadowOf(AppHost.app()).getNextStartedActivity();
        // Install request and kept file go together: refused means no request and no file.
        assertEquals(install != null, apk.exists());
        return install;
    }

    @Test
    public void appInfoSavesScaleAndRestartsMap() throws Exception {
        MainActivity main = AppHost.startMap().get();
        main.findViewById(R.id.efab_app_info).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity info = Robolectric.buildActivity(ActivityAppInfo.class, intent).setup().get();
        assertEquals("版本：1.0", ((TextView) info.findViewById(R.id.text_version)).getText().toString());
        ((Slider) info.findViewById(R.id.slider_scale)).setValue(1.0f);
        assertEquals(1.0f, preferences.getFloat(MainActivity.P_MAP_SCALE, 0), 0);
        // Back with a changed scale finishes the screen and starts the map again.
        info.onBackPressed();
        assertTrue(info.isFinishing());
        Intent restart = shadowOf(info).getNextStartedActivity();
        MapView mapView = Robolectric.buildActivity(MainActivity.class, restart).setup().get().findViewById(R.id.mapView);
        // A saved scale of 1.0 shows up on the restarted map as a tiles scale factor of 1.3.
        assertEquals(1.3f, mapView.getTilesScaleFactor(), 0.001);

        //比例没变：只关闭
        Activity again = Robolectric.buildActivity(ActivityAppInfo.class, intent).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
