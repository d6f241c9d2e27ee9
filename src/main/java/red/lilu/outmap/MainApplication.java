/*
 * Application.onCreate runs before any activity or service is created, so Realm is ready for all
 * of them.
 */
package red.lilu.outmap;

import android.app.Application;

import io.realm.Realm;

/**
 * 应用启动时先打开数据库，活动和服务才能用Realm.getDefaultInstance()
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
    }
}
