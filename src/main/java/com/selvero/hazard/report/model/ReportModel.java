package com.selvero.hazard.report.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable hazard report, filled by Gson from the server's rows. Every field is a String and any
 * of them may be null.
 */
public class ReportModel implements Parcelable {

    public String id;
    public String title;
    public String handled;
    public String name;
    public String createOn;
    public String address;
    public String detail;
    public String commentNum;
    public String filePaths;

    public ReportModel() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected ReportModel(Parcel in) {
        id = in.readString();
        title = in.readString();
        handled = in.readString();
        name = in.readString();
        createOn = in.readString();
        address = in.readString();
        detail = in.readString();
        commentNum = in.readString();
        filePaths = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(handled);
        dest.writeString(name);
        dest.writeString(createOn);
        dest.writeString(address);
        dest.writeString(detail);
        dest.writeString(commentNum);
        dest.writeString(filePaths);
    }

    public static final Creator<ReportModel> CREATOR = new Creator<ReportModel>() {
        @Override
        public ReportModel createFromParcel(Parcel in) {
            return new ReportModel(in);
        }

        @Override
        public ReportModel[] newArray(int size) {
            return new ReportModel[size];
        }
    };
}
