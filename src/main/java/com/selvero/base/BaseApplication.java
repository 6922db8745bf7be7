/*
 * Sets up app-wide services when the process starts: the HTTP helper, the ActiveAndroid database
 * and the crash handler with its EXTERNAL option. The database is released again in onTerminate.
 */
package com.selvero.base;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.selvero.base.exception.CrashHandler;
import com.selvero.base.http.HttpUtils;

public abstract class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        //init HttpUtils
        HttpUtils.getInstance().initHttpUtils(this);
        //init DataBase
        ActiveAndroid.initialize(this);
        //init CrashHandler
        CrashHandler.getInstance().init(this, CrashHandler.DIR.EXTERNAL);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ActiveAndroid.dispose();
    }

}
