/*
 * Runs once when the app process starts: sets up crash reporting, saves the server configuration,
 * configures the image loader singleton that the list adapters rely on, and obtains the analytics
 * instance.
 */
package com.dravotec.petnfans.application;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.dravotec.loginlibrary.utils.ServerConfig;

import io.fabric.sdk.android.Fabric;

public class PetNfansApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		Fabric.with(this, new Crashlytics());


        String configServerName = "production";
        // configServerName is fixed to production, so only the first branch runs and saveAppConfig
        // receives 0.
        if ("production".equals(configServerName) == true) {
            ServerConfig.saveAppConfig(getApplicationContext(), 0, 2);
        } else if ("preproduction".equals(configServerName) == true) {
            ServerConfig.saveAppConfig(getApplicationContext(), 1, 2);
        } else {
            ServerConfig.saveAppConfig(getApplicationContext(), 2, 2);
        }

		// 2 * 1024 * 1024 gives a 2 MB LRU memory cache, and the disk cache is capped at 50 MB.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
		.diskCacheSize(50 * 1024 * 1024)
		.build();

		ImageLoader.getInstance().init(config); // Do it on Application start
		L.writeDebugLogs(false);
		L.writeLogs(false);

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(this);

	}

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, lets classes in secondary dex files load once onCreate
        // needs them.
        MultiDex.install(this);
    }

}
