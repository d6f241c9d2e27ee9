package red.lilu.outmap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * Runs the app in its host, Robolectric, as Android joins it: ServiceBackground created and bound,
 * MainActivity started from the launcher intent.
 */
public class AppHost {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Creates the background service and hands its binder to every bindService call. The local
     * broadcast manager is a process singleton: a fresh one keeps an earlier test's receivers away.
     */
    public static ServiceBackground bindService() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ServiceBackground service = Robolectric.buildService(ServiceBackground.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ServiceBackground.class), service.onBind(null));
        return service;
    }

    public static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** A later start: privacy policy accepted and location granted before, so the map shows at once. */
    public static ActivityController<MainActivity> startMap() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app().getSharedPreferences(MainActivity.P, 0).edit().putBoolean(MainActivity.P_SHOW_PRIVACY_POLICY, false).commit();
        bindService();
        return launch();
    }

    /** Lets the main looper run until the condition holds (background tasks post their results to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
