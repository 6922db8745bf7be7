/*
 * Holds one reply record as twelve public String fields and makes it Parcelable so it can be
 * carried in an Intent or Bundle. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, and CREATOR rebuilds instances through that constructor.
 */
package com.selvero.hazard.report.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ReplayModel implements Parcelable {

    public String id;
    public String hazardId;
    public String orgId;
    public String orgName;
    public String createOn;
    public String createBy;
    public String createName;
    public String replyId;
    public String measure;
    public String replyBy;
    public String replyName;
    public String replyOn;

    public ReplayModel() {
    }

    /**
     * The read order here must match writeToParcel one for one; adding or moving a field on only
     * one side shifts every later value into the wrong field.
     */
    protected ReplayModel(Parcel in) {
        id = in.readString();
        hazardId = in.readString();
        orgId = in.readString();
        orgName = in.readString();
        createOn = in.readString();
        createBy = in.readString();
        createName = in.readString();
        replyId = in.readString();
        measure = in.readString();
        replyBy = in.readString();
        replyName = in.readString();
        replyOn = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(hazardId);
        dest.writeString(orgId);
        dest.writeString(orgName);
        dest.writeString(createOn);
        dest.writeString(createBy);
        dest.writeString(createName);
        dest.writeString(replyId);
        dest.writeString(measure);
        dest.writeString(replyBy);
        dest.writeString(replyName);
        dest.writeString(replyOn);
    }

    /**
     * Parcelable requires this static field, which is used to rebuild instances and arrays of them
     * from a Parcel.
     */
    public static final Creator<ReplayModel> CREATOR = new Creator<ReplayModel>() {
        @Override
        public ReplayModel createFromParcel(Parcel in) {
            return new ReplayModel(in);
        }

        @Override
        public ReplayModel[] newArray(int size) {
            return new ReplayModel[size];
        }
    };
}
