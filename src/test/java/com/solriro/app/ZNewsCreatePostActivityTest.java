/*
 * Exercises the post editor end to end against the backend. The first test has the editor refuse a
 * post with no title. It then fills a phone category with spec fields, marks bold and coloured
 * runs by selecting text and tapping the format bar, picks an image, publishes, and reads the
 * stored post back. The second opens an existing post from extras copied out of its stored record,
 * checks every field and span is restored, then saves it with a new title and the image removed.
 */
package com.solriro.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.core.app.ApplicationProvider;

import com.solriro.app.znews.ZNewsCreatePostActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The ZNews editor is opened by intent after a sign-in; it publishes through the stub. */
@RunWith(RobolectricTestRunner.class)
public class ZNewsCreatePostActivityTest {

    @Before
    public void signIn() throws Exception {
        // The backend has to be running before the sign-in that uses it.
        TestBackend.start();
        LoginActivityTest.signIn("01712345678", "secret123", "1234");
    }

    @Test
    public void publishesPostWithRunsAndImageAfterRefusingMissingTitle() throws Exception {
        ZNewsCreatePostActivity screen = Robolectric.buildActivity(ZNewsCreatePostActivity.class).setup().get();
        // With the title empty, publishing stops before any request: the status line and the title
        // field's error are both set.
        screen.publishButton.performClick();
        assertEquals("Add a title before publishing.", screen.statusText.getText().toString());
        assertEquals("Add a title", screen.titleField.getError().toString());

        screen.categorySpinner.setSelection(2); // Mobile phones: specifications apply
        // The spec fields appear after the category changes, so the test waits for their container
        // before filling one.
        TestBackend.waitUntil(() -> screen.specsContainer.getVisibility() == View.VISIBLE);
        screen.specFields[0].setText("Nokia");
        screen.titleField.setText("New phone out");
        screen.bodyField.setText("Big news today");
        // The format bar is the scroll view's only child, and its buttons are picked by index.
        ViewGroup formatBar = (ViewGroup) screen.formatScrollView.getChildAt(0);
        // Selections are end-exclusive: 0..3 covers "Big" and 4..8 covers "news", stored as {0,3}
        // and {4,8}.
        screen.bodyField.setSelection(0, 3);
        formatBar.getChildAt(0).performClick(); // B
        screen.bodyField.setSelection(4, 8);
        formatBar.getChildAt(2).performClick(); // green

        screen.addImageButton.performClick();
        // A temp copy of the PNG is the file the picker returns; the source path is relative to
        // the working directory.
        File image = File.createTempFile("pick", ".png");
        Files.copy(Paths.get("stubs", "data", "notice.png"), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        screen.publishButton.performClick();
        TestBackend.waitUntil(() -> LoginActivityTest.dialogText().contains("Your post is live."));

        // The result intent carries the new post's id, which is used to read the stored post.
        String postId = shadowOf(screen).getResultIntent().getStringExtra("znews_post_id");
        JSONObject post = TestBackend.server.znewsPost(postId);
        assertEquals("New phone out", post.getString("post_title"));
        assertEquals("Big news today", post.getString("post_text"));
        // Bold and colour are stored as separate arrays, and only the colour run carries a name.
        assertEquals("[{\"start\":0,\"end\":3}]", post.getJSONArray("bold_ranges").toString());
        assertEquals("[{\"start\":4,\"end\":8,\"color\":\"green\"}]", post.getJSONArray("formatting_runs").toString());
        assertEquals("MOBILE", post.getString("category"));
        assertEquals("SMARTPHONE", post.getString("device_type"));
        assertEquals("[{\"label\":\"Brand\",\"value\":\"Nokia\"}]", post.getJSONArray("device_specs").toString());
        // A media size equal to the file's length shows the whole image was sent.
        assertEquals(image.length(), post.getLong("media_bytes"));
    }

    @Test
    public void editOpensFilledAndSavesWithImageRemoved() throws Exception {
        JSONObject stored = TestBackend.server.znewsPost("ZN100");
        // Each extra mirrors a field of the stored post ZN100, so the editor opens in edit mode
        // with the same values.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ZNewsCreatePostActivity.class)
                .putExtra("znews_post_id", "ZN100")
                .putExtra("znews_media_id", stored.getString("media_id"))
                .putExtra("znews_updated_at", stored.getLong("updated_at"))
                .putExtra("znews_category", stored.getString("category"))
                .putExtra("znews_device_type", stored.getString("device_type"))
                .putExtra("znews_device_specs", stored.getJSONArray("device_specs").toString())
                .putExtra("znews_post_title", stored.getString("post_title"))
                .putExtra("znews_post_text", stored.getString("post_text"))
                .putExtra("znews_formatting_runs", stored.getJSONArray("formatting_runs").toString())
                .putExtra("znews_bold_ranges", stored.getJSONArray("bold_ranges").toString());
        ZNewsCreatePostActivity screen = Robolectric.buildActivity(ZNewsCreatePostActivity.class, intent).setup().get();
        // With a post id given, the button reads Save changes instead of publish.
        assertEquals("Save changes", screen.publishButton.getText().toString());
        assertEquals("Galaxy A55 hands-on", screen.titleField.getText().toString());
        assertEquals(4, screen.categorySpinner.getSelectedItemPosition()); // REVIEW
        assertEquals(View.VISIBLE, screen.specsContainer.getVisibility());
        assertEquals("Samsung", screen.specFields[0].getText().toString());
        assertEquals("8 GB", screen.specFields[6].getText().toString());
        Editable body = screen.bodyField.getText();
        // Restored spans: a colour on 0..6 and bold on 7..13, one of each.
        assertEquals(1, body.getSpans(0, 6, ForegroundColorSpan.class).length);
        assertEquals(1, body.getSpans(7, 13, StyleSpan.class).length);
        assertEquals(View.VISIBLE, screen.removeImageCheckBox.getVisibility());
        TestBackend.waitUntil(() -> screen.imageView.getDrawable() != null); // from znews/media/content.php

        screen.titleField.setText("Galaxy A55 review");
        screen.removeImageCheckBox.setChecked(true);
        screen.publishButton.performClick();
        TestBackend.waitUntil(() -> LoginActivityTest.dialogText().contains("Your changes are live."));
        JSONObject saved = TestBackend.server.znewsPost("ZN100");
        assertEquals("Galaxy A55 review", saved.getString("post_title"));
        // Removing the image clears media_id, and the unchanged bold range is saved again.
        assertEquals("", saved.getString("media_id"));
        assertEquals("[{\"start\":7,\"end\":13}]", saved.getJSONArray("bold_ranges").toString());
    }
}
