/*
 * Immutable pair of strings that is parcelable as fields 1 and 2 inside a ParcelWriter header. Its
 * CREATOR is the ParcelCreator built with 24.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class TokenPair extends v4.a_2 {
    public final String first;
    public final String second;
    public static final Parcelable.Creator<TokenPair> CREATOR = new ParcelCreator(24);

    public TokenPair(String str, String str2) {
        this.first = str;
        this.second = str2;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        // The fields are written in between so that finishHeader, given the position beginHeader
        // returned, closes the header around them.
        int beginHeader = ParcelWriter.beginHeader(parcel, 20293);
        ParcelWriter.writeString(parcel, 1, this.first);
        ParcelWriter.writeString(parcel, 2, this.second);
        ParcelWriter.finishHeader(parcel, beginHeader);
    }
}
