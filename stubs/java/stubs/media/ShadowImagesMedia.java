/*
 * Stand-in for the gallery read MediaStore.Images.Media.getBitmap: Robolectric's own shadow of it
 * returns a blank 100x100 placeholder, so a picked image (e.g. a QR image handed to ML Kit's
 * InputImage.fromFilePath) would arrive empty. This one does what the framework does: opens the
 * URI through the content resolver and decodes it with BitmapFactory (real pixels under
 * @GraphicsMode(NATIVE)). Enable it with @Config(shadows = ShadowImagesMedia.class).
 */
package stubs.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) throw new FileNotFoundException(String.valueOf(uri));
            return BitmapFactory.decodeStream(input);
        }
    }
}
