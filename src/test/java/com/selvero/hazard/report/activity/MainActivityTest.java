/*
 * Checks MainActivity's hazard list against the server: row rendering, opening a report, paging
 * with pull gestures, the error dialog, keyword search through MainSearchActivity, and the update
 * check. Robolectric only records services and activities started for a result, so the helpers run
 * PullService and MainSearchActivity by hand and feed their results back. Rows are read through
 * the list adapter, offset by its header views.
 */
package com.selvero.hazard.report.activity;

import static com.joanzapata.iconify.fonts.FontAwesomeIcons.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selvero.base.utils.DateUtil;
import com.selvero.hazard.report.R;
import com.selvero.hazard.report.TestSupport;
import com.selvero.hazard.report.model.ReportModel;
import com.selvero.hazard.report.service.PullService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Hazard list, paging, search, row taps and the update check. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {
    private MainActivity main;
    private PullToRefreshListView ptr;
    private ListView list;

    /** Launches MainActivity; after its 300 ms delay runs the services it started. */
    private void start() {
        main = Robolectric.setupActivity(MainActivity.class);
        ptr = main.findViewById(R.id.load_more_small_image_list_view);
        list = ptr.getRefreshableView();
        // Runs past the activity's delay. The services must be run only afterwards, because they
        // are started during that delay.
        idle(400);
        runServices();
    }

    private void runServices() {
        // Robolectric only records started services. Each recorded intent is delivered to a new
        // PullService until none are left, and every one is treated as a PullService.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            Robolectric.buildService(PullService.class, i).create().startCommand(0, 1);
    }

    private int rows() {
        // The pull-to-refresh list adds header and footer views, so these are subtracted to count
        // only data rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private View row(int i) {
        // getChildAt indexes visible children only, so the first visible position is subtracted;
        // row works only for rows on screen.
        return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
    }

    private String text(int i, int id) {
        return ((TextView) row(i).findViewById(id)).getText().toString();
    }

    private String title(int i) {
        return ((ReportModel) list.getItemAtPosition(list.getHeaderViewsCount() + i)).title;
    }

    /** A finger drag released past the loading layout, at the end (upwards) or the start (downwards). */
    private void pull(boolean fromEnd) {
        // Scrolls to the end or the start first, because the pull is expected to count only from
        // that edge.
        list.setSelection(fromEnd ? list.getCount() - 2 : 0);
        idle(50);
        // Starts 5 px inside the edge and moves an eighth of the height per step. For example,
        // with h = 800 and fromEnd, y goes from 795 in steps of -100 to -5.
        int h = ptr.getHeight(), y = fromEnd ? h - 5 : 5, step = (fromEnd ? -h : h) / 8;
        for (int i = 0; i <= 9; i++) {
            // Event 0 is DOWN, events 1 to 8 are MOVEs, and event 9 is UP at the step-8 position
            // (Math.min caps the offset), each 20 ms apart.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 9 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            ptr.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, 50, y + Math.min(i, 8) * step, 0));
        }
    }

    @Test
    public void startShowsFirstPageAndTapOpensReport() throws Exception {
        // The test expects the rows in reverse id order, so row 0 is hazard 2 and row 1 is hazard
        // 1.
        write("hazards.json", "[{'id':'1','title':'井盖破损','detail':'ＡＢＣ１２３　x','createOn':'2026-12-01 08:30:00','handled':'YES','commentNum':'2'},"
                + "{'id':'2','title':'','detail':'d','handled':'NO'}]");
        start();
        waitFor(() -> rows() == 2);
        // An empty title shows msg_no_title. handled NO shows the empty star and YES the filled
        // star.
        assertEquals(main.getString(R.string.msg_no_title), text(0, R.id.title));
        assertEquals(fa_star_o.character() + "", text(0, R.id.handled));
        assertEquals("井盖破损", text(1, R.id.title));
        assertEquals("ABC123 x", text(1, R.id.detail));
        assertEquals(fa_clock_o.character() + "2026-12-01 08:30", text(1, R.id.create_time));
        assertEquals(fa_commenting_o.character() + "2", text(1, R.id.comment_num));
        assertEquals(fa_star.character() + "", text(1, R.id.handled));

        list.performItemClick(row(1), list.getHeaderViewsCount() + 1, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", ((ReportModel) next.getParcelableExtra("intent_report_model")).id);
    }

    @Test
    public void pullsPageAndFailingServerShowsError() throws Exception {
        StringBuilder s = new StringBuilder("[{'id':'1','title':'t1'}");
        for (int i = 2; i <= 12; i++) s.append(",{'id':'" + i + "','title':'t" + i + "'}");
        write("hazards.json", s + "]");
        start();
        // Twelve hazards make a page of 10 shown newest id first, t12 down to t3, so row 9 is t3.
        waitFor(() -> rows() == 10);
        assertEquals("t3", title(9));
        // An unparsable fixture; the test expects the list pull to fail with status 500, as the
        // dialog text shows.
        write("hazards.json", "{");
        pull(true);
        assertEquals("服务器错误(500)", dialogMessage());
        write("hazards.json", s + "]");
        pull(true); // page 2 again after the failure
        // The retried second page adds the remaining two rows, 12 in all, ending with t1.
        waitFor(() -> rows() == 12);
        assertEquals("t1", title(11));
        // Twelve rows are fewer than two full pages, so pulling from the end is expected to be
        // switched off.
        assertEquals(Mode.PULL_FROM_START, ptr.getMode()); // no page 3
        pull(false);
        // Pulling from the start reloads only the first page, back to 10 rows with t12 on top.
        waitFor(() -> rows() == 10);
        assertEquals("t12", title(0));
    }

    @Test
    public void searchKeywordFiltersTheList() throws Exception {
        // "井盖" matches only hazard 1's title. Hazard 4's title contains the second keyword only up
        // to the "&", so a single hit proves the whole keyword, "&" included, reached the filter.
        write("hazards.json", "[{'id':'1','title':'1号楼井盖破损'},{'id':'2','detail':'路灯不亮'},{'id':'3','title':'路灯'},"
                + "{'id':'4','title':'网站 http://a.cn/?a=1 打不开'},{'id':'5','title':'网站 http://a.cn/?a=1&b=2 打不开'}]");
        start();
        waitFor(() -> rows() == 5);
        search("", "井盖");
        waitFor(() -> rows() == 1);
        assertEquals("1号楼井盖破损", title(0));
        assertEquals("井盖", ((TextView) main.findViewById(R.id.search_keyword)).getText().toString());
        search("井盖", "http://a.cn/?a=1&b=2");
        // rows() is already 1 from the previous search, so the wait is on the new result's title
        // instead.
        waitFor(() -> title(0).startsWith("网站"));
        assertEquals(1, rows());
        assertEquals("网站 http://a.cn/?a=1&b=2 打不开", title(0));
    }

    /** Opens the search screen from the list, which shows the keyword before, and searches for keyword. */
    private void search(String before, String keyword) {
        main.findViewById(R.id.search_view).performClick();
        // The click is expected to start MainSearchActivity for a result. It is built here with
        // that same intent, because Robolectric does not launch it.
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        MainSearchActivity s = Robolectric.buildActivity(MainSearchActivity.class, i).setup().get();
        EditText text = s.findViewById(R.id.search_keyword);
        // The intent carries the current keyword, which the search screen shows as its initial
        // text.
        assertEquals(before, text.getText().toString());
        text.setText(keyword);
        s.findViewById(R.id.search_btn).performClick();
        assertTrue(s.isFinishing());
        // Hands the search screen's result to the list, under the same request intent.
        shadowOf(main).receiveResult(i, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    }

    private void update(int verCode) throws Exception {
        // The tests treat verCode 1 as the installed version and 2 as newer.
        write("update.json", "{'appId':'com.selvero.hazard.report','id':'7','verCode':" + verCode + ",'verName':'v','desc':'修复闪退','file':'a.apk'}");
    }

    @Test
    public void newerPackageIsDownloadedAndInstalled() throws Exception {
        update(2);
        // A 10,000-byte package for the download.
        write("a.apk", "PK".repeat(5000));
        start();
        assertTrue(dialogMessage().endsWith("修复闪退"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(main.getString(R.string.app_name) + ".apk", apk.getName());
        // The package is expected in the external cache folder or, failing that, the internal one.
        assertTrue(apk.getParentFile().equals(main.getExternalCacheDir()) || apk.getParentFile().equals(main.getCacheDir()));
        assertEquals(read("a.apk"), new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    @Test
    public void sameVersionIsSilentAndUnforcedCheckRunsOnceADay() throws Exception {
        update(1);
        start();
        SharedPreferences config = app.getSharedPreferences("config", 0);
        // Waits until the check has stored today's date, which means the first check has finished.
        waitFor(() -> DateUtil.getDate().equals(config.getString("last_check_date", null)));
        idle(100);
        assertNull(ShadowDialog.getLatestDialog());
        update(2); // a request now would offer an update
        // An unforced check on the same day must not ask the server, so the newer version stays
        // hidden.
        PullService.sendUpdateCheckCommand(app, false);
        runServices();
        // A broadcast carrying an update id, sent as another app would, must not open the dialog
        // either.
        app.sendBroadcast(new Intent(MainActivity.ACTION_UPDATE).putExtra("id", "7")); // from another app
        idle(500);
        assertNull(ShadowDialog.getLatestDialog());
        // Backdating the stored date makes the next unforced check run and offer the newer
        // version.
        config.edit().putString("last_check_date", "2000-01-01").commit();
        PullService.sendUpdateCheckCommand(app, false);
        runServices();
        assertTrue(dialogMessage().endsWith("修复闪退"));
    }
}
