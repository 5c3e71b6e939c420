/*
 * A Parcelable holding an int code and a String array, written in the AbstractSafeParcelable field
 * layout and read back through CREATOR.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import v4.AbstractSafeParcelable;

public final class StringArrayParcelable extends AbstractSafeParcelable {
   public static final Parcelable.Creator<StringArrayParcelable> CREATOR = new ParcelCreator(13);
   public final int code;
   public final String[] values;

   public StringArrayParcelable(int code, String[] values) {
      this.code = code;
      this.values = values;
   }

   @Override
   public final void writeToParcel(Parcel dest, int flags) {
      // finishHeader needs the position that beginHeader returns, so every field write must sit
      // between the two calls: field 1 carries the int code and field 2 the array.
      int header = ParcelWriter.beginHeader(dest, 20293);
      ParcelWriter.writeSmallInt(dest, 1, 4);
      dest.writeInt(this.code);
      ParcelWriter.writeStringArray(dest, 2, this.values);
      ParcelWriter.finishHeader(dest, header);
   }
}
