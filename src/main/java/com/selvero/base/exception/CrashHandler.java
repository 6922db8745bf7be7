package com.selvero.base.exception;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.selvero.base.utils.LogUtils;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception to a new file in the chosen folder, then hands it to the handler
 * that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public enum DIR {
        /**
         * The app's external files folder.
         */
        EXTERNAL
    }

    private static CrashHandler mInstance;

    private Context mContext;
    private File dir;
    private Thread.UncaughtExceptionHandler previousHandler;

    public static synchronized CrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    public void init(Context context, DIR dir) {
        mContext = context.getApplicationContext();
        this.dir = mContext.getExternalFilesDir(null);
        // A second init keeps the first previous handler, so the chain never points at itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Date now = new Date();
        File file = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now) + ".log");
        try {
            PrintWriter writer = new PrintWriter(file, "UTF-8");
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            writer.println(now);
            writer.println(info.versionName + " (" + info.versionCode + ")");
            ex.printStackTrace(writer);
            writer.close();
        } catch (Exception e) {
            LogUtils.e("crash log not written", e);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
