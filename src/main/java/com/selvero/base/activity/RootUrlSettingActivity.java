/*
 * Screen for editing the server root URL stored in the "config" preferences under
 * HttpUtils.URL_ROOT, plus an availability flag under URL_ROOT_AVAILABLE. initializeView loads
 * both values. The checkbox writes its flag as soon as it changes, while the URL is written only
 * by the save button. The test button sends a GET to the typed URL through HttpUtils and shows the
 * outcome in the content field without saving anything.
 */
package com.selvero.base.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.selvero.base.Config;
import com.selvero.base.R;
import com.selvero.base.http.HttpUtils;
import com.selvero.base.http.StringCallback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

public class RootUrlSettingActivity extends BaseActivity implements View.OnClickListener {

    EditText urlEt;
    Button testBtn, saveBtn;
    CheckBox availableCb;
    EditText urlContentTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root_url_setting);

        initializeView();
    }

    public void initializeView() {
        urlEt = (EditText) findViewById(R.id.root_url_et);
        testBtn = (Button) findViewById(R.id.root_url_test_btn);
        saveBtn = (Button) findViewById(R.id.root_url_save_btn);
        availableCb = (CheckBox) findViewById(R.id.root_url_available_cb);
        urlContentTv = (EditText) findViewById(R.id.root_url_netcontent);

        testBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);

        // This is the file that Config.AppConfigXMLName names; it is final so the checkbox
        // listener can use it.
        final SharedPreferences sp = getSharedPreferences(Config.AppConfigXMLName, MODE_PRIVATE);
        String rootUrl = sp.getString(HttpUtils.URL_ROOT, null);
        if (rootUrl != null) {
            urlEt.setText(rootUrl);
            // Puts the cursor after the loaded text.
            urlEt.setSelection(rootUrl.length());
        }
        // A missing flag reads as false, so the box starts unchecked on first run.
        boolean rootUrlAvailable = sp.getBoolean(HttpUtils.URL_ROOT_AVAILABLE, false);
        availableCb.setChecked(rootUrlAvailable);
        // The listener is attached after setChecked, so loading the stored value does not write it
        // back.
        availableCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously on the UI thread.
                sp.edit().putBoolean(HttpUtils.URL_ROOT_AVAILABLE, isChecked).commit();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.root_url_save_btn) {
            saveUrlToSp();
        } else if (v.getId() == R.id.root_url_test_btn) {
            testUrlConnected();
        }
    }

    private void testUrlConnected() {
        // Clears any earlier error before validating again.
        urlEt.setError(null);
        if (TextUtils.isEmpty(urlEt.getText())) {
            urlEt.setError(getResources().getString(R.string.msg_not_empty));
            urlEt.requestFocus();
        } else {
            String url = urlEt.getText().toString();
            // HttpUrl.parse returns null for text that is not an http or https URL, e.g.
            // "example.com" without a scheme, so in that case no request is sent.
            HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl == null) {
                urlContentTv.setText(getString(R.string.msg_invalid_url));
            } else {
                // The button stays disabled until the callback's onFinish re-enables it, which
                // keeps repeated taps from starting another test.
                testBtn.setEnabled(false);
                HttpUtils.getInstance().get(url, new StringCallback() {
                    @Override
                    public void onError(Request request, String error) {
                        // The failure text puts the label, the request and the error string on
                        // separate lines.
                        String msg = getResources().getString(R.string.msg_failure) + "\n" + request.toString() + "\n" + error;
                        urlContentTv.setText(msg);
                    }

                    @Override
                    public void onResult(Response response, String responseText) {
                        String msg = getResources().getString(R.string.msg_success) + "\n" + responseText;
                        urlContentTv.setText(msg);
                    }

                    @Override
                    public void onFinish() {
                        testBtn.setEnabled(true);
                    }
                });
            }
        }
    }

    private void saveUrlToSp() {
        urlEt.setError(null);
        // Saving checks only for non-empty text; unlike the test it does not parse the URL.
        if (!TextUtils.isEmpty(urlEt.getText())) {
            String url = urlEt.getText().toString();
            SharedPreferences sp = getSharedPreferences(Config.AppConfigXMLName, MODE_PRIVATE);
            sp.edit().putString(HttpUtils.URL_ROOT, url).commit();
            Toast.makeText(this, getResources().getString(R.string.msg_success), Toast.LENGTH_SHORT).show();
        } else {
            urlEt.setError(getResources().getString(R.string.msg_not_empty));
            urlEt.requestFocus();
        }
    }
}
