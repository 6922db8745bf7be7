/*
 * Shows a grid of local image files, optionally led by a camera cell, and lets the user toggle a
 * bounded set of selected paths. onCreate reads the limit and any preselected paths from the
 * Intent, builds the item list from a recursive scan sorted newest first, and binds the grid. Taps
 * change the shared selected list. ImageAdapter reads that list for the checkmarks and
 * updateCommit reads it for the button count. Either the Done button or a successful camera
 * capture returns the list through finishWithResult.
 */
package com.selvero.hazard.report.image;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.selvero.base.activity.BaseActivity;
import com.selvero.base.http.HttpUtils;
import com.selvero.hazard.report.R;
import com.selvero.hazard.report.adapter.BaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks pictures from the shared DCIM and Pictures folders, newest first, or takes one with the
 * camera. Extras: show_camera, max_select_count and default_list; the chosen paths come back in
 * select_result.
 */
public class MultiImageSelectorActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
    public static final String EXTRA_RESULT = "select_result";

    /**
     * This request code links onActivityResult back to the capture started in openCamera.
     */
    private static final int REQUEST_CAMERA = 100;

    /**
     * Holds the selected paths in tap order. A tap on the camera cell never adds to it, because
     * that tap opens the camera or shows the limit toast instead.
     */
    ArrayList<String> selected;
    int maxCount;
    /**
     * The file reserved for the pending capture. openCamera sets it and onActivityResult reads it,
     * either to add it to the selection or to delete it.
     */
    File cameraFile;
    Button commitBtn;
    ImageAdapter adapter = new ImageAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_image_selector);

        Intent intent = getIntent();
        // Defaults to nine when the caller passes no limit.
        maxCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 9);
        ArrayList<String> chosen = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
        // A new list is built so that edits here leave the caller's list unchanged. A missing
        // extra starts with an empty selection.
        selected = chosen == null ? new ArrayList<String>() : new ArrayList<String>(chosen);

        // A null item stands for the camera cell.
        List<String> items = new ArrayList<String>();
        if (intent.getBooleanExtra(EXTRA_SHOW_CAMERA, false)) {
            items.add(null);
        }
        items.addAll(listImages());
        adapter.setData(items);

        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        commitBtn = (Button) findViewById(R.id.commit);
        commitBtn.setOnClickListener(this);
        updateCommit();
    }

    /**
     * Scans DCIM, then Pictures, and sorts everything by lastModified, descending. The comparator
     * compares b against a, so times 200 and 100 come out as 200 then 100.
     */
    private List<String> listImages() {
        List<File> files = new ArrayList<File>();
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), files);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        List<String> paths = new ArrayList<String>();
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    /**
     * Walks subfolders depth first. listFiles returns null for a missing or unreadable folder,
     * which quietly ends that branch. Only names whose lower-case form ends in one of the listed
     * image extensions are kept.
     */
    private void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else if (child.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
                files.add(child);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The order of checks matters. A tap on a selected path always removes it, even at the
        // limit. At the limit, any other tap, the camera cell included, only shows the toast.
        // Below the limit, the camera cell opens the camera and an image is added.
        String path = adapter.getItem(position);
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() >= maxCount) {
            Toast.makeText(this, getString(R.string.msg_select_limit, maxCount), Toast.LENGTH_SHORT).show();
        } else if (path == null) {
            openCamera();
        } else {
            selected.add(path);
        }
        // Redraws every cell so the checkmarks match the new selection, then refreshes the count
        // on the button.
        adapter.notifyDataSetChanged();
        updateCommit();
    }

    private void openCamera() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Creates DCIM if it does not exist, so the camera has a folder to write into. The
        // millisecond stamp gives each capture its own file name.
        dir.mkdirs();
        cameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful capture adds the new file and returns at once, without waiting for the Done
        // button. A cancelled or failed capture deletes the reserved file instead.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            selected.add(cameraFile.getAbsolutePath());
            finishWithResult();
        } else if (requestCode == REQUEST_CAMERA) {
            cameraFile.delete();
        }
    }

    @Override
    public void onClick(View v) {
        finishWithResult();
    }

    /**
     * Both the Done button and a successful capture end here, handing back the current selection
     * with RESULT_OK.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_RESULT, selected);
        setResult(RESULT_OK, data);
        finish();
    }

    private void updateCommit() {
        // Shows the count against the limit, e.g. the done label followed by (2/9) with two
        // pictures picked and the default limit.
        commitBtn.setText(getString(R.string.label_done) + "(" + selected.size() + "/" + maxCount + ")");
    }

    /**
     * It is an inner class, not a static one, so it can read the activity's selected list when
     * drawing checkmarks.
     */
    class ImageAdapter extends BaseAdapter<String> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the grid offers one. Both branches below reset the scale
            // type, the picture and the checkmark, so nothing from the cell's previous item stays
            // visible.
            if (convertView == null) {
                convertView = View.inflate(MultiImageSelectorActivity.this, R.layout.list_item_multi_image, null);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            ImageView checkmark = (ImageView) convertView.findViewById(R.id.checkmark);
            String path = getItem(position);
            if (path == null) {
                image.setScaleType(ImageView.ScaleType.CENTER);
                image.setImageResource(android.R.drawable.ic_menu_camera);
                checkmark.setVisibility(View.GONE);
            } else {
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Loads the local file scaled to fit the cell. The default picture shows while it
                // loads and again if loading fails.
                HttpUtils.getInstance().loadLocal(path)
                        .placeholder(R.drawable.ic_image_default)
                        .error(R.drawable.ic_image_default)
                        .fit().centerCrop()
                        .into(image);
                checkmark.setVisibility(View.VISIBLE);
                checkmark.setImageResource(selected.contains(path)
                        ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
            }
            return convertView;
        }
    }
}
