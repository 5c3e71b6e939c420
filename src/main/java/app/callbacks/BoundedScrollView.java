package app.callbacks;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

import com.solriro.app.ContactUsActivity;

public final class BoundedScrollView extends ScrollView {
    public final int mode;
    public int maxHeight;

    public BoundedScrollView(ContactUsActivity contactUsActivity, int maxHeightPixels) {
        super(contactUsActivity);
        this.mode = 0;
        this.maxHeight = maxHeightPixels;
    }

    /**
     * This constructor leaves maxHeight at 0, so measuring passes the parent's spec through until
     * a positive maxHeight is set.
     */
    public BoundedScrollView(Context context) {
        super(context);
        this.mode = 1;
    }

    // Caps the measured height at maxHeight (and at the parent's limit when one is given).
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch (this.mode) {
            case 0: {
                int limit = this.maxHeight;
                // Measures at most the smaller of maxHeight and the parent's size; an UNSPECIFIED
                // parent uses maxHeight alone. Negative limits clamp to 0.
                // Integer.MIN_VALUE is AT_MOST.
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Math.max(0, View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED ? Math.min(limit, View.MeasureSpec.getSize(heightMeasureSpec)) : limit), Integer.MIN_VALUE));
                break;
            } default: {
                int limit = this.maxHeight;
                super.onMeasure(widthMeasureSpec, limit > 0 ? View.MeasureSpec.makeMeasureSpec(limit, Integer.MIN_VALUE) : heightMeasureSpec);
                break;
            }
        }
    }
}
