package com.selvero.hazard.report.view;

import com.selvero.hazard.report.model.ReportModel;

import java.util.ArrayList;

/**
 * Results of a HazardPresenter page load; a failed load, parse failures included, calls only the
 * error method.
 */
public interface HazardView {

    void loadNextPageHazardError(String errorMsg);

    void loadNextPageHazardSuccess(ArrayList<ReportModel> reportModels, boolean reload, boolean hasNextPage);
}
