/*
 * Checks BrowseActivity, the detail screen for one report: its text fields, the picture pager and
 * indicator, comments and reply cards loaded from the server, and sending a comment. Each test
 * writes server fixtures, opens the screen with a ReportModel built from the same JSON row, then
 * waits for the asynchronous loads to fill the views.
 */
package com.selvero.hazard.report.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selvero.hazard.report.R;
import com.selvero.hazard.report.TestSupport;
import com.selvero.hazard.report.model.ReportModel;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseActivityTest extends TestSupport {

    /** Opens the report (one JSON row) as MainActivity does. */
    private BrowseActivity open(String row) {
        // Quotes are swapped as in write, so a row can serve as both fixture and extra. The extra
        // key is the one MainActivityTest reads back from the intent.
        ReportModel m = new Gson().fromJson(row.replace('\'', '"'), ReportModel.class);
        return Robolectric.buildActivity(BrowseActivity.class, new Intent(app, BrowseActivity.class).putExtra("intent_report_model", m)).setup().get();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The comment texts once the comments have loaded. */
    private static String comments(BrowseActivity a) {
        ViewGroup c = a.findViewById(R.id.comment_container);
        // A report with no comments still gets one placeholder child (msg_no_comment), so this
        // wait also ends in that case.
        waitFor(() -> c.getChildCount() > 0);
        String s = "";
        for (int i = 0; i < c.getChildCount(); i++) {
            View v = c.getChildAt(i);
            // A child is either a plain TextView (the placeholder) or a row holding R.id.comment.
            // Each text is followed by "|", so one comment "注意" gives "注意|".
            s += text(v instanceof TextView ? v : v.findViewById(R.id.comment)) + "|";
        }
        return s;
    }

    @Test
    public void showsFieldsPicturesAndComments() throws Exception {
        // Two 4x4 PNGs in the data folder, matching the two names in the report's files list.
        for (String f : new String[]{"a", "b"})
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(data, f + ".png"));
        String r = "{'id':'1','title':'井盖破损','handled':'YES','name':'张三','createOn':'2026-12-01 08:30:00','address':'人民路','detail':'缺盖','files':['a.png','b.png']}";
        write("hazards.json", "[" + r + "]");
        // The second comment belongs to hazard 9, so only "注意|" is expected for hazard 1.
        write("comments.json", "[{'id':'1','hazardId':'1','comment':'注意','createOn':'2026-12-02 09:00:00'},{'id':'2','hazardId':'9','comment':'x','createOn':'2026-12-02 09:00:00'}]");
        BrowseActivity a = open(r);
        assertEquals("井盖破损", text(a.findViewById(R.id.title)));
        assertEquals(a.getString(R.string.msg_handle_yes), text(a.findViewById(R.id.handled)));
        // Name and time are separated by a tab, and the seconds are dropped: "2026-12-01 08:30:00"
        // shows as "2026-12-01 08:30".
        assertTrue(text(a.findViewById(R.id.name)).endsWith("张三\t2026-12-01 08:30"));
        assertTrue(text(a.findViewById(R.id.address)).endsWith("人民路"));
        assertEquals("缺盖", text(a.findViewById(R.id.detail)));
        ViewPager pager = a.findViewById(R.id.pager);
        // Waits until the first page's image has a drawable, which means the picture load has
        // finished.
        waitFor(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.hazardfile_container).getVisibility());
        Canvas c = new Canvas(Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888));
        a.findViewById(R.id.indicator).draw(c);
        // The indicator is expected to draw one circle per picture, so two files give two circles.
        assertEquals(2, shadowOf(c).getCirclePaintHistoryCount());
        assertEquals("注意|", comments(a));
    }

    @Test
    public void replyCardsFollowCountAndHandled() throws Exception {
        // Hazards 1 to 4 get 1, 2, 2 and 3 replies, orgs O1..On with measures m1..mn. Only hazard
        // 2 is handled.
        String[] rows = {"{'id':'1'}", "{'id':'2','handled':'YES'}", "{'id':'3'}", "{'id':'4'}"};
        write("hazards.json", "[" + String.join(",", rows) + "]");
        String rp = "";
        int[] n = {1, 2, 2, 3};
        for (int i = 0; i < 4; i++)
            for (int j = 1; j <= n[i]; j++) rp += ",{'hazardId':'" + (i + 1) + "','orgName':'O" + j + "','measure':'m" + j + "'}";
        write("replays.json", "[" + rp.substring(1) + "]");
        // Expected cards per hazard, written as org:detail. For example, hazard 3 with two
        // unhandled replies shows "O1:转交O2\nm1" and then "O2:m2". Hazard 2, which is handled,
        // shows its single reply prefixed "已消除 \n".
        String[] want = {"O1:m1|", "O1:已消除 \nm1|", "O1:转交O2\nm1|O2:m2|", "O1:转交O2\nm1|O2:已消除 \nm2|"};
        for (int i = 0; i < 4; i++) {
            ViewGroup c = open(rows[i]).findViewById(R.id.replay_container);
            waitFor(() -> c.getChildCount() > 0);
            String s = "";
            for (int j = 0; j < c.getChildCount(); j++) {
                String org = text(c.getChildAt(j).findViewById(R.id.replay_org));
                // Only the last two characters of the org text (the org name, such as "O1") are
                // compared, so any label in front of it is ignored.
                s += org.substring(org.length() - 2) + ":" + text(c.getChildAt(j).findViewById(R.id.replay_detail)) + "|";
            }
            assertEquals(want[i], s);
        }
    }

    @Test
    public void bareReportShowsEmptyItemsAndTakesComment() throws Exception {
        // No comments.json exists and there are no files, although commentNum is 2.
        String r = "{'id':'1','handled':'NO','commentNum':'2'}";
        write("hazards.json", "[" + r + "]");
        BrowseActivity a = open(r);
        assertEquals(a.getString(R.string.msg_handle_no), text(a.findViewById(R.id.handled)));
        assertEquals(a.getString(R.string.msg_no_comment) + "|", comments(a));
        View send = a.findViewById(R.id.btn_send_comment);
        send.performClick();
        assertEquals(a.getString(R.string.msg_comment_can_not_be_blank), dialogMessage());
        // Gives a blank send time to reach the server; comments.json must still be absent
        // afterwards.
        idle(300);
        assertFalse(new File(data, "comments.json").exists());
        ((TextView) a.findViewById(R.id.comment_detail)).setText("已报修");
        send.performClick();
        // After a successful send the list is expected to reload and show the new comment in place
        // of the placeholder.
        waitFor(() -> comments(a).equals("已报修|"));
        assertEquals(a.getString(R.string.msg_comment_send_success), dialogMessage());
        // Matches the server's stored JSON formatting, including the space after the colon.
        assertTrue(read("comments.json").contains("\"comment\": \"已报修\""));
        // With no files the picture area is hidden and the pager never gets an adapter.
        assertEquals(View.GONE, a.findViewById(R.id.hazardfile_container).getVisibility());
        assertNull(((ViewPager) a.findViewById(R.id.pager)).getAdapter());
    }
}
