/*
 * Runs the base library's real classes inside Robolectric, against the HazardServer that
 * TestSupport provides as server. app, data, tmp, idle, waitFor and write also come from
 * TestSupport. The tests cover the root-URL settings screen, the crash handler chain, URL building
 * from the config preferences, HTTP error and download callbacks, and the multi-choice dialog.
 * Asynchronous results are caught in small arrays that the callbacks fill, and waitFor polls those
 * arrays.
 */
package com.selvero.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.selvero.base.activity.RootUrlSettingActivity;
import com.selvero.base.exception.CrashHandler;
import com.selvero.base.exception.ExceptionResolver;
import com.selvero.base.http.DownloadCallBack;
import com.selvero.base.http.HttpUtils;
import com.selvero.base.http.StringCallback;
import com.selvero.base.utils.DialogUtils;
import com.selvero.hazard.report.TestSupport;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import com.sun.net.httpserver.HttpServer;

import hazard.server.HazardServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseLibraryTest extends TestSupport {

    /**
     * Runs the settings activity through its whole start-up, so its views are laid out and its
     * saved values are loaded.
     */
    private RootUrlSettingActivity open() {
        return Robolectric.buildActivity(RootUrlSettingActivity.class, new Intent(app, RootUrlSettingActivity.class)).setup().get();
    }

    @Test
    public void rootUrlSettingTestsSavesAndCloses() {
        // Walks the screen through empty, invalid and valid URLs. It then saves, closes and
        // reopens the screen to check that the values were kept.
        RootUrlSettingActivity a = open();
        EditText url = a.findViewById(R.id.root_url_et);
        EditText out = a.findViewById(R.id.root_url_netcontent);
        url.setText("");
        // Both buttons must refuse an empty URL with the same field error and leave the test
        // button enabled.
        for (int id : new int[]{R.id.root_url_test_btn, R.id.root_url_save_btn}) {
            a.findViewById(id).performClick();
            assertEquals(a.getString(R.string.msg_not_empty), String.valueOf(url.getError()));
            assertTrue(a.findViewById(R.id.root_url_test_btn).isEnabled());
        }
        // Empty input must not write anything to the result area.
        assertEquals("", out.getText().toString());
        url.setText("not a url");
        a.findViewById(R.id.root_url_test_btn).performClick();
        assertEquals(a.getString(R.string.msg_invalid_url), out.getText().toString());
        // A real list request; the assertion below expects its reply to carry an empty rows array.
        String u = server.url() + HazardServer.APP_PATH + "hazards?page=1";
        url.setText(u);
        a.findViewById(R.id.root_url_test_btn).performClick();
        // The request is asynchronous, so the test polls until the success label appears, followed
        // by a line break and the JSON body.
        waitFor(() -> out.getText().toString().startsWith(a.getString(R.string.msg_success) + "\n{"));
        assertTrue(out.getText().toString().contains("\"rows\": []"));
        a.findViewById(R.id.root_url_save_btn).performClick();
        a.findViewById(R.id.root_url_available_cb).performClick();
        shadowOf(a).clickMenuItem(android.R.id.home);
        // Pressing the toolbar home item must finish the screen. The reopened screen must then
        // show the saved URL and the ticked box.
        assertTrue(a.isFinishing());
        RootUrlSettingActivity b = open();
        assertEquals(u, ((EditText) b.findViewById(R.id.root_url_et)).getText().toString());
        assertTrue(((CheckBox) b.findViewById(R.id.root_url_available_cb)).isChecked());
    }

    @Test
    public void crashIsLoggedThenPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Expects CrashHandler to be the default handler already when the test starts. It then
        // installs a recording lambda in its place.
        assertSame(CrashHandler.getInstance(), before);
        List<Throwable> got = new ArrayList<>();
        try {
            // init sees the lambda as the current default, stores it as the previous handler and
            // puts itself back in front.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> got.add(e));
            CrashHandler.getInstance().init(app, CrashHandler.DIR.EXTERNAL);
            Throwable boom = new IllegalStateException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertEquals(Collections.singletonList(boom), got);
        } finally {
            // Restores the original default even if an assertion fails, so later tests see
            // CrashHandler again.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        File[] logs = app.getExternalFilesDir(null).listFiles();
        // Exactly one log file must exist. It must hold the exception text and this test method's
        // frame from the stack trace.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log, log.contains("IllegalStateException: boom") && log.contains(".crashIsLoggedThenPassedOn("));
    }

    @Test
    public void getUrlFormsAndMissingSettings() {
        // Checks three URL forms. An absolute URL passes through unchanged, a leading slash joins
        // the server root, and a bare name joins the root plus the app path.
        HttpUtils h = HttpUtils.getInstance();
        String r = server.url();
        assertEquals("https://h/x", h.getUrl("https://h/x"));
        assertEquals(r + "/x", h.getUrl("/x"));
        assertEquals(r + HazardServer.APP_PATH + "x", h.getUrl("x"));
        // Parameters join with & when the URL already has a query string, and with ? otherwise.
        assertEquals("a?_=1&k=v", HttpUtils.attachHttpGetParams("a?_=1", Collections.singletonMap("k", "v")));
        assertEquals("a?k=v", HttpUtils.attachHttpGetParams("a", Collections.singletonMap("k", "v")));
        // The first pass removes the app path and the second also removes the root,
        // re-initialising each time. By the end both keys are gone, so even the slash form must
        // throw.
        for (String key : new String[]{HttpUtils.URL_APP_PATH, HttpUtils.URL_ROOT}) {
            app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().remove(key).commit();
            h.initHttpUtils(app);
            assertThrows(IllegalArgumentException.class, () -> h.getUrl("x"));
        }
        assertThrows(IllegalArgumentException.class, () -> h.getUrl("/x"));
    }

    @Test
    public void errorAnswerReachesOnError() throws Exception {
        // Slot 0 is filled by the text callback and slot 1 by the download callback; either
        // "result" there means the error path was missed.
        String[] err = new String[2];
        StringCallback text = new StringCallback() {
            public void onResult(Response r, String s) { err[0] = "result"; }
            public void onError(Request r, String e) { err[0] = e; }
        };
        HttpUtils.getInstance().get("nope", text);
        HttpUtils.getInstance().get("nope", new DownloadCallBack(new File(data, "d")) {
            public void onError(Request r, String e) { err[1] = e; }
            public void onResult(File f) { err[1] = "result"; }
            public void onProgress(long done, long target) {}
        });
        waitFor(() -> err[0] != null && err[1] != null);
        String c = ExceptionResolver.getHttpCodeComment(404);
        // A missing path must give both callback kinds the same 404 text.
        assertArrayEquals(new String[]{c, c}, err);
        write("hazards.json", "{"); // a 500 answer with a body
        err[0] = null;
        HttpUtils.getInstance().get("hazards", text);
        waitFor(() -> err[0] != null);
        assertEquals(ExceptionResolver.getHttpCodeComment(500), err[0]);
        ConnectionPool pool = ConnectionPool.getDefault();
        waitFor(() -> pool.getIdleConnectionCount() == pool.getConnectionCount()); // its connection is released
    }

    @Test
    public void downloadWritesFileAndReportsProgress() throws Exception {
        // Seed 1 gives the same content on every run.
        byte[] bytes = new byte[10000];
        new Random(1).nextBytes(bytes);
        Files.write(new File(data, "f.bin").toPath(), bytes);
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // A length of 0 in sendResponseHeaders makes the JDK server send a chunked body, so the
        // response carries no Content-Length.
        chunked.createContext("/", x -> { x.sendResponseHeaders(200, 0); x.getResponseBody().write(bytes); x.close(); });
        chunked.start();
        try {
            // The stand-in sends a length; the other server sends the same bytes without one.
            for (String url : new String[]{"file.do?type=0&file=f.bin", "http://127.0.0.1:" + chunked.getAddress().getPort() + "/"}) {
                // The two URLs have different lengths, so each pass writes to its own file.
                File dest = new File(tmp.getRoot(), "dest" + url.length());
                long[] last = new long[2];
                File[] result = new File[1];
                HttpUtils.getInstance().get(url, new DownloadCallBack(dest) {
                    public void onError(Request r, String e) { fail(e); }
                    public void onResult(File f) { result[0] = f; }
                    public void onProgress(long done, long target) { last[0] = done; last[1] = target; }
                });
                waitFor(() -> result[0] != null);
                assertEquals(dest, result[0]);
                assertArrayEquals(bytes, Files.readAllBytes(dest.toPath()));
                // The last progress call must report all bytes done. Its target must be -1 when no
                // length was sent and 10000 when one was.
                assertArrayEquals(new long[]{bytes.length, url.startsWith("http") ? -1 : bytes.length}, last);
            }
        } finally {
            chunked.stop(0);
        }
    }

    @Test
    public void multiChoiceHandsCheckedItems() {
        // Shows three items with only the first checked, taps the second, then presses the
        // negative button. The callback must receive the updated flags.
        RootUrlSettingActivity a = open();
        boolean[][] got = new boolean[1][];
        DialogUtils.showDialog(a.getSupportFragmentManager(), "t", new String[]{"a", "b", "c"},
                new boolean[]{true, false, false}, items -> got[0] = items);
        // The dialog is shown through the fragment manager, so it may appear only after the main
        // looper runs; the test waits for it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(d.getListView()).performItemClick(1);
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the main looper run the button's click handling before the assertion.
        idle(10);
        assertArrayEquals(new boolean[]{true, true, false}, got[0]);
    }
}
