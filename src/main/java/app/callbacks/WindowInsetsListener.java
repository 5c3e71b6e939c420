/*
 * Applies system window insets to one of three screens, chosen by mode. Mode 0 saves the bottom
 * inset on BundleActivity, mode 1 lays out NotificationCenterActivity, and any other mode pads the
 * view it is attached to for ToolsActivity. In every branch, null insets count as zero, and the
 * insets are returned unchanged. The host is cast to the screen its mode expects.
 */
package app.callbacks;

import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.solriro.app.base.ActivityHost;

import com.solriro.app.BundleActivity;
import com.solriro.app.NotificationCenterActivity;
import com.solriro.app.ToolsActivity;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final int mode;
    public final ActivityHost host;

    public WindowInsetsListener(ActivityHost host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        switch (mode) {
            case 0:
                BundleActivity bundleActivity = (BundleActivity) host;
                if (insets != null) {
                    // The bottom inset is saved on the activity, and updateBottomPadding then
                    // applies it.
                    bundleActivity.bottomInset = insets.getSystemWindowInsetBottom();
                } else {
                    bundleActivity.bottomInset = 0;
                }
                bundleActivity.updateBottomPadding();
                return insets;
            case 1:
                NotificationCenterActivity notificationActivity = (NotificationCenterActivity) host;
                if (insets != null) {
                    // The top inset becomes the root layout's top padding, and the bottom inset is
                    // saved for the content padding and the bulk bar.
                    notificationActivity.unusedOffset = insets.getSystemWindowInsetTop();
                } else {
                    notificationActivity.unusedOffset = 0;
                }
                notificationActivity.bottomInset = insets == null ? 0 : insets.getSystemWindowInsetBottom();
                if (notificationActivity.rootLayout != null) {
                    notificationActivity.rootLayout.setPadding(0, notificationActivity.unusedOffset, 0, 0);
                }
                if (notificationActivity.bulkActionBar != null) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) notificationActivity.bulkActionBar.getLayoutParams();
                    // The bulk action bar sits 12dp plus the bottom inset above the screen edge,
                    // with 16dp side margins; with a 48 px inset and a density where dp(12) is 36,
                    // its bottom margin becomes 84 px.
                    layoutParams.setMargins(notificationActivity.dp(16), 0, notificationActivity.dp(16), notificationActivity.dp(12) + notificationActivity.bottomInset);
                    notificationActivity.bulkActionBar.setLayoutParams(layoutParams);
                }
                notificationActivity.updateContentPadding();
                return insets;
            default:
                ToolsActivity toolsActivity = (ToolsActivity) host;
                int topInset = insets == null
                        ? 0
                        : insets.getSystemWindowInsetTop();
                int bottomInset = insets == null
                        ? 0
                        : insets.getSystemWindowInsetBottom();
                // The tools view keeps a 16dp margin on the sides and top, with the top inset
                // added to it, while its bottom padding is the inset alone; with dp(16) at 48 and
                // a 63 px top inset, the top padding is 111 px.
                view.setPadding(toolsActivity.dp(16), toolsActivity.dp(16) + topInset, toolsActivity.dp(16), bottomInset);
                return insets;
        }
    }
}
