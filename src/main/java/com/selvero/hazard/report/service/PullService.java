/*
 * Background service that, depending on the action of the intent that starts it, either only logs
 * or checks the server for a newer app version. The static helpers build those intents, and
 * onStartCommand routes ACTION_UPDATE_CHECK to checkUpdate. checkUpdate skips the request when the
 * date stored in shared preferences equals DateUtil.getDate(), unless the check is forced. When
 * the server reports a higher version code than the installed one, dispatcherUpdateInfo broadcasts
 * the details under MainActivity's update action. The service does not support binding.
 */
package com.selvero.hazard.report.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.selvero.base.Config;
import com.selvero.base.http.HttpUtils;
import com.selvero.base.http.StringCallback;
import com.selvero.base.utils.DateUtil;
import com.selvero.base.utils.LogUtils;
import com.selvero.hazard.report.activity.MainActivity;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PullService extends Service {

    /**
     * onStartCommand compares these action strings exactly.
     */
    public static final String ACTION_START = ":ACTION_START";
    public static final String ACTION_STOP = ":ACTION_STOP";
    public static final String ACTION_UPDATE_CHECK = ":ACTION_UPDATE_CHECK";

    public PullService() {
    }

    public static void startService(Context mContext) {
        Intent intent = new Intent(mContext, PullService.class);
        intent.setAction(PullService.ACTION_START);
        mContext.startService(intent);
    }

    /**
     * stopService addresses the service by component, so the action set here never reaches
     * onStartCommand.
     */
    public static void stopService(Context mContext) {
        Intent intent = new Intent(mContext, PullService.class);
        intent.setAction(PullService.ACTION_STOP);
        mContext.stopService(intent);
    }

    public static void sendUpdateCheckCommand(Context mContext, boolean force) {
        Intent intent = new Intent(mContext, PullService.class);
        intent.setAction(PullService.ACTION_UPDATE_CHECK);
        intent.putExtra("force", force);
        mContext.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.e("Service onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent can arrive when the system restarts the service, hence the guard before
        // reading the action.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                LogUtils.e("Service onStartCommand" + intent.getAction());
            } else if (ACTION_UPDATE_CHECK.equals(action)) {
                boolean forceUpdate = intent.getBooleanExtra("force", false);
                checkUpdate(forceUpdate);
            }
        }
        // The restart behaviour is left to the base Service implementation.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.e("Service onDestroy");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void checkUpdate(boolean forceUpdate) {

        final SharedPreferences sharedPreferences = getSharedPreferences(Config.AppConfigXMLName, Context.MODE_PRIVATE);
        // A missing key gives null, which never equals today's date, so the first check on a
        // device always goes to the server.
        String lastCheckDate = sharedPreferences.getString("last_check_date", null);

        if (forceUpdate || !DateUtil.getDate().equals(lastCheckDate)) {
            HttpUtils.getInstance().get("/mobile/wa/update?appId=" + getPackageName(), new StringCallback() {

                @Override
                public void onError(Request request, String error) {
                    // A failed request stores no date, so the next update command tries again.
                    LogUtils.d(request.toString() + "\n" + error);
                }

                @Override
                public void onResult(Response response, String result) {
                    LogUtils.e(result);

                    // The date is stored as soon as any reply arrives, before parsing, so even a
                    // reply that fails to parse stops unforced checks until DateUtil.getDate()
                    // returns a different value.
                    sharedPreferences.edit()
                            .putString("last_check_date", DateUtil.getDate())
                            .commit();

                    try {
                        JSONObject jsonResult = new JSONObject(result);

                        String id = getValueFromJSONObject(jsonResult, "id");
                        // getValueFromJSONObject returns "" for a missing or null key; an empty
                        // verCode makes Integer.parseInt throw NumberFormatException, which is
                        // caught below, so no broadcast is sent.
                        String verCode = getValueFromJSONObject(jsonResult, "verCode");
                        String verName = getValueFromJSONObject(jsonResult, "verName");
                        String desc = getValueFromJSONObject(jsonResult, "desc");

                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                        // The versions are compared numerically; for example, an installed
                        // versionCode 11 and a server verCode "12" trigger the broadcast, while
                        // "11" does not.
                        if (packageInfo.versionCode < Integer.parseInt(verCode)) {
                            dispatcherUpdateInfo(id, verCode, verName, desc);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Sends the update details as String extras, verCode included, to this app's own receivers.
     */
    public void dispatcherUpdateInfo(String id, String verCode, String verName, String desc) {

        Intent intent = new Intent(MainActivity.ACTION_UPDATE);
        intent.putExtra("id", id);
        intent.putExtra("verCode", verCode);
        intent.putExtra("verName", verName);
        intent.putExtra("desc", desc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        LogUtils.e("dispatcherUpdateInfo");
    }


    /**
     * Example: {"verCode":12} returns "12" through String.valueOf, while {"desc":null} or an
     * absent key returns "".
     */
    public String getValueFromJSONObject(JSONObject json, String name) {
        String res = "";
        if (json.has(name) && !json.isNull(name)) {
            try {
                res = String.valueOf(json.get(name));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }
}
