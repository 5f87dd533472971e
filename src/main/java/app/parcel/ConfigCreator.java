/*
 * Rebuilds a zzc from a SafeParcel. The object header gives the end position, and each field
 * header is then read and dispatched by field id until that position. The three collected values
 * go to the zzc constructor.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.clearcut.zzc;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConfigCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        boolean flag = false;
        long first = 0;
        long second = 0;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            final int fieldId = SafeParcelReader.getFieldId(header);
            // Field 1 is the boolean, field 2 fills second and field 3 fills first, so field 3
            // becomes the constructor's second argument. Unknown ids are skipped, and absent
            // fields stay false or 0.
            switch (fieldId) {
                case 1: {
                    flag = SafeParcelReader.readBoolean(parcel, header);
                    break;
                }
                case 2: {
                    second = SafeParcelReader.readLong(parcel, header);
                    break;
                }
                case 3: {
                    first = SafeParcelReader.readLong(parcel, header);
                    break;
                }
                default: {
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                }
            }
        }
        // Checks that reading stopped exactly at the end position the object header gave.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzc(flag, first, second);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzc[size];
    }
}
