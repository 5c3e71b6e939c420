/*
 * Holds two strings and writes them to a Parcel as fields 1 and 2 inside a ParcelWriter header.
 * CREATOR is the ParcelCreator built with 25.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class StringPairParcel extends v4.a_2 {
    public final String first;
    public final String second;
    public static final Parcelable.Creator<StringPairParcel> CREATOR = new ParcelCreator(25);

    public StringPairParcel(String str, String str2) {
        this.first = str;
        this.second = str2;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        // The position returned by beginHeader must be passed to finishHeader after both fields
        // are written, so the header covers exactly these fields.
        int beginHeader = ParcelWriter.beginHeader(parcel, 20293);
        ParcelWriter.writeString(parcel, 1, this.first);
        ParcelWriter.writeString(parcel, 2, this.second);
        ParcelWriter.finishHeader(parcel, beginHeader);
    }
}
