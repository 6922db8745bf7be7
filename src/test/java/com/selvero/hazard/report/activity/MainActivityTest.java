package com.selvero.hazard.report.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.selvero.hazard.report.R;
import com.selvero.hazard.report.TestSupport;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    @Test
    public void startLoadsFirstPage() throws Exception {
        write("hazards.json", "[{'id':'1','title':'井盖破损','detail':'ＡＢＣ１２３','createOn':'2026-12-01 08:30:00','handled':'YES','commentNum':'2'},{'id':'2','title':'','detail':'d'}]");
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.load_more_small_image_list_view)).getRefreshableView();
        waitFor(() -> list.getAdapter().getCount() > 2);
        System.out.println("count " + list.getAdapter().getCount());
    }
}
