/*
 * Parcelable holder for a SnapshotHeader, two strings and four arrays. It writes them as numbered
 * fields inside a block opened by beginHeader and closed by finishHeader, and CREATOR supplies the
 * matching factory.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;
import v4.ParcelableBase;

public final class ParcelableSnapshot extends ParcelableBase {
    public static final Parcelable.Creator<ParcelableSnapshot> CREATOR = new ParcelCreator(18);
    public final SnapshotHeader primary;
    public final String label;
    public final String description;
    public final SnapshotEntry[] entries;
    public final SnapshotExtra[] extras;
    public final String[] tags;
    public final StringArrayParcelable[] options;

    /**
     * The arrays are stored as passed in, without copying, so the final fields still share their
     * contents with the caller.
     */
    public ParcelableSnapshot(SnapshotHeader primary, String label, String description, SnapshotEntry[] entries, SnapshotExtra[] extras, String[] tags, StringArrayParcelable[] options) {
        this.primary = primary;
        this.label = label;
        this.description = description;
        this.entries = entries;
        this.extras = extras;
        this.tags = tags;
        this.options = options;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The int returned here must be passed to finishHeader after the last field, so every
        // write has to sit between these two calls. Ids 1 to 7 label the fields in declaration
        // order.
        int header = ParcelWriter.beginHeader(out, 20293);
        ParcelWriter.writeParcelable(out, 1, this.primary, flags);
        ParcelWriter.writeString(out, 2, this.label);
        ParcelWriter.writeString(out, 3, this.description);
        ParcelWriter.writeParcelableArray(out, 4, this.entries, flags);
        ParcelWriter.writeParcelableArray(out, 5, this.extras, flags);
        ParcelWriter.writeStringArray(out, 6, this.tags);
        ParcelWriter.writeParcelableArray(out, 7, this.options, flags);
        ParcelWriter.finishHeader(out, header);
    }
}
