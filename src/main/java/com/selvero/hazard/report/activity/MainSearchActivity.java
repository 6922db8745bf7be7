/*
 * Edits a search keyword and returns it to the caller. The input and button sit in a header view
 * above a history list, whose adapter is filled from searchHistorys once at creation. A non-empty
 * keyword is sent back with RESULT_OK. Back closes the screen without setting a result, so the
 * caller sees a cancel.
 */
package com.selvero.hazard.report.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.selvero.base.activity.BaseActivity;
import com.selvero.hazard.report.R;

import java.util.ArrayList;

public class MainSearchActivity extends BaseActivity implements View.OnClickListener{

    EditText searchEt;
    ImageView btnBack;
    ImageView searchBtn;
    View searchHeader;
    ListView searchHistoryLv;

    /**
     * Extra key used both for the keyword passed in and for the one returned.
     */
    public static final String INTENT_KEYWORD = "keyword";

    ArrayList<String> searchHistorys= new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_search);

        btnBack=(ImageView)findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        searchHistoryLv=(ListView) findViewById(R.id.search_history);

        searchHeader=View.inflate(this,R.layout.activity_main_search_header,null);
        // The header is added before setAdapter, an order older ListView versions require.
        searchHistoryLv.addHeaderView(searchHeader);
        searchEt=(EditText) searchHeader.findViewById(R.id.search_keyword);
        // A missing extra leaves the field empty.
        String keyWord=getIntent().getStringExtra(INTENT_KEYWORD);
        searchEt.setText(keyWord);
        searchBtn=(ImageView) searchHeader.findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(this);

        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1);
        adapter.addAll(searchHistorys);
        searchHistoryLv.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==searchBtn.getId()){
            // An empty field does nothing and the screen stays open.
            if (!TextUtils.isEmpty(searchEt.getText())){
                Intent intent=new Intent();
                intent.putExtra(INTENT_KEYWORD,searchEt.getText().toString());
                setResult(RESULT_OK,intent);
                finish();
            }
        }
        // Finishing without setResult leaves RESULT_CANCELED, which MainActivity ignores.
        if (v.getId()==btnBack.getId()){
            finish();
        }
    }
}
