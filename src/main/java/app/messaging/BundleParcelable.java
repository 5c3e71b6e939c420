/*
 * Wraps a Bundle so it can be sent as a Parcelable. writeToParcel stores the bundle as field 2
 * inside a header, and CREATOR builds instances back through ParcelCreator(20).
 */
package app.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.core.ParcelWriter;

import parcel.ParcelCreator;

import v4.AbstractSafeParcelable;

import collection.PinManager;

public final class BundleParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<BundleParcelable> CREATOR = new ParcelCreator(20);
    public final Bundle bundle;
    /**
     * Neither this nor token is written by writeToParcel, so both are lost when the object goes
     * through a Parcel.
     */
    public PinManager session;
    public NotificationPayload token;

    public BundleParcelable(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        int p = ParcelWriter.beginHeader(parcel, 20293);
        ParcelWriter.writeBundle(parcel, 2, this.bundle);
        ParcelWriter.finishHeader(parcel, p);
    }
}
