/*
 * Serializes values into an Android Parcel as tagged fields, each made of a header int carrying
 * the field id, a length int, and the payload. Every write method returns without writing anything
 * when its value is null, so an absent field leaves no bytes. The typed writers wrap their payload
 * in a beginHeader and finishHeader pair, which must run on the same Parcel with no repositioning
 * between them. The array and list writers also put a byte-length marker before each element.
 */
package app.core;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public abstract class ParcelWriter {
    public static void writeBundle(Parcel dest, int id, Bundle bundle) {
        if (bundle == null) return;

        int size = beginHeader(dest, id);
        dest.writeBundle(bundle);
        finishHeader(dest, size);
    }

    public static void writeByteArray(Parcel dest, int id, byte[] value) {
        if (value == null) return;

        int size = beginHeader(dest, id);
        dest.writeByteArray(value);
        finishHeader(dest, size);
    }

    public static void writeParcelable(Parcel dest, int id, Parcelable value, int parcelableFlags) {
        if (value == null) return;

        int size = beginHeader(dest, id);
        value.writeToParcel(dest, parcelableFlags);
        finishHeader(dest, size);
    }

    public static void writeString(Parcel dest, int id, String value) {
        if (value == null) return;

        int size = beginHeader(dest, id);
        dest.writeString(value);
        finishHeader(dest, size);
    }

    public static void writeStringArray(Parcel dest, int id, String[] value) {
        if (value == null) return;

        int size = beginHeader(dest, id);
        dest.writeStringArray(value);
        finishHeader(dest, size);
    }

    public static void writeParcelableArray(Parcel dest, int id, Parcelable[] value, int parcelableFlags) {
        if (value == null) return;

        int size = beginHeader(dest, id);
        // The element count comes first, so a reader knows how many entries follow, each either a
        // null marker or a length-prefixed element.
        int count = value.length;
        dest.writeInt(count);
        for (int i = 0; i < count; i++) {
            Parcelable parcelable = value[i];

            // A null element becomes a single 0 int with no payload after it.
            if (parcelable == null) {
                dest.writeInt(0);
            } else {
                // The marker is overwritten with the element's byte length once it is written.
                int markerPosition = dest.dataPosition();
                dest.writeInt(1);
                int startPosition = dest.dataPosition();
                parcelable.writeToParcel(dest, parcelableFlags);
                int endPosition = dest.dataPosition();
                // The code goes back to the marker and stores the payload length, for example 24
                // for an element running from position 200 to 224. It then returns to the end so
                // the next element follows directly.
                dest.setDataPosition(markerPosition);
                dest.writeInt(endPosition - startPosition);
                dest.setDataPosition(endPosition);
            }
        }
        finishHeader(dest, size);
    }

    public static void writeList(Parcel dest, int id, List list) {
        if (list == null) return;

        int size = beginHeader(dest, id);
        int count = list.size();
        dest.writeInt(count);
        for (int i = 0; i < count; i++) {
            // Each list element must implement Parcelable, or this cast throws ClassCastException.
            // Elements here are always written with flags 0, unlike writeParcelableArray.
            Parcelable parcelable = (Parcelable) list.get(i);

            if (parcelable == null) {
                dest.writeInt(0);
            } else {
                // The marker is overwritten with the element's byte length once it is written.
                int markerPosition = dest.dataPosition();
                dest.writeInt(1);
                int startPosition = dest.dataPosition();
                parcelable.writeToParcel(dest, 0);
                int endPosition = dest.dataPosition();
                // This uses the same marker backfill as the array writer, so a reader can skip an
                // element by its recorded length.
                dest.setDataPosition(markerPosition);
                dest.writeInt(endPosition - startPosition);
                dest.setDataPosition(endPosition);
            }
        }
        finishHeader(dest, size);
    }

    // Writes the field id with a placeholder length and returns the position where the payload starts.
    public static int beginHeader(Parcel dest, int id) {
        // The high 16 bits are all ones and the id takes the low 16 bits, so ids must fit in 16
        // bits to stay distinct.
        dest.writeInt(0xffff0000 | id);
        dest.writeInt(0);
        // The returned position is where the payload starts, and finishHeader needs exactly this
        // value to find the placeholder.
        return dest.dataPosition();
    }

    // Fills in the payload length placeholder written by beginHeader.
    public static void finishHeader(Parcel dest, int size) {
        int position = dest.dataPosition();
        // The placeholder sits 4 bytes before the payload start. For example, a header begun at
        // 100 returns 108, and a payload ending at 140 has 32 written at 104.
        dest.setDataPosition(size - 4);
        dest.writeInt(position - size);
        // Restoring the end position makes later writes append after the payload instead of
        // overwriting it.
        dest.setDataPosition(position);
    }

    // Packs a field id and a small payload size into a single int.
    public static void writeHeader(Parcel dest, int id, int size) {
        // Shift binds tighter than OR, so id 3 with size 8 packs to 0x00080003; both id and size
        // must fit in 16 bits.
        dest.writeInt(id | size << 16);
    }
}
