/*
 * Gives each Robolectric test its own HazardServer on a fresh temporary data folder, and stores
 * that server's URL under URL_ROOT before HttpUtils is initialised. Subclasses use write to place
 * JSON fixtures in the data folder, drive the UI, then use read to check files the server wrote.
 * waitFor and idle advance the paused main looper and also sleep in real time, so work running on
 * other threads gets time to finish.
 */
package com.selvero.hazard.report;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.selvero.base.http.HttpUtils;

import hazard.server.HazardServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the server stand-in over a fresh data folder and points the app at it, as a restart after the server address setting would. */
public abstract class TestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File data;
    protected HazardServer server;
    protected Application app;

    @Before
    public void startServer() throws IOException {
        data = tmp.newFolder("data");
        server = new HazardServer(data, 0).start();
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URL is stored before initHttpUtils runs on the next
        // line; keep this order.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("URL_ROOT", server.url()).commit();
        HttpUtils.getInstance().initHttpUtils(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void write(String name, String json) throws IOException {
        File file = new File(data, name);
        file.getParentFile().mkdirs();
        // Single quotes become double quotes so fixtures can be typed without escaping, which also
        // turns any apostrophe inside a value into a quote. Parent folders are created so names
        // with subpaths work.
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    protected String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // At most 1000 rounds of 10 ms, checking the condition before each round.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(10);
        }
        // The condition is checked once more after the loop, so one that turns true during the
        // last round still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static void idle(long millis) {
        // idleFor runs main-looper tasks that fall due within the interval, including delayed
        // posts. The sleep lets background threads such as HTTP calls progress in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The message of the latest dialog, once one shows. */
    public static String dialogMessage() {
        // getLatestDialog can return a dialog that was already dismissed, so this waits until one
        // is also showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Expects the dialog's message in a TextView with id android.R.id.message, as in standard
        // alert dialogs.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
