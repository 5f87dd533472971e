package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for Google Mobile Vision's Barcode: one code found, with its format and value. */
public class Barcode implements Parcelable {
    public int format;
    public String rawValue;
    public String displayValue;

    public Barcode(int format, String rawValue) {
        this.format = format;
        this.rawValue = rawValue;
        // displayValue always equals rawValue here, and only format and rawValue are parcelled;
        // Mobile Vision's Barcode holds more fields.
        this.displayValue = rawValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(format);
        out.writeString(rawValue);
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel in) {
            return new Barcode(in.readInt(), in.readString());
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
