/*
 * Identifies one message and records whether it was delivered. It can travel as a Serializable or
 * as a Parcelable, and CREATOR rebuilds it from a parcel.
 */
package com.valravik.android.inapp.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Identifies one message: message and campaign ids, its title and whether it was shown.
 */
public class Metadata implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    public boolean delivered;
    public String title;
    public String mid;
    public String cid;

    public Metadata() {
    }

    /**
     * Reads in the order writeToParcel writes: the delivered flag as one byte (any non-zero value
     * is true), then title, mid and cid. Changing one order without the other mixes up the fields.
     */
    protected Metadata(Parcel in) {
        delivered = in.readByte() != 0;
        title = in.readString();
        mid = in.readString();
        cid = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (delivered ? 1 : 0));
        dest.writeString(title);
        dest.writeString(mid);
        dest.writeString(cid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Metadata> CREATOR = new Creator<Metadata>() {
        @Override
        public Metadata createFromParcel(Parcel in) {
            return new Metadata(in);
        }

        @Override
        public Metadata[] newArray(int size) {
            return new Metadata[size];
        }
    };
}
