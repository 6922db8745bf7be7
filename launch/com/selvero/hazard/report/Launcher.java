package com.selvero.hazard.report;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selvero.base.http.HttpUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, run by `mvn -q -Plaunch test`; not a test. Robolectric hosts the app as a device
 * would: the server stand-in starts over a copy of the data folder given by -Ddata (stubs/server/sample
 * by default), the "config" setting points the app at it, the manifest's launcher activity starts, the
 * services it starts run, and once the list has loaded this prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher extends TestSupport {

    private ServiceController<? extends Service> service;

    @Test
    public void start() throws Exception {
        Path from = new File(System.getProperty("data", "stubs/server/sample")).toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file)) {
                    Path to = data.toPath().resolve(from.relativize(file));
                    Files.createDirectories(to.getParent());
                    Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        PullToRefreshListView refresh = (PullToRefreshListView) activity.findViewById(R.id.load_more_small_image_list_view);
        idle(400);
        runStartedServices();
        waitFor(() -> !refresh.isRefreshing()
                && HttpUtils.getInstance().getOkHttpClient().getDispatcher().getRunningCallCount() == 0);
        for (int i = 0; i < 50; i++) {
            idle(10);
        }

        System.out.println("== " + activity.getTitle() + " ==");
        System.out.println(text(activity.findViewById(R.id.search_view)));
        ListView list = refresh.getRefreshableView();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            System.out.println((i - list.getHeaderViewsCount() + 1) + ". " + text(list.getAdapter().getView(i, null, list)));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog] " + text(dialog.getWindow().getDecorView()));
        }
    }

    /** Runs each service the app has started, as the system would. */
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        int id = 0;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
            }
            service.withIntent(intent).startCommand(0, ++id);
        }
    }

    /** The texts of a view and its children, in order. */
    private static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() > 0 ? text.toString() : ((TextView) view).getHint() == null ? "" : ((TextView) view).getHint().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    all.append(all.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return all.toString();
    }
}
