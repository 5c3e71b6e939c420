/*
 * Builds, entirely in code, a form for writing a new news post or editing an existing one: a
 * category picker, a device-specification section shown only for some categories, a title, a
 * formatted body with a bold and color toolbar, image attach and remove controls, and a publish
 * button. onCreate first requires a session token restored from a secure store and closes the
 * screen without one. It then builds the view tree and fills it from intent extras, where a
 * non-empty post id switches the labels to edit mode. The public fields and helpers
 * (updateSpecsVisibility, buildSpecsJson, setBusy) are shared with the listener objects attached
 * to the controls. Two single-thread executors run background work and are shut down in onDestroy.
 */
package com.solriro.app.znews;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;

import callbacks.ColorClickListener;
import callbacks.MediaLoadTask;
import callbacks.ResultCallback;

import app.core.DialogUi;

import androidx.activity.result.ActivityResultLauncher;

import com.solriro.app.base.ActivityHost;

import text.TextHelper;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import listeners.CheckedChangeListener;

import m.SpinnerSelectionListener;

import app.api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import app.session.SecureSessionStore;
import app.session.SessionManager;

import ui.OptionAdapter;
import ui.PostOptions;
import ui.RichTextFormat;
import ui.ViewClickListener;
import ui.ViewFactory;

public final class ZNewsCreatePostActivity extends ActivityHost {
    /**
     * Holds 0, which serves as the SharedPreferences mode (Context.MODE_PRIVATE is 0) and as the
     * last two createBackground arguments for elements drawn without the translucent color and
     * width of 1 that bordered elements pass.
     */
    public static final int DEFAULT_FLAGS = 0;
    /**
     * Each executor has one thread, so its tasks run one at a time in submission order; onDestroy
     * stops both.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService mediaExecutor = Executors.newSingleThreadExecutor();
    /**
     * Registration runs as a field initializer during construction, because the Activity Result
     * API requires launchers to be registered before the activity reaches the STARTED state.
     */
    public final ActivityResultLauncher pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(), new ResultCallback(11, this));

    public ApiClient apiClient;
    public EditText titleField;
    public EditText bodyField;
    public TextView addImageButton;
    public HorizontalScrollView formatScrollView;
    public ImageView imageView;
    public CheckBox removeImageCheckBox;
    public TextView publishButton;
    public TextView statusText;
    public Uri imageUri;
    /**
     * These start as empty strings rather than null, and onCreate fills them through trimToEmpty,
     * so callers can test isEmpty() directly; an empty postId means the screen creates a new post.
     */
    public String postId = "";
    public String mediaId = "";
    public String imageUrl = "";
    public Dialog dialog;
    public Spinner categorySpinner;
    public Spinner deviceTypeSpinner;
    public android.widget.LinearLayout specsContainer;
    /**
     * Fourteen inputs, one per entry of PostOptions.specLabels and specHints; the array index is
     * what links a field to its label when specs are read back or written out.
     */
    public final EditText[] specFields = new EditText[14];
    /**
     * Taken from the launching intent and left at 0 when that extra is absent.
     */
    public long updatedAt;
    // Set for an existing post in a device category that has no device type or specifications.
    public boolean isLegacyPost;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = new ApiClient(this);
        Context applicationContext = getApplicationContext();
        // The preferences file is opened in private mode, because DEFAULT_FLAGS is 0.
        SharedPreferences preferences = applicationContext.getSharedPreferences(
                "zpay_swift_session",
                DEFAULT_FLAGS
        );
        // secureStore stays null unless both construction and restore succeed; a false return or
        // any exception leaves it null.
        SecureSessionStore secureStore = null;
        try {
            SecureSessionStore candidate = new SecureSessionStore(applicationContext);
            if (candidate.restore(preferences, SessionManager.SECURE_KEYS)) {
                secureStore = candidate;
            }
        } catch (Exception ignored) {
            // An unavailable secure store is treated as signed out.
        }
        // When no secure store could be restored, the session-related keys are removed from the
        // plain preferences, so no stale session values remain there while this screen treats the
        // user as signed out.
        if (secureStore == null) {
            preferences.edit()
                    .remove("session_token")
                    .remove("user_name")
                    .remove("user_phone")
                    .remove("trusted_device_cookie")
                    .remove("local_pin_hash")
                    .remove("local_pin_salt")
                    .apply();
        }
        // The token is empty whenever the store is missing. In that case the return after finish()
        // skips building any views, so none of the view fields below are ever set.
        String sessionToken = secureStore == null
                ? ""
                : secureStore.getString("session_token");
        if (sessionToken.isEmpty()) {
            Toast.makeText(this, "Please sign in to create a post.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Missing extras become empty strings through trimToEmpty, and surrounding whitespace is
        // dropped from present ones.
        Intent intent = getIntent();
        postId = trimToEmpty(intent.getStringExtra("znews_post_id"));
        mediaId = trimToEmpty(intent.getStringExtra("znews_media_id"));
        imageUrl = trimToEmpty(intent.getStringExtra("znews_image_url"));
        updatedAt = intent.getLongExtra("znews_updated_at", 0L);

        // The root is a vertical column: a fixed 72dp header, then a scroll area with height 0 and
        // weight 1 that takes all of the remaining height.
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setBackgroundColor(ViewFactory.backgroundColor);
        root.setFitsSystemWindows(true);

        android.widget.LinearLayout header = new android.widget.LinearLayout(this);
        header.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        header.setPadding(
                ViewFactory.dp(this, 12),
                ViewFactory.dp(this, 8),
                ViewFactory.dp(this, 12),
                ViewFactory.dp(this, 8)
        );
        header.setBackgroundColor(android.graphics.Color.parseColor("#082A5E"));
        TextView back = ViewFactory.createText(this, "‹", 34, android.graphics.Color.WHITE, true);
        back.setGravity(android.view.Gravity.CENTER);
        back.setOnClickListener(new ViewClickListener(this, 2));
        header.addView(back, new android.widget.LinearLayout.LayoutParams(
                ViewFactory.dp(this, 44),
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // With width 0 and weight 1, the heading fills the header space left after the 44dp back
        // button.
        header.addView(ViewFactory.createText(
                this,
                postId.isEmpty() ? "Create post" : "Edit post",
                21,
                android.graphics.Color.WHITE,
                true
        ), new android.widget.LinearLayout.LayoutParams(
                0,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                1f
        ));
        root.addView(header, new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                ViewFactory.dp(this, 72)
        ));

        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches the content to at least the visible height when the form is
        // shorter than the screen.
        scroll.setFillViewport(true);
        root.addView(scroll, new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));

        android.widget.LinearLayout content = new android.widget.LinearLayout(this);
        content.setOrientation(android.widget.LinearLayout.VERTICAL);
        content.setPadding(
                ViewFactory.dp(this, 16),
                ViewFactory.dp(this, 16),
                ViewFactory.dp(this, 16),
                ViewFactory.dp(this, 32)
        );
        scroll.addView(content, new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        TextView policyNotice = ViewFactory.createText(
                this,
                "Clean posts publish immediately. Images flagged by duplicate checks are held for a safety review.",
                13,
                ViewFactory.textColor,
                false
        );
        policyNotice.setPadding(
                ViewFactory.dp(this, 14),
                ViewFactory.dp(this, 12),
                ViewFactory.dp(this, 14),
                ViewFactory.dp(this, 12)
        );
        policyNotice.setBackground(ViewFactory.createBackground(
                this,
                ViewFactory.accentColor,
                16,
                DEFAULT_FLAGS,
                DEFAULT_FLAGS
        ));
        content.addView(policyNotice, new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        content.addView(ViewFactory.createText(this, "Category", 14, android.graphics.Color.WHITE, true),
                ViewFactory.marginParams(this, 18));
        categorySpinner = new Spinner(this);
        // Position 0 holds a prompt and the seven category labels are copied into positions 1 to
        // 7, so spinner position p corresponds to PostOptions.categoryKeys[p - 1]. For example,
        // position 3 maps to categoryKeys[2].
        String[] categoryLabels = new String[8];
        categoryLabels[0] = "Choose a category";
        System.arraycopy(PostOptions.categoryLabels, 0, categoryLabels, 1, 7);
        categorySpinner.setAdapter(new OptionAdapter(this, this, categoryLabels));
        categorySpinner.setPadding(
                ViewFactory.dp(this, 8),
                ViewFactory.dp(this, 4),
                ViewFactory.dp(this, 8),
                ViewFactory.dp(this, 4)
        );
        categorySpinner.setBackground(ViewFactory.createBackground(
                this,
                ViewFactory.accentColor,
                12,
                android.graphics.Color.argb(55, 255, 255, 255),
                1
        ));
        categorySpinner.setOnItemSelectedListener(new SpinnerSelectionListener(3, this));
        content.addView(categorySpinner, ViewFactory.marginParams(this, 8));

        specsContainer = new android.widget.LinearLayout(this);
        specsContainer.setOrientation(android.widget.LinearLayout.VERTICAL);
        specsContainer.setPadding(
                ViewFactory.dp(this, 14),
                ViewFactory.dp(this, 14),
                ViewFactory.dp(this, 14),
                ViewFactory.dp(this, 14)
        );
        specsContainer.setBackground(ViewFactory.createBackground(
                this,
                android.graphics.Color.parseColor("#092743"),
                12,
                android.graphics.Color.argb(70, 47, 232, 139),
                1
        ));
        specsContainer.addView(ViewFactory.createText(
                this,
                "Device specifications",
                17,
                android.graphics.Color.WHITE,
                true
        ));
        specsContainer.addView(ViewFactory.createText(
                this,
                "Add only the details that apply to this device.",
                12,
                ViewFactory.textColor,
                false
        ), ViewFactory.marginParams(this, 3));
        // This spinner has no prompt entry, so its positions line up directly with
        // PostOptions.deviceTypeKeys, and position 0 is the first real device type.
        deviceTypeSpinner = new Spinner(this);
        deviceTypeSpinner.setAdapter(new OptionAdapter(this, this, PostOptions.deviceTypeLabels));
        deviceTypeSpinner.setPadding(
                ViewFactory.dp(this, 8),
                ViewFactory.dp(this, 4),
                ViewFactory.dp(this, 8),
                ViewFactory.dp(this, 4)
        );
        deviceTypeSpinner.setBackground(ViewFactory.createBackground(
                this,
                ViewFactory.accentColor,
                10,
                android.graphics.Color.argb(55, 255, 255, 255),
                1
        ));
        specsContainer.addView(deviceTypeSpinner, ViewFactory.marginParams(this, 12));
        // Each pass adds a label, then a single-line field limited to 300 characters, and records
        // the field at the same index in specFields.
        for (int spec = 0; spec < 14; spec++) {
            specsContainer.addView(
                    ViewFactory.createText(
                            this,
                            PostOptions.specLabels[spec],
                            12,
                            ViewFactory.textColor,
                            true
                    ),
                    ViewFactory.marginParams(this, 12)
            );
            EditText field = new EditText(this);
            field.setSingleLine(true);
            field.setTextColor(android.graphics.Color.WHITE);
            field.setHintTextColor(android.graphics.Color.parseColor("#7086A3"));
            field.setHint(PostOptions.specHints[spec]);
            field.setTextSize(14);
            field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
            field.setPadding(
                    ViewFactory.dp(this, 12),
                    ViewFactory.dp(this, 10),
                    ViewFactory.dp(this, 12),
                    ViewFactory.dp(this, 10)
            );
            field.setBackground(ViewFactory.createBackground(
                    this,
                    ViewFactory.accentColor,
                    10,
                    android.graphics.Color.argb(55, 255, 255, 255),
                    1
            ));
            specFields[spec] = field;
            specsContainer.addView(field, ViewFactory.marginParams(this, 5));
        }
        // The section starts hidden; updateSpecsVisibility shows it once the selected category
        // calls for device specifications.
        specsContainer.setVisibility(android.view.View.GONE);
        content.addView(specsContainer, ViewFactory.marginParams(this, 16));

        content.addView(ViewFactory.createText(this, "Title", 14, android.graphics.Color.WHITE, true),
                ViewFactory.marginParams(this, 18));
        titleField = new EditText(this);
        titleField.setTextColor(android.graphics.Color.WHITE);
        titleField.setHintTextColor(ViewFactory.textColor);
        titleField.setHint("Add a clear headline");
        titleField.setTextSize(18);
        titleField.setSingleLine(true);
        // The title is capped at 160 characters, and the body below at 5,000.
        titleField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
        titleField.setPadding(
                ViewFactory.dp(this, 14),
                ViewFactory.dp(this, 12),
                ViewFactory.dp(this, 14),
                ViewFactory.dp(this, 12)
        );
        titleField.setBackground(ViewFactory.createBackground(
                this,
                ViewFactory.accentColor,
                16,
                android.graphics.Color.argb(55, 255, 255, 255),
                1
        ));
        content.addView(titleField, ViewFactory.marginParams(this, 8));

        content.addView(ViewFactory.createText(this, "Post text", 14, android.graphics.Color.WHITE, true),
                ViewFactory.marginParams(this, 16));
        HorizontalScrollView formatScroll = new HorizontalScrollView(this);
        formatScroll.setHorizontalScrollBarEnabled(false);
        formatScroll.setFillViewport(false);
        android.widget.LinearLayout formatBar = new android.widget.LinearLayout(this);
        formatBar.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        formatBar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        formatBar.setPadding(0, ViewFactory.dp(this, 2), 0, ViewFactory.dp(this, 2));
        formatScroll.addView(formatBar, new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        TextView boldButton = createToolbarButton(android.graphics.Color.WHITE, "B", "Bold selected text");
        boldButton.setTypeface(boldButton.getTypeface(), android.graphics.Typeface.BOLD);
        boldButton.setOnClickListener(new ViewClickListener(this, 3));
        android.widget.LinearLayout.LayoutParams boldButtonParams = new android.widget.LinearLayout.LayoutParams(
                ViewFactory.dp(this, 42),
                ViewFactory.dp(this, 42)
        );
        // The bold button sits flush at the start of the bar, while each color swatch after it
        // gets a 7dp start margin.
        boldButtonParams.setMarginStart(ViewFactory.dp(this, 0));
        formatBar.addView(boldButton, boldButtonParams);

        // One swatch per color key, iterated over a copy of the array. The "default" key shows the
        // letter A and every other key a dot in its own color, and underscores in the key become
        // spaces in the accessibility description.
        for (String colorKey : RichTextFormat.colorKeys.clone()) {
            TextView swatch = createToolbarButton(
                    RichTextFormat.colorFor(colorKey),
                    "default".equals(colorKey) ? "A" : "●",
                    "Selected text color: " + colorKey.replace('_', ' ')
            );
            swatch.setOnClickListener(new ColorClickListener(17, this, colorKey));
            android.widget.LinearLayout.LayoutParams swatchParams = new android.widget.LinearLayout.LayoutParams(
                    ViewFactory.dp(this, 42),
                    ViewFactory.dp(this, 42)
            );
            swatchParams.setMarginStart(ViewFactory.dp(this, 7));
            formatBar.addView(swatch, swatchParams);
        }
        // Kept in a field so that setBusy can disable the whole toolbar, including every button
        // inside it.
        formatScrollView = formatScroll;
        content.addView(formatScroll, ViewFactory.marginParams(this, 8));

        bodyField = new EditText(this);
        bodyField.setTextColor(android.graphics.Color.WHITE);
        bodyField.setHintTextColor(ViewFactory.textColor);
        bodyField.setHint("What would you like to share?");
        bodyField.setTextSize(15);
        bodyField.setGravity(android.view.Gravity.TOP | android.view.Gravity.START);
        bodyField.setMinLines(7);
        bodyField.setMaxLines(14);
        // The 5,000-character filter limits what the user can type or paste into the body.
        bodyField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5_000)});
        bodyField.setPadding(
                ViewFactory.dp(this, 14),
                ViewFactory.dp(this, 14),
                ViewFactory.dp(this, 14),
                ViewFactory.dp(this, 14)
        );
        bodyField.setBackground(ViewFactory.createBackground(
                this,
                ViewFactory.accentColor,
                16,
                android.graphics.Color.argb(55, 255, 255, 255),
                1
        ));
        content.addView(bodyField, ViewFactory.marginParams(this, 8));

        addImageButton = ViewFactory.createButton(this, "Add an image");
        addImageButton.setOnClickListener(new ViewClickListener(this, 0));
        content.addView(addImageButton, ViewFactory.marginParams(this, 16));

        imageView = new ImageView(this);
        imageView.setVisibility(android.view.View.GONE);
        ViewFactory.sizeImageView(this, imageView, 150, 520);
        imageView.setBackground(ViewFactory.createBackground(
                this,
                ViewFactory.accentColor,
                16,
                DEFAULT_FLAGS,
                DEFAULT_FLAGS
        ));
        android.widget.LinearLayout.LayoutParams imageParams = new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Only the top margin is set, so the image spans the full content width below the
        // add-image button.
        imageParams.topMargin = ViewFactory.dp(this, 12);
        content.addView(imageView, imageParams);

        removeImageCheckBox = new CheckBox(this);
        removeImageCheckBox.setText("Remove current image");
        removeImageCheckBox.setTextColor(ViewFactory.textColor);
        removeImageCheckBox.setOnCheckedChangeListener(new CheckedChangeListener(this, 1));
        content.addView(removeImageCheckBox, ViewFactory.marginParams(this, 10));

        // Starts empty; onCreate writes a notice here when an image is already attached, and
        // setBusy overwrites or clears it.
        statusText = ViewFactory.createText(this, "", 12, ViewFactory.textColor, false);
        content.addView(statusText, ViewFactory.marginParams(this, 8));

        publishButton = ViewFactory.createButton(this, postId.isEmpty() ? "Publish post" : "Save changes");
        publishButton.setTextColor(android.graphics.Color.parseColor("#04182D"));
        publishButton.setBackground(ViewFactory.createBackground(
                this,
                ViewFactory.buttonColor,
                16,
                DEFAULT_FLAGS,
                DEFAULT_FLAGS
        ));
        publishButton.setOnClickListener(new ViewClickListener(this, 1));
        content.addView(publishButton, ViewFactory.marginParams(this, 20));

        // The view tree is attached before the prefill below, which then only changes the state of
        // views that already exist.
        setContentView(root);
        String intentCategory = trimToEmpty(intent.getStringExtra("znews_category"));
        String intentDeviceType = trimToEmpty(intent.getStringExtra("znews_device_type"));
        String intentSpecs = trimToEmpty(intent.getStringExtra("znews_device_specs"));
        // Apply saved structured data instead of leaving the first option.
        String categoryKey = intentCategory.trim().toUpperCase(Locale.ROOT);
        // categoryIndex stays -1 when nothing matches, and Math.max(0, categoryIndex + 1) then
        // selects the prompt. A match at index 2 selects position 3, which matches the offset of
        // one described above.
        int categoryIndex = -1;
        for (int index = 0; index < 7; index++) {
            if (PostOptions.categoryKeys[index].equals(categoryKey)) {
                categoryIndex = index;
                break;
            }
        }
        categorySpinner.setSelection(Math.max(0, categoryIndex + 1));
        String deviceTypeKey = intentDeviceType.trim().toUpperCase(Locale.ROOT);
        // An unknown or empty device type falls back to position 0, the first device type, because
        // this spinner has no prompt to fall back to.
        int deviceTypeIndex = 0;
        for (int index = 0; index < 8; index++) {
            if (PostOptions.deviceTypeKeys[index].equals(deviceTypeKey)) {
                deviceTypeIndex = index;
                break;
            }
        }
        deviceTypeSpinner.setSelection(deviceTypeIndex);
        // The extra is expected to be a JSON array of objects holding label and value. Entries
        // that are not objects are skipped, labels are trimmed and compared to specLabels ignoring
        // case, unmatched labels are dropped, and a later entry with the same label overwrites an
        // earlier one. If the string does not parse as an array, no field is filled.
        if (!intentSpecs.isEmpty()) {
            try {
                JSONArray specs = new JSONArray(intentSpecs);
                for (int item = 0; item < specs.length(); item++) {
                    JSONObject spec = specs.optJSONObject(item);
                    if (spec == null) {
                        continue;
                    }
                    String label = spec.optString("label", "").trim();
                    for (int index = 0; index < 14; index++) {
                        if (PostOptions.specLabels[index].equalsIgnoreCase(label)) {
                            specFields[index].setText(spec.optString("value", ""));
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
                // Malformed specifications are ignored.
            }
        }
        // The check runs after the spec fields are filled, so buildSpecsJson().length() == 0 means
        // the saved post carried no usable specification values. Moving this line above the
        // prefill would make every edited device post look legacy.
        isLegacyPost = !postId.isEmpty()
                && PostOptions.usesDeviceSpecs(intentCategory)
                && intentDeviceType.isEmpty()
                && buildSpecsJson().length() == 0;
        // Called once the category selection has been applied, so the section's visibility matches
        // the prefilled category.
        updateSpecsVisibility();
        titleField.setText(trimToEmpty(intent.getStringExtra("znews_post_title")));
        // The body text is rebuilt from the plain post text plus two range lists parsed from their
        // own extras, and the result is set as the field's content.
        bodyField.setText(RichTextFormat.buildText(
                trimToEmpty(intent.getStringExtra("znews_post_text")),
                RichTextFormat.parseRanges(trimToEmpty(
                        intent.getStringExtra("znews_formatting_runs")
                )),
                RichTextFormat.parseRanges(trimToEmpty(
                        intent.getStringExtra("znews_bold_ranges")
                ))
        ));
        // Places the cursor at the end of the prefilled body.
        bodyField.setSelection(bodyField.length());

        // An image counts as existing when either id is present; only then is the remove checkbox
        // shown.
        boolean hasExistingImage = !mediaId.isEmpty() || !imageUrl.isEmpty();
        removeImageCheckBox.setVisibility(hasExistingImage
                ? android.view.View.VISIBLE
                : android.view.View.GONE);
        // A media id takes precedence over a direct URL. Its content URL is built with a media_id
        // parameter and loaded by a MediaLoadTask on mediaExecutor, while a plain imageUrl is
        // handed to ViewFactory.loadImage on the same executor.
        if (!mediaId.isEmpty()) {
            imageView.setVisibility(android.view.View.VISIBLE);
            String url = ViewFactory.buildUrl(
                    "znews/media/content.php",
                    "media_id",
                    mediaId
            );
            mediaExecutor.execute(new MediaLoadTask(27, this, url));
        } else if (!imageUrl.isEmpty()) {
            imageView.setVisibility(android.view.View.VISIBLE);
            ViewFactory.loadImage(mediaExecutor, imageView, imageUrl, 800);
        }
        if (hasExistingImage) {
            statusText.setText(
                    "A current image is attached. Choose another image to replace it, or remove it below."
            );
        }
    }

    /**
     * Does nothing before specsContainer exists. A position outside 1 to 7, such as the prompt at
     * 0 or -1 when nothing is selected, yields an empty key, and the section is shown only when
     * PostOptions.usesDeviceSpecs returns true for the key.
     */
    public final void updateSpecsVisibility() {
        if (specsContainer != null) {
            int position = categorySpinner == null
                    ? 0
                    : categorySpinner.getSelectedItemPosition();
            String key = position > 0 && position <= 7
                    ? PostOptions.categoryKeys[position - 1]
                    : "";
            specsContainer.setVisibility(PostOptions.usesDeviceSpecs(key)
                    ? android.view.View.VISIBLE
                    : android.view.View.GONE);
        }
    }

    /**
     * Walks all fourteen fields in index order and skips null fields and empty values, so the
     * output follows the order of specLabels. For example, if only fields 0 and 5 hold text, the
     * result has two objects labeled specLabels[0] and specLabels[5]. An item whose put throws is
     * dropped, and the other items are kept.
     */
    public final JSONArray buildSpecsJson() {
        JSONArray specs = new JSONArray();
        for (int index = 0; index < specFields.length; index++) {
            String value = specFields[index] == null
                    ? ""
                    : TextHelper.readText(specFields[index]);
            if (value.isEmpty()) {
                continue;
            }
            JSONObject item = new JSONObject();
            try {
                item.put("label", PostOptions.specLabels[index]);
                item.put("value", value);
                specs.put(item);
            } catch (Exception ignored) {
            }
        }
        return specs;
    }

    /**
     * A non-group view is set directly. For a group, only its descendants are changed and the
     * group itself is not, which is why setBusy also calls setEnabled on formatScrollView. A
     * non-group child is set once here and again in its own recursive call.
     */
    public static void setEnabledRecursive(android.view.View view, boolean enabled) {
        if (!(view instanceof android.view.ViewGroup)) {
            view.setEnabled(enabled);
            return;
        }
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            android.view.View child = group.getChildAt(index);
            child.setEnabled(enabled);
            setEnabledRecursive(child, enabled);
        }
    }

    /**
     * Builds an 18-size centered label with a rounded, bordered background and the given content
     * description. The button is clickable but not focusable.
     */
    public final TextView createToolbarButton(int color, String label, String description) {
        TextView button = ViewFactory.createText(this, label, 18, color, true);
        button.setGravity(android.view.Gravity.CENTER);
        button.setContentDescription(description);
        button.setBackground(ViewFactory.createBackground(
                this,
                ViewFactory.accentColor,
                10,
                android.graphics.Color.argb(65, 255, 255, 255),
                1
        ));
        button.setClickable(true);
        button.setFocusable(false);
        return button;
    }

    /**
     * Toggles every input together: the publish and image buttons, title, body, both spinners,
     * each spec field, the checkbox and the whole format toolbar. While busy, the message appears
     * on both the button and the status line; when cleared, the button gets back its create or
     * edit label and the status line is emptied, which also removes the existing-image notice.
     */
    public final void setBusy(String message, boolean busy) {
        publishButton.setEnabled(!busy);
        addImageButton.setEnabled(!busy);
        titleField.setEnabled(!busy);
        bodyField.setEnabled(!busy);
        categorySpinner.setEnabled(!busy);
        deviceTypeSpinner.setEnabled(!busy);
        for (EditText field : specFields) {
            if (field != null) {
                field.setEnabled(!busy);
            }
        }
        removeImageCheckBox.setEnabled(!busy);
        formatScrollView.setEnabled(!busy);
        setEnabledRecursive(formatScrollView, !busy);
        publishButton.setText(busy
                ? message
                : postId.isEmpty() ? "Publish post" : "Save changes");
        statusText.setText(busy ? message : "");
    }

    /**
     * Turns null into an empty string and trims anything else, so "  abc " becomes "abc".
     */
    public static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    @Override
    public final void onDestroy() {
        // The dialog is dismissed and both executors are stopped before super.onDestroy().
        // shutdownNow interrupts running tasks and discards queued ones.
        DialogUi.dismissDialog(dialog);
        ioExecutor.shutdownNow();
        mediaExecutor.shutdownNow();
        super.onDestroy();
    }
}
