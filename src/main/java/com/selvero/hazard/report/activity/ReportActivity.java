/*
 * Collects a hazard report: address, reporter, contact, title, detail text, optional coordinates
 * and selected image paths. The images appear in a four-column grid rebuilt from mSelectPath, with
 * a trailing cell that opens the multi-image selector. Location lookup fills the address field and
 * coordinates. Submitting checks the fields in order, posts them as a multipart request to
 * "hazard", and on success returns RESULT_OK, so the list screen reloads.
 */
package com.selvero.hazard.report.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvero.base.activity.BaseActivity;
import com.selvero.base.http.HttpUtils;
import com.selvero.base.http.Multipart;
import com.selvero.base.http.StringCallback;
import com.selvero.base.utils.DialogUtils;
import com.selvero.base.utils.ScreenUtils;
import com.selvero.hazard.report.R;
import com.selvero.hazard.report.image.MultiImageSelectorActivity;
import com.selvero.hazard.report.util.BDLocationSupport;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportActivity extends BaseActivity implements View.OnClickListener{

    GridLayout gridLayout;

    /**
     * Request code matched in onActivityResult for the image selector.
     */
    private static final int REQUEST_IMAGE = 1;

    /**
     * Only source for the image grid. The selector result replaces it, and the remove indicators
     * shrink it; each change is followed by resortgrid.
     */
    ArrayList<String> mSelectPath=new ArrayList<>();

    EditText addressEt;
    EditText nameEt;
    EditText contactEt;
    EditText titleEt;
    EditText detailEt;

    ImageView btnBack;
    ImageView btnLocation;

    TextView btnSubmit;

    TextView detailCountTv;

    /**
     * 0.0 means no location has been received; submit then sends empty strings for both
     * coordinates.
     */
    double latitude= 0.0;
    double longitude= 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        gridLayout=(GridLayout) findViewById(R.id.gridlayout);

        btnBack=(ImageView)findViewById(R.id. btn_back);
        btnBack.setOnClickListener(this);
        btnSubmit=(TextView) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);

        btnLocation=(ImageView) findViewById(R.id.btn_location);
        btnLocation.setOnClickListener(this);

        detailCountTv=(TextView) findViewById(R.id.detail_count);


        addressEt = (EditText) findViewById(R.id.address);
        nameEt = (EditText) findViewById(R.id.name);
        contactEt = (EditText) findViewById(R.id.contact);
        titleEt = (EditText) findViewById(R.id.title);
        detailEt = (EditText) findViewById(R.id.detail);
        // Shows the characters left out of 600, for example 150 typed gives 450. It is set once
        // here and updated on every text change.
        detailCountTv.setText(String.format(getString(R.string.label_detail_count), 600 - detailEt.getText().length()));
        detailEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                detailCountTv.setText(String.format(getString(R.string.label_detail_count), 600 - detailEt.getText().length()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the grid on each resume so it always matches mSelectPath.
        resortgrid();
    }

    public View addImageHolder(int x, int y,final String path){
        View imageDisplay = LayoutInflater.from(this).inflate(
                R.layout.list_item_image_display, null);
        // The first spec is the row and the second the column, so x is the row and y the column as
        // computed in resortgrid.
        GridLayout.LayoutParams params=new GridLayout.LayoutParams(GridLayout.spec(x),GridLayout.spec(y));
        // Square cells, a quarter of the screen width minus 24dp. For example, a 1080px screen at
        // 3x density gives (1080 - 72) / 4 = 252px.
        params.width=(ScreenUtils.getScreenWidth(this)-ScreenUtils.dip2px(this,24))/4;
        params.height=params.width;
        imageDisplay.setLayoutParams(params);
        gridLayout.addView(imageDisplay,params);

        ImageView imgDisplay=(ImageView) imageDisplay.findViewById(R.id.image_view);

        HttpUtils.getInstance().loadLocal(path)
                .placeholder(R.drawable.ic_image_default)
                .error(R.drawable.ic_image_default)
                .fit().centerCrop()
                .into(imgDisplay);

        ImageView imgIndicator=(ImageView) imageDisplay.findViewById(R.id.image_indicator);
        // The path is stored on the indicator itself. A click removes that path from the list, the
        // first match if it appears twice, and rebuilds the grid.
        imgIndicator.setTag(path);
        imgIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String needRemovePath=(String)v.getTag();
                mSelectPath.remove(needRemovePath);
                resortgrid();
            }
        });

        return imageDisplay;
    }

    public View addImageHandler(int x, int y){
        View imageDisplay = LayoutInflater.from(this).inflate(
                R.layout.list_item_image_selector, null);
        GridLayout.LayoutParams params=new GridLayout.LayoutParams(GridLayout.spec(x),GridLayout.spec(y));
        params.width=(ScreenUtils.getScreenWidth(this)-ScreenUtils.dip2px(this,24))/4;
        params.height=params.width;
        imageDisplay.setLayoutParams(params);
        gridLayout.addView(imageDisplay,params);
        imageDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImageChoose();
            }
        });
        return imageDisplay;
    }
    /**
     * Clears the grid and lays out one cell per path plus a final add cell, filling rows of four.
     * With 5 paths, i runs 0 to 5 and the add cell lands at row 1, column 1. A null list leaves
     * the grid empty with no add cell.
     */
    public void resortgrid(){
        gridLayout.removeAllViews();
        if (mSelectPath!=null){
            for(int i=0;i<mSelectPath.size()+1;i++){
                int x=i/4;
                int y=i%4;
                if (i==mSelectPath.size()){
                    addImageHandler(x,y);
                }else {
                    addImageHolder(x,y,mSelectPath.get(i));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Separate checks rather than else-if; only one id matches, so only one action runs.
        if (v.getId()==btnBack.getId()){
            finish();
        }
        if (v.getId()==btnSubmit.getId()){
            submit();
        }
        if (v.getId()==btnLocation.getId()){
            // Coordinates come back through onRecive, which overwrites the address text, moves the
            // cursor to its end, and stores latitude and longitude for submit.
            BDLocationSupport bdLocationSupport = new BDLocationSupport(this) {
                @Override
                public void onRecive(String address, double latitude, double longitude) {
                    addressEt.setText(address);
                    addressEt.setSelection(addressEt.length());
                    ReportActivity.this.latitude=latitude;
                    ReportActivity.this.longitude=longitude;
                }
            };
            bdLocationSupport.start();
        }
    }
    /**
     * Checks address, name, contact, title and detail in that order. It stops at the first empty
     * field, so only one tip dialog is shown at a time.
     */
    public boolean validate(){
        if (TextUtils.isEmpty(addressEt.getText())){
            DialogUtils.showDialog(getSupportFragmentManager(),
                    getString(R.string.msg_dialog_title_tips),
                    getString(R.string.msg_dialog_blank_address));
            return false;
        }else if (TextUtils.isEmpty(nameEt.getText())){
            DialogUtils.showDialog(getSupportFragmentManager(), getString(R.string.msg_dialog_title_tips),
                    getString(R.string.msg_dialog_blank_informants));
            return false;
        }else if (TextUtils.isEmpty(contactEt.getText())) {
            DialogUtils.showDialog(getSupportFragmentManager(), getString(R.string.msg_dialog_title_tips),
                    getString(R.string.msg_dialog_blank_tel));
            return false;
        }else  if (TextUtils.isEmpty(titleEt.getText())){
            DialogUtils.showDialog(getSupportFragmentManager(), getString(R.string.msg_dialog_title_tips),
                    getString(R.string.msg_dialog_blank_title));
            return false;
        }else  if (TextUtils.isEmpty(detailEt.getText())){
            DialogUtils.showDialog(getSupportFragmentManager(), getString(R.string.msg_dialog_title_tips),
                    getString(R.string.msg_dialog_blank_detail));
            return false;
        }
        return true;
    }

    public void submit(){

        if (validate()){
            Map<String,String> params=new HashMap<String,String>();
            params.put("address",addressEt.getText().toString());
            params.put("name",nameEt.getText().toString());
            params.put("contact",contactEt.getText().toString());
            params.put("title",titleEt.getText().toString());
            params.put("detail",detailEt.getText().toString());
            // An unset coordinate is sent as an empty string instead of "0.0".
            params.put("latitude",latitude==0.0?"":(""+latitude));
            params.put("longitude", longitude == 0.0 ? "" : ("" + longitude));

            List<Multipart> multiparts=new ArrayList<>();

            for (int i=0;i<mSelectPath.size();i++){
                // Every selected path becomes its own part under the same "imageFiles" name.
                multiparts.add(new Multipart("imageFiles",mSelectPath.get(i)));
            }

            final ProgressDialog dialog= DialogUtils.showProgressDialog(this,false);

            HttpUtils.getInstance().postMultipart("hazard", params, multiparts, new StringCallback() {
                @Override
                public void onError(Request request, String msg) {
                    DialogUtils.showDialog(getSupportFragmentManager(),msg);
                }

                @Override
                public void onResult(Response response, String result) {

                    // RESULT_OK tells MainActivity to reload its first page.
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onFinish() {
                    // Dismisses the progress dialog on both success and error.
                    dialog.dismiss();
                }
            });
        }
    }

    public void startImageChoose(){
        Intent intent=new Intent(this,MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
        // Caps the selection at 9 images and passes the current paths as the default selection.
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 9);
        // 1 selects multiple images
        intent.putExtra("select_count_mode", 1);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, mSelectPath);

        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_IMAGE) {
            if (resultCode == RESULT_OK) {
                // The returned list replaces the selection as a whole, so images cleared in the
                // selector are dropped here too.
                mSelectPath = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
                resortgrid();
            }
        }
    }
}
