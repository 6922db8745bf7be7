/*
 * Shows the list of hazard reports and pages through it with a HazardPresenter, which answers
 * through the HazardView callbacks loadNextPageHazardSuccess and loadNextPageHazardError. Every
 * load passes the current keyword. A true refresh flag replaces the adapter data and a false one
 * appends a page. Pulling from the end is allowed only while the presenter reports more pages. The
 * search and report screens are opened for a result, and an OK result reloads the first page. A
 * local broadcast from PullService opens an update dialog, which downloads an APK into a cache
 * directory and hands it to the package installer.
 */
package com.selvero.hazard.report.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvero.base.activity.BaseActivity;
import com.selvero.base.http.DownloadCallBack;
import com.selvero.base.http.HttpUtils;
import com.selvero.base.utils.DialogUtils;
import com.selvero.base.utils.LogUtils;
import com.selvero.base.utils.ProgressDialogHandler;
import com.selvero.hazard.report.R;
import com.selvero.hazard.report.adapter.HazardAdapter;
import com.selvero.hazard.report.model.ReportModel;
import com.selvero.hazard.report.presenter.HazardPresenter;
import com.selvero.hazard.report.service.PullService;
import com.selvero.hazard.report.view.HazardView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Request;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends BaseActivity implements View.OnClickListener,HazardView {

    PullToRefreshListView mPullRefreshListView;
    HazardAdapter mAdapter;
    TextView reportTv;
    View searchView;
    TextView searchKeywordView;

    private HazardPresenter hazardPresenter;

    /**
     * Filter sent with every load; a search result replaces it, and it stays in place for later
     * refreshes and paging.
     */
    private String keyWord = "";

    /**
     * The two request codes let onActivityResult tell a finished search from a finished report.
     */
    private int REQUEST_CODE_SEARCH = 1;

    private int REQUEST_CODE_REPORT = 2;

    /**
     * Action the receiver is registered for; PullService is expected to broadcast it when an
     * update is found.
     */
    public static final String ACTION_UPDATE="com.selvero.hazard.report.ACTION_UPDATE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        hazardPresenter = new HazardPresenter(this);

        reportTv = (TextView) findViewById(R.id.right);
        reportTv.setOnClickListener(this);

        searchView = findViewById(R.id.search_view);
        searchView.setOnClickListener(this);

        searchKeywordView=(TextView)findViewById(R.id.search_keyword);

        mPullRefreshListView = (PullToRefreshListView) findViewById(
                R.id.load_more_small_image_list_view);
        mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ReportModel reportModel= (ReportModel) parent.getAdapter().getItem(position);
                Intent intent=new Intent(MainActivity.this,BrowseActivity.class);
                intent.putExtra(BrowseActivity.INTENT_REPORT_MODEL,reportModel);
                startActivity(intent);
            }
        });
        mAdapter = new HazardAdapter(this);
        mPullRefreshListView.setAdapter(mAdapter);

        mPullRefreshListView.setScrollingWhileRefreshingEnabled(false);

        // Starts with pull-from-start only; loadNextPageHazardSuccess switches to BOTH once a next
        // page exists.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START );
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // The mode tells which end was pulled: the top reloads the first page and replaces
                // the list, the bottom appends the next page.
                if (refreshView.getCurrentMode().equals(PullToRefreshBase.Mode.PULL_FROM_START)) {
                    hazardPresenter.loadNextPageHazard(keyWord, true);
                } else if (refreshView.getCurrentMode().equals(PullToRefreshBase.Mode.PULL_FROM_END)) {
                    hazardPresenter.loadNextPageHazard(keyWord, false);
                }

            }
        });


        IntentFilter intentFilter = new IntentFilter(ACTION_UPDATE);
        // Registered for the activity's whole life and unregistered in onDestroy, so update
        // dialogs only appear while this screen exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
        PullService.startService(this);

        Handler handler=new Handler();
        // Runs 300 ms after onCreate. It shows the refresh header, loads the first page directly,
        // and asks PullService to check for an update.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullRefreshListView.setRefreshing(true);
                // setRefreshing only shows the header; the library calls the listener on a pull.
                hazardPresenter.loadNextPageHazard(keyWord, true);
                PullService.sendUpdateCheckCommand(MainActivity.this,true);
            }
        },300);
    }

    @Override
    public void loadNextPageHazardError(String msg) {

        DialogUtils.showDialog(getSupportFragmentManager(),msg);
        // Ends the refresh even on failure, so the header stops spinning and another pull is
        // possible.
        mPullRefreshListView.onRefreshComplete();
    }

    @Override
    public void loadNextPageHazardSuccess(ArrayList<ReportModel> models, boolean refresh,
                                          boolean hasNextPage) {
        // A refresh replaces all rows; otherwise the page is added to the end of the existing
        // rows.
        if (refresh){
            mAdapter.setData(models);
        }else {
            mAdapter.addFooterData(models);
        }
        mPullRefreshListView.onRefreshComplete();
        // Paging state comes from each response: with hasNextPage false, pulling from the bottom
        // is turned off until a later load reports more.
        if (hasNextPage){
            mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        }else{
            mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.e("BroadcastReceiver onReceive");
            // The id is kept for the download request; the description is joined to the detail
            // text with an HTML line break.
            final String appId=intent.getStringExtra("id");
            final String verCode=intent.getStringExtra("verCode");
            final String verName=intent.getStringExtra("verName");
            final String desc=intent.getStringExtra("desc");

            DialogUtils.showDialog(getSupportFragmentManager(),getString(R.string.msg_update_title),getString(R.string.msg_update_detail)+"<br/>"+desc,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doUpdate(appId);
                    dialog.dismiss();
                }
            });
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both results reload from the first page. A search first takes the new keyword from the
        // result and shows it. Results that are not OK are ignored.
        if (requestCode==REQUEST_CODE_REPORT &&resultCode==RESULT_OK){
            hazardPresenter.loadNextPageHazard(keyWord,true);
        }else if (requestCode==REQUEST_CODE_SEARCH &&resultCode==RESULT_OK){
            keyWord=data.getStringExtra(MainSearchActivity.INTENT_KEYWORD);
            searchKeywordView.setText(keyWord);
            hazardPresenter.loadNextPageHazard(keyWord,true);
        }
    }

    /**
     * Download progress appears in a dialog started before the request and cancelled in onFinish.
     */
    private void doUpdate(String appId){

        final ProgressDialogHandler handler = DialogUtils.creatProgressDialogHandler(this,
                getString(R.string.msg_update_downloading));
        handler.start();
        File dir;
        File externalCacheDir = getExternalCacheDir();
        // Uses the external cache when it is present, and falls back to the internal cache
        // otherwise.
        if (externalCacheDir != null && externalCacheDir.exists()) {
            dir = externalCacheDir;
        } else {
            dir = getCacheDir();
        }
        // The file name comes from the app name, so each download overwrites the previous one.
        final File destFile = new File(dir, getString(R.string.app_name)+".apk");
        HttpUtils.getInstance().get("/mobile/wa/updateApk?id="+Uri.encode(appId),
                new DownloadCallBack(destFile) {
                    @Override
                    public void onProgress(long current, long total) {
                        // Converts bytes to a percentage, for example 512 of 2048 gives 25.
                        handler.setProgress((int)(current*100/total));


                    }

                    @Override
                    public void onFinish() {
                        handler.cancel();
                    }

                    @Override
                    public void onError(Request request, String msg) {
                        // Skips the error dialog if the activity is already closing.
                        if (!isFinishing())
                            DialogUtils.showDialog(getSupportFragmentManager(),msg);
                    }

                    @Override
                    public void onCancel(Request request) {

                    }

                    @Override
                    public void onResult(File result) {
                        // Opens the downloaded file with the APK MIME type so the system installer
                        // handles it. NEW_TASK is set on the intent.
                        Intent intent = new Intent();
                        // 执行动作
                        intent.setAction(Intent.ACTION_VIEW);
                        // 执行的数据类型
                        intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==reportTv.getId()){
            Intent intent=new Intent(this,ReportActivity.class);
            startActivityForResult(intent,REQUEST_CODE_REPORT);
        }else if (v.getId()==searchView.getId()){
            Intent intent=new Intent(this,MainSearchActivity.class);
            // Passes the current keyword so the search screen opens pre-filled.
            intent.putExtra(MainSearchActivity.INTENT_KEYWORD,keyWord);
            startActivityForResult(intent,REQUEST_CODE_SEARCH);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
