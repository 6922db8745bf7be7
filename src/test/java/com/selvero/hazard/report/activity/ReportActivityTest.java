/*
 * Checks ReportActivity, the form for filing a hazard, against the server: location lookup and the
 * address shown for it, validation of each field, picture choice through
 * MultiImageSelectorActivity, and submission with uploads. The Geo shadow answers every Geocoder,
 * so the address text depends only on the coordinates. Pictures are PNGs of different widths, so
 * their bytes tell them apart when uploaded files are compared.
 */
package com.selvero.hazard.report.activity;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.*;
import android.os.Environment;
import android.support.v7.widget.GridLayout;
import android.widget.*;

import com.google.gson.*;
import com.selvero.hazard.report.R;
import com.selvero.hazard.report.TestSupport;
import com.selvero.hazard.report.image.MultiImageSelectorActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import javax.imageio.ImageIO;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReportActivityTest.Geo.class)
public class ReportActivityTest extends TestSupport {

    /** ShadowGeocoder's answer is set per Geocoder and BDLocationSupport makes its own, so this one answers all. */
    @Implements(Geocoder.class)
    public static class Geo {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.CHINA);
            a.setAddressLine(0, "上海市");
            a.setAddressLine(1, "人民大道" + lat + "," + lng);
            return Collections.singletonList(a);
        }
    }

    ReportActivity a;
    GridLayout grid;

    @Before
    public void open() {
        a = Robolectric.setupActivity(ReportActivity.class);
        grid = a.findViewById(R.id.gridlayout);
    }

    private void type(int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static File png(File f, int w) throws Exception {
        f.getParentFile().mkdirs();
        // A w x 1 image, so pictures of different widths have different bytes.
        ImageIO.write(new BufferedImage(w, 1, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /** Taps the add cell; returns the picker's intent. */
    private Intent add() {
        // The last grid cell is the add cell.
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    private Location fix(double lat, double lng, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(time);
        return l;
    }

    @Test
    public void submitSendsFieldsLocationAndPictures() throws Exception {
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // A last known location three minutes old. The expected address comes from the simulated
        // current location at 31.23, 121.47, not from this one at 1, 2.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1, 2, System.currentTimeMillis() - 180_000)); // stale
        a.findViewById(R.id.btn_location).performClick();
        lm.simulateLocation(fix(31.23, 121.47, System.currentTimeMillis()));
        waitFor(() -> text(R.id.address).length() > 0);
        assertEquals("上海市人民大道31.23,121.47", text(R.id.address));
        type(R.id.name, "张三");
        type(R.id.contact, "13800000000");
        type(R.id.title, "井盖破损");
        type(R.id.detail, "路口井盖缺失");
        // The six-character detail leaves 594 of the 600-character limit.
        assertEquals(a.getString(R.string.label_detail_count, 594), text(R.id.detail_count));
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 1; i <= 3; i++) paths.add(png(tmp.newFile(i + ".png"), i).getPath());
        // Three pictures, widths 1 to 3, plus the add cell give four children.
        shadowOf(a).receiveResult(add(), RESULT_OK, new Intent().putStringArrayListExtra("select_result", new ArrayList<>(paths)));
        assertEquals(4, grid.getChildCount());
        // Removing the first picture leaves two pictures and the add cell.
        grid.getChildAt(0).findViewById(R.id.image_indicator).performClick();
        assertEquals(3, grid.getChildCount());

        a.findViewById(R.id.btn_submit).performClick();
        waitFor(a::isFinishing);
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        JsonArray all = JsonParser.parseString(read("hazards.json")).getAsJsonArray();
        assertEquals(1, all.size());
        JsonObject r = all.get(0).getAsJsonObject();
        String[][] want = {{"address", "上海市人民大道31.23,121.47"}, {"name", "张三"}, {"contact", "13800000000"},
                {"title", "井盖破损"}, {"detail", "路口井盖缺失"}, {"latitude", "31.23"}, {"longitude", "121.47"}};
        for (String[] w : want) assertEquals(w[1], r.get(w[0]).getAsString());
        JsonArray files = r.getAsJsonArray("files");
        // Only pictures 2 and 3 are uploaded, in order, and filePaths holds the first stored name.
        assertEquals(2, files.size());
        assertEquals(files.get(0), r.get("filePaths"));
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(Files.readAllBytes(new File(paths.get(i + 1)).toPath()),
                    Files.readAllBytes(new File(data, files.get(i).getAsString()).toPath()));
        }
    }

    @Test
    public void emptyFieldOrServerErrorSendsNothing() throws Exception {
        int[] ids = {R.id.address, R.id.name, R.id.contact, R.id.title, R.id.detail};
        int[] tips = {R.string.msg_dialog_blank_address, R.string.msg_dialog_blank_informants,
                R.string.msg_dialog_blank_tel, R.string.msg_dialog_blank_title, R.string.msg_dialog_blank_detail};
        for (int i = 0; i < ids.length; i++) {
            // Each round blanks one field and fills the rest with "x", so the tip must name that
            // field.
            for (int id : ids) type(id, id == ids[i] ? "" : "x");
            a.findViewById(R.id.btn_submit).performClick();
            assertEquals(a.getString(tips[i]), dialogMessage());
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals(a.getString(R.string.msg_dialog_title_tips), ((TextView) d.findViewById(R.id.alertTitle)).getText().toString());
            d.dismiss();
        }
        idle(300);
        // None of the invalid submissions reached the server.
        assertFalse(new File(data, "hazards.json").exists());
        // a failing server: its error shows, the screen stays
        write("hazards.json", "{");
        // The last round left detail blank, so filling it makes every field valid.
        type(R.id.detail, "x");
        a.findViewById(R.id.btn_submit).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Submission shows a progress dialog first; the error dialog is expected only after it
        // closes.
        waitFor(() -> !progress.isShowing());
        assertEquals("服务器错误(500)", dialogMessage());
        assertFalse(a.isFinishing());
    }

    @Test
    public void pickerShowsSharedPicturesNewestFirstAndKeepsToTheMaximum() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File pics = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        List<String> newest = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Ten PNGs alternating between DCIM/Camera and Pictures. Indexes 0, 3, 6 and 9 get an
            // upper-case ".JPG" name.
            File f = png(new File(i % 2 == 0 ? new File(dcim, "Camera") : pics, i + (i % 3 == 0 ? ".JPG" : ".png")), 1);
            // One minute apart, so newest lists index 9 first and index 0 last.
            f.setLastModified(1_600_000_000_000L + i * 60_000);
            newest.add(0, f.getPath());
        }
        // PNG bytes under a .txt name are expected to be left out, so the list holds the ten
        // pictures plus the camera cell: 11 items.
        png(new File(pics, "notes.txt"), 1);
        // one picture already chosen in the report
        shadowOf(a).receiveResult(add(), RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(newest.subList(9, 10))));
        Intent intent = add();
        MultiImageSelectorActivity p = Robolectric.buildActivity(MultiImageSelectorActivity.class, intent).setup().get();
        GridView g = p.findViewById(R.id.grid);
        ListAdapter items = g.getAdapter();
        assertEquals(11, items.getCount());
        assertNull(items.getItem(0)); // camera cell
        for (int i = 0; i < 10; i++) assertEquals(newest.get(i), items.getItem(i + 1));
        // With the preselected picture, positions 1 to 8 reach the maximum of 9. The click on
        // position 9 is refused with the first toast, and the camera cell gives the second.
        for (int i = 1; i <= 9; i++) g.performItemClick(null, i, i);
        g.performItemClick(null, 0, 0); // camera cell at the maximum
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(p.getString(R.string.msg_select_limit, 9), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(p).getNextStartedActivityForResult());
        // Unchoosing position 1 (the newest picture) leaves 8 of 9.
        g.performItemClick(null, 1, 1); // unchoose
        Button commit = p.findViewById(R.id.commit);
        assertEquals(p.getString(R.string.label_done) + "(8/9)", commit.getText().toString());
        commit.performClick();
        assertTrue(p.isFinishing());
        // The result keeps the preselected picture first, then positions 2 to 8, which are newest
        // 1 to 7.
        List<String> want = new ArrayList<>(newest.subList(9, 10));
        want.addAll(newest.subList(1, 8));
        Intent result = shadowOf(p).getResultIntent();
        assertEquals(want, result.getStringArrayListExtra("select_result"));
        shadowOf(a).receiveResult(intent, shadowOf(p).getResultCode(), result);
        // The result replaces the earlier selection: 8 pictures plus the add cell give 9 children.
        assertEquals(9, grid.getChildCount());
    }
}
