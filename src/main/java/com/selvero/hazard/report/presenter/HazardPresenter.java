/*
 * Loads the hazard report list page by page and passes the results to a HazardView.
 * loadNextPageHazard advances the page counter and sends a GET with the keyword, page and
 * pageSize. It then parses the JSON reply into ReportModel objects. The paging state lives in the
 * presenter's fields and is overwritten from each successful reply. Any network or parse failure
 * restores the page number held before the call, so a retry asks for the same page again.
 */
package com.selvero.hazard.report.presenter;

import com.selvero.base.http.HttpUtils;
import com.selvero.base.http.StringCallback;
import com.selvero.base.utils.LogUtils;
import com.selvero.hazard.report.model.ReportModel;
import com.selvero.hazard.report.view.HazardView;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HazardPresenter {

    Gson gson;
    HazardView hazardView;
    /**
     * Paging state shared between calls; page is 0 before the first request and holds the last
     * requested or returned page after it.
     */
    int pageSize = 10;
    int page = 0;
    int total = 0;

    public HazardPresenter(HazardView hazardView) {
        this.hazardView = hazardView;
        gson = new Gson();
    }

    public void loadNextPageHazard(String keyWord, final boolean reload) {

        // page is incremented before the request, so a reload asks for page 1. A failed request
        // puts it back.
        final int lastPage = page;
        if (reload)
            page = 0;

        page++;

        Map<String, String> params = new HashMap<String, String>();
        params.put("keyword", keyWord);
        params.put("page", "" + page);
        params.put("pageSize", "" + pageSize);

        // The current time in the query makes every URL distinct, so a cached reply is not reused.
        HttpUtils.getInstance().get("hazards?_=" + System.currentTimeMillis(), params, new StringCallback() {

            @Override
            public void onError(Request request, String error) {
                page = lastPage;
                hazardView.loadNextPageHazardError(error);
            }

            @Override
            public void onResult(Response response, String result) {
                ArrayList<ReportModel> reportModels = new ArrayList<ReportModel>();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The server's page and pageSize replace the local ones, so the next request
                    // and hasNextPage follow what was actually returned.
                    total = jsonObject.getInt("total");
                    page = jsonObject.getInt("page");
                    pageSize = jsonObject.getInt("pageSize");

                    JSONArray jsonArray = jsonObject.getJSONArray("rows");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each row is taken back out as a JSON string and mapped to a ReportModel
                        // by Gson.
                        ReportModel reportModel = gson.fromJson(jsonArray.getString(i), ReportModel.class);
                        reportModels.add(reportModel);
                    }

                } catch (Exception e) {
                    // Any exception, such as a missing field, rolls back the page and reports one
                    // error; no partial list is delivered.
                    page = lastPage;
                    hazardView.loadNextPageHazardError("数据解析错误");
                    LogUtils.e("JSON ERROR", e);
                    return;
                }
                hazardView.loadNextPageHazardSuccess(reportModels, reload, hasNextPage());
            }
        });
    }

    /**
     * Example: total 25, page 2, pageSize 10 gives 25 > 20, so another page exists; at page 3 it
     * gives 25 > 30, which is false.
     */
    private boolean hasNextPage() {
        return total > page * pageSize;
    }
}
