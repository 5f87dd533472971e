package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.clearcut.zzc;

import app.reader.ParcelReader;

public final class ConfigCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        boolean flag = false;
        long first = 0;
        long second = 0;

        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            final int fieldId = ParcelReader.getFieldId(header);
            switch (fieldId) {
                case 1: {
                    flag = ParcelReader.readBoolean(parcel, header);
                    break;
                }
                case 2: {
                    second = ParcelReader.readLong(parcel, header);
                    break;
                }
                case 3: {
                    first = ParcelReader.readLong(parcel, header);
                    break;
                }
                default: {
                    ParcelReader.skipField(parcel, header);
                    break;
                }
            }
        }
        ParcelReader.finishHeader(parcel, end);
        return new zzc(flag, first, second);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzc[size];
    }
}
