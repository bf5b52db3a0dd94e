// Replacement for the SDK's missing core library: ParcelableUtil, Parcelable to bytes and back.
package com.realsil.sdk.core.utility;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Flattens a Parcelable to bytes for storage, and turns such bytes back into a Parcel.
 */
public class ParcelableUtil {

    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /**
     * The returned Parcel is positioned at 0, ready for a CREATOR.
     */
    public static Parcel unmarshall(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        return parcel;
    }
}
