/*
 * Stand-in for the memory mapping the framework's APK signature verifier reads the package
 * through: MemoryMappedFileDataSource.feedIntoDataDigester maps the file and wraps the mapping
 * in an Android DirectByteBuffer, whose constructor is package-private on the JVM, so it fails
 * with IllegalAccessError. This Robolectric shadow reads the same bytes through a FileChannel
 * into a heap buffer and hands them to the same digester. Enable it with
 * @Config(shadows = ShadowMemoryMappedFileDataSource.class).
 */
package stubs.pm;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject
    private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
            throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long position = (long) ReflectionHelpers.getField(real, "mFilePosition") + offset;
        // Not closed: the channel would close the verifier's descriptor with it.
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer buffer = ByteBuffer.allocate(size);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new IOException("Unexpected end of file");
            }
        }
        buffer.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume", ReflectionHelpers.ClassParameter.from(ByteBuffer.class, buffer));
    }
}
