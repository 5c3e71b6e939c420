/*
 * Holds one receipt record of two ints, two strings, a byte array, a Point array and nine
 * parcelable parts, all set once in the constructor. writeToParcel writes them as fields numbered
 * 1 to 15 inside one header block, and CREATOR handles reading back.
 */
package app.core;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

public final class ReceiptParcel extends v4.a_2 {
    public static final Parcelable.Creator<ReceiptParcel> CREATOR = new ParcelCreator(15);
    public final int kind;
    public final String text;
    public final String format;
    public final byte[] data;
    public final Point[] corners;
    public final int confidence;
    public final app.core.ReceiptSection section;
    public final app.core.ReceiptSummary summary;
    public final app.core.TokenPair merchant;
    public final app.core.ReceiptTotal total;
    public final app.core.StringPairParcel receiptDate;
    public final app.core.ReceiptTax tax;
    public final app.core.ReceiptCategory category;
    public final app.core.ParcelableSnapshot currency;
    public final app.core.ReceiptItems items;

    /**
     * Stores each argument as given; the data and corners arrays are kept by reference, so later
     * changes to them show through.
     */
    public ReceiptParcel(int kind, String text, String format, byte[] data, Point[] corners, int confidence,
                         ReceiptSection section, ReceiptSummary summary, TokenPair merchant, ReceiptTotal total,
                         StringPairParcel receiptDate, ReceiptTax tax, ReceiptCategory category,
                         ParcelableSnapshot currency, ReceiptItems items) {
        this.kind = kind;
        this.text = text;
        this.format = format;
        this.data = data;
        this.corners = corners;
        this.confidence = confidence;
        this.section = section;
        this.summary = summary;
        this.merchant = merchant;
        this.total = total;
        this.receiptDate = receiptDate;
        this.tax = tax;
        this.category = category;
        this.currency = currency;
        this.items = items;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Each field is written between beginHeader and finishHeader, which needs the value
        // beginHeader returned.
        int restore = ParcelWriter.beginHeader(parcel, 20293);
        // An int field gets writeSmallInt with its field number and 4, then the raw int;
        // confidence follows the same pattern.
        ParcelWriter.writeSmallInt(parcel, 1, 4);
        parcel.writeInt(this.kind);
        // Field numbers follow constructor order; changing one needs the same change wherever
        // these fields are read.
        ParcelWriter.writeString(parcel, 2, this.text);
        ParcelWriter.writeString(parcel, 3, this.format);
        ParcelWriter.writeByteArray(parcel, 4, this.data);
        // flags is passed on to the array write and to each nested parcelable write.
        ParcelWriter.writeParcelableArray(parcel, 5, this.corners, flags);
        ParcelWriter.writeSmallInt(parcel, 6, 4);
        parcel.writeInt(this.confidence);
        ParcelWriter.writeParcelable(parcel, 7, this.section, flags);
        ParcelWriter.writeParcelable(parcel, 8, this.summary, flags);
        ParcelWriter.writeParcelable(parcel, 9, this.merchant, flags);
        ParcelWriter.writeParcelable(parcel, 10, this.total, flags);
        ParcelWriter.writeParcelable(parcel, 11, this.receiptDate, flags);
        ParcelWriter.writeParcelable(parcel, 12, this.tax, flags);
        ParcelWriter.writeParcelable(parcel, 13, this.category, flags);
        ParcelWriter.writeParcelable(parcel, 14, this.currency, flags);
        ParcelWriter.writeParcelable(parcel, 15, this.items, flags);
        ParcelWriter.finishHeader(parcel, restore);
    }
}
