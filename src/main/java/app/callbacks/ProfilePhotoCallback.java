/*
 * Handles three callbacks for a ProfileActivity: pull-to-refresh reloads the profile, the image
 * picker result (actionType 1) is checked and sent to a crop screen, and any other actionType
 * treats its result as the crop screen's reply and asks the user to confirm the upload. The picker
 * step accepts only JPEG, PNG or WebP content no larger than 5,242,880 bytes before launching
 * RegisterCropActivity through the activity's permissionLauncher. The crop step reads the
 * output_uri extra, builds a preview dialog in code, and uploads only when Upload is tapped. Both
 * result paths stop while activity.photoUploading is set.
 */
package app.callbacks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.solriro.app.ProfileActivity;
import com.solriro.app.R;
import com.solriro.app.RegisterCropActivity;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.InputStream;
import java.util.Locale;

// Profile screen refresh callback and photo picker/crop result callbacks.
public final class ProfilePhotoCallback implements SwipeRefreshLayout.OnRefreshListener, ActivityResultCallback {
    public final ProfileActivity activity;
    public final int actionType;

    public ProfilePhotoCallback(
            ProfileActivity activity,
            int actionType
    ) {
        this.actionType = actionType;
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        // Does not depend on actionType.
        activity.loadProfile(false, true);
    }

    @Override
    public void onActivityResult(Object value) {
        switch (actionType) {
            case 1: {
                Uri uri = (Uri) value;
                // A cancelled picker delivers null; a pick made while an upload is in progress is
                // ignored.
                if (uri == null || activity.photoUploading) return;

                String mimeType = activity.getContentResolver().getType(uri);
                // A missing type becomes an empty string and is rejected; trimming and lowercasing
                // let " IMAGE/PNG" match.
                String normalizedMimeType = mimeType == null ? "" : mimeType.trim().toLowerCase(Locale.US);
                if (!"image/jpeg".equals(normalizedMimeType)
                        && !"image/png".equals(normalizedMimeType)
                        && !"image/webp".equals(normalizedMimeType)) {
                    activity.showErrorToast("Choose a supported image file.");
                    return;
                }

                // The declared length is tried first; when it is unknown or non-positive, the
                // content is counted by reading it.
                long selectedSize = 0;
                try (AssetFileDescriptor descriptor = activity.getContentResolver().openAssetFileDescriptor(uri, "r")) {
                    if (descriptor != null && descriptor.getLength() > 0) {
                        selectedSize = descriptor.getLength();
                    }
                } catch (Exception ignored) {
                }
                if (selectedSize <= 0) {
                    byte[] buffer = new byte[8192];
                    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                        if (input != null) {
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                selectedSize += read;
                                // Reading stops just past the cap, so an oversized file is never
                                // read to its end.
                                if (selectedSize > 5242880L) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception ignored) {
                        // A read failure resets the size to 0, which the check below reports as
                        // too large.
                        selectedSize = 0;
                    }
                }
                // Zero covers both empty content and an unreadable size; the cap is 5,242,880
                // bytes, that is 5 × 1024 × 1024.
                if (selectedSize <= 0 || selectedSize > 5242880L) {
                    activity.showErrorToast("The selected image is too large.");
                    return;
                }

                try {
                    Intent intent = new Intent(activity, RegisterCropActivity.class);
                    intent.setData(uri);
                    intent.putExtra("crop_mode", "PROFILE");
                    // The read grant lets the crop activity open the content URI that was handed
                    // to this activity.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.permissionLauncher.launch(intent);
                } catch (Exception e) {
                    // Launch failures are reported with a toast instead of propagating.
                    activity.showErrorToast("Could not open crop screen. Please choose the photo again.");
                }
                return;
            }
            default: {
                ActivityResult result = (ActivityResult) value;
                // Cancelled or empty crop results are ignored.
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                String outputUri = result.getData().getStringExtra("output_uri");
                if (ProfileActivity.isBlankOrNull(outputUri)) return;
                Uri uri = Uri.parse(outputUri);
                // Checked again because an upload may have started while the crop screen was open.
                if (activity.photoUploading || uri == null) return;

                Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                LinearLayout content = new LinearLayout(activity);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(22));
                content.setBackground(activity.createHeroBackground());
                TextView title = activity.createTextView(21, Color.WHITE, "Profile Photo", true);
                title.setGravity(Gravity.CENTER);
                content.addView(title, ProfileActivity.bottomMarginParams(activity.dp(14)));
                ImageView preview = new ImageView(activity);
                // Clip the bitmap to the circular frame.
                preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                preview.setImageURI(uri);
                preview.setBackground(activity.createCircleDrawable(Color.parseColor("#173557"), activity.getColor(R.color.zpay_green)));
                preview.setClipToOutline(true);
                preview.setOutlineProvider(new RoundOutlineProvider(2));
                // Fixed 150 dp square preview, centred, with 16 dp below it.
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(activity.dp(150), activity.dp(150));
                imageParams.gravity = Gravity.CENTER_HORIZONTAL;
                imageParams.setMargins(0, 0, 0, activity.dp(16));
                content.addView(preview, imageParams);
                TextView hint = activity.createTextView(14, activity.getColor(R.color.zpay_text_muted), "Use this photo for your profile?", false);
                hint.setGravity(Gravity.CENTER);
                content.addView(hint, ProfileActivity.bottomMarginParams(activity.dp(18)));
                LinearLayout actions = new LinearLayout(activity);
                actions.setOrientation(LinearLayout.HORIZONTAL);
                Button cancel = activity.createButton("Cancel", false, v -> dialog.dismiss());
                Button upload = activity.createButton("Upload", true, v -> {
                    // The dialog closes first; the upload then uses the cropped URI taken from the
                    // result.
                    dialog.dismiss();
                    activity.uploadProfilePhoto(uri);
                });
                // Both buttons have width 0 and weight 1 so they split the row equally, with a 12
                // dp gap before Upload.
                actions.addView(cancel, new LinearLayout.LayoutParams(0, activity.dp(54), 1));
                LinearLayout.LayoutParams uploadParams = new LinearLayout.LayoutParams(0, activity.dp(54), 1);
                uploadParams.setMargins(activity.dp(12), 0, 0, 0);
                actions.addView(upload, uploadParams);
                content.addView(actions, ProfileActivity.bottomMarginParams(0));
                dialog.setContentView(content);
                activity.showDialogWindow(dialog, false, 0.82f);
                return;
            }
        }
    }
}
