/*
 * Downloads an application update package over HTTPS into app-specific storage, checks it, and
 * builds the intent that hands it to the system installer. fetchApk chooses the storage folder and
 * reuses an earlier file if it still verifies. Otherwise it removes stale packages, opens the
 * connection through openSecureConnection, and streams the body into a ".part" file with
 * downloadToFile. That file is then renamed to its final name with moveFile and checked by
 * verifyApk. Progress goes to the UI thread through reportProgress, and any failure deletes the
 * partial or rejected files before an AppException reaches the caller.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.solriro.app.LoginActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import app.callbacks.AppException;
import app.callbacks.CallbackDispatcher;
import app.ui.ProgressRunnable;
import util.ApkFileNames;

public abstract class UpdateDownloader {
    /**
     * Timeouts are in milliseconds: 20 seconds to connect and 60 seconds between reads.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 20000;
    private static final int READ_TIMEOUT_MILLIS = 60000;
    private static final int MAX_REDIRECTS = 5;
    /**
     * 250 MiB, which is 262,144,000 bytes, applies both to the declared length and to the bytes
     * actually read.
     */
    private static final int MAX_APK_BYTES = 250 * 1024 * 1024;
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    public static File fetchApk(Context context, String downloadUrl, int expectedVersionCode, String expectedVersionName,
            CallbackDispatcher callbacks) throws AppException {
        // getExternalFilesDir returns null when shared storage is unavailable, and the app's
        // internal files folder is used instead.
        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File updateDir = downloadDir == null ? new File(context.getFilesDir(), "app_updates")
                : new File(downloadDir, "app_updates");
        // The method fails early if the folder can't be created or isn't writable, before any
        // network work is done.
        if ((!updateDir.isDirectory() && !updateDir.mkdirs()) || !updateDir.canWrite()) {
            throw new AppException("The update file could not be stored on this device.");
        }

        File releaseFile = new File(updateDir,
                ApkFileNames.buildName(expectedVersionCode, "sample-wallet-v", ".apk"));
        // The download goes to a ".part" name first, so a partial file is never mistaken for a
        // finished release.
        File temporaryFile = new File(updateDir, releaseFile.getName() + ".part");
        // Reuse a previously downloaded release if it still passes verification.
        if (releaseFile.isFile()) {
            try {
                verifyApk(context, releaseFile, expectedVersionCode, expectedVersionName);
                reportProgress(callbacks, 100);
                return releaseFile;
            } catch (AppException verificationFailure) {
                deleteIfExists(releaseFile);
            }
        }

        File[] existingFiles = updateDir.listFiles();
        if (existingFiles != null) {
            for (File existingFile : existingFiles) {
                // Every other ".apk" or ".part" file in the folder is removed, including older
                // releases with other version codes.
                if (!existingFile.equals(releaseFile)
                        && (existingFile.getName().endsWith(".apk") || existingFile.getName().endsWith(".part"))) {
                    deleteIfExists(existingFile);
                }
            }
        }
        // This also removes the temporary file when listFiles returned null and the loop above did
        // not run.
        deleteIfExists(temporaryFile);

        HttpsURLConnection connection = null;
        try {
            connection = openSecureConnection(downloadUrl);
            // The content length is -1 when the server sends none, which skips the size check and
            // makes progress indeterminate.
            long contentLength = connection.getContentLengthLong();
            if (contentLength > MAX_APK_BYTES) {
                throw new AppException("The update file is larger than the allowed download size.");
            }
            String contentType = connection.getContentType();
            if (contentType != null) {
                // An HTML or JSON body usually means an error page rather than a package. Any
                // other content type, or none at all, is accepted here.
                String normalizedContentType = contentType.toLowerCase(Locale.US);
                if (normalizedContentType.contains("text/html")
                        || normalizedContentType.contains("application/json")) {
                    throw new AppException("The update server returned an invalid APK file.");
                }
            }

            // Progress starts at 0 when the length is known, and at -1 when it is not.
            reportProgress(callbacks, contentLength > 0L ? 0 : -1);
            long downloadedBytes = downloadToFile(connection, temporaryFile, contentLength, callbacks);
            // A download fails if it produced zero bytes or did not match a declared length. For
            // example, 999,000 bytes against a declared 1,000,000 is rejected.
            if (downloadedBytes <= 0L || (contentLength > 0L && downloadedBytes != contentLength)) {
                throw new AppException("The update download was incomplete. Please retry.");
            }
            // The file is moved before verification, so a verification failure reaches the catch
            // below, which deletes the renamed file.
            moveFile(temporaryFile, releaseFile);
            verifyApk(context, releaseFile, expectedVersionCode, expectedVersionName);
            reportProgress(callbacks, 100);
            return releaseFile;
        } catch (AppException appFailure) {
            deleteIfExists(temporaryFile);
            deleteIfExists(releaseFile);
            throw appFailure;
        } catch (Exception ioFailure) {
            deleteIfExists(temporaryFile);
            throw new AppException(
                    "The update could not be downloaded. Check your connection and try again.", ioFailure);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static Intent createInstallIntent(LoginActivity activity, File apkFile) throws AppException {
        if (apkFile == null || !apkFile.isFile()) {
            throw new AppException("The downloaded update is no longer available. Please download it again.");
        }
        try {
            // The authority must match a FileProvider declared as package name plus
            // ".fileprovider". FileProvider throws if the file lies outside its configured paths,
            // and that error is caught below.
            Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
            Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            installIntent.setDataAndType(apkUri, APK_MIME_TYPE);
            // The installer is granted read access to the content URI, because it can't open the
            // app's files directly.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return installIntent;
        } catch (Exception providerFailure) {
            throw new AppException("The Android installer could not open this update.", providerFailure);
        }
    }

    // Follows redirects manually so that every hop must stay on HTTPS.
    public static HttpsURLConnection openSecureConnection(String downloadUrl) throws IOException, AppException {
        URL url = new URL(downloadUrl);
        // The loop allows MAX_REDIRECTS + 1 = 6 requests, which is the first request plus up to 5
        // redirects.
        for (int redirectIndex = 0; redirectIndex <= MAX_REDIRECTS; redirectIndex++) {
            // The HTTPS check runs on every hop, including the first URL.
            if (!"https".equalsIgnoreCase(url.getProtocol())) {
                throw new AppException("The update link is not secure.");
            }
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // Automatic redirects are turned off so each Location is checked by this loop.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", APK_MIME_TYPE);
            connection.setRequestProperty("User-Agent", "SampleWallet-Android/1.20");
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                    || responseCode == 307 || responseCode == 308) {
                String redirectLocation = connection.getHeaderField("Location");
                connection.disconnect();
                if (redirectLocation == null || redirectLocation.trim().isEmpty()) {
                    throw new AppException("The update server returned an invalid redirect.");
                }
                // A relative Location is resolved against the current URL; for example,
                // "/files/a.apk" keeps the current host.
                url = new URL(url, redirectLocation.trim());
                continue;
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new AppException("The update server could not provide the APK. Please retry shortly.");
            }
            // Only a 200 response is returned, and the caller must disconnect the connection.
            return connection;
        }
        throw new AppException("The update link redirected too many times.");
    }

    public static long downloadToFile(HttpsURLConnection connection, File destinationFile, long totalBytes,
            CallbackDispatcher callbacks) throws IOException, AppException {
        // The body is read in 64 KiB chunks.
        byte[] buffer = new byte[64 * 1024];
        long downloadedBytes = 0L;
        int lastProgress = -1;
        try (InputStream input = new BufferedInputStream(connection.getInputStream());
                FileOutputStream fileOutput = new FileOutputStream(destinationFile);
                BufferedOutputStream output = new BufferedOutputStream(fileOutput)) {
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                // An interrupt is checked once per chunk, so a cancelled thread stops within one
                // read.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Update download interrupted");
                }
                downloadedBytes += bytesRead;
                // The cap is checked before the write, so the file on disk never grows past
                // MAX_APK_BYTES.
                if (downloadedBytes > MAX_APK_BYTES) {
                    throw new AppException("The update file is larger than the allowed download size.");
                }
                output.write(buffer, 0, bytesRead);
                if (totalBytes > 0L) {
                    // Progress is capped at 99, so 100 is reported only after the caller verifies
                    // the file. For example, 30 MiB of 120 MiB gives 25.
                    int progress = (int) Math.min(99L, downloadedBytes * 100L / totalBytes);
                    // A value is reported only when the whole percent changes, to avoid flooding
                    // the UI thread.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        reportProgress(callbacks, progress);
                    }
                }
            }
            output.flush();
            // The data is flushed and synced to disk before the streams close, so the rename and
            // the package parser see complete content.
            fileOutput.getFD().sync();
        }
        return downloadedBytes;
    }

    public static void moveFile(File sourceFile, File destinationFile) throws AppException {
        // An existing destination is deleted first because File.renameTo does not reliably replace
        // an existing file.
        if (destinationFile.exists() && !destinationFile.delete()) {
            throw new AppException("The previous update file could not be replaced.");
        }
        if (!sourceFile.renameTo(destinationFile)) {
            throw new AppException("The downloaded update could not be prepared for installation.");
        }
    }

    // Checks package name, version and that the archive is signed by the installed app's signers.
    public static void verifyApk(Context context, File apkFile, int expectedVersionCode,
            String expectedVersionName) throws AppException {
        PackageManager packageManager = context.getPackageManager();
        // API 28 and above read signing certificates, and older versions read the legacy
        // signatures field.
        int packageFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), packageFlags);
        // The archive must parse and carry the running app's own package name.
        if (archiveInfo == null || !context.getPackageName().equals(archiveInfo.packageName)) {
            throw new AppException("The downloaded file is not a valid Sample Wallet update.");
        }

        long archiveVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archiveInfo.getLongVersionCode()
                : archiveInfo.versionCode;
        String archiveVersionName = archiveInfo.versionName == null ? "" : archiveInfo.versionName.trim();
        // Versions below 21 or below the expected code are rejected. A higher code is accepted
        // without a name check.
        if (archiveVersionCode < 21L || archiveVersionCode < expectedVersionCode) {
            throw new AppException("The server APK does not match the required app version.");
        }
        // With equal codes, the trimmed names must match unless no name is expected. For example,
        // expected 40 "2.3" accepts an archive with 40 "2.3 " but rejects one with 40 "2.4".
        if (archiveVersionCode == expectedVersionCode) {
            String normalizedExpectedName = expectedVersionName == null ? "" : expectedVersionName.trim();
            if (!normalizedExpectedName.isEmpty() && !normalizedExpectedName.equals(archiveVersionName)) {
                throw new AppException("The server APK does not match the required app version.");
            }
        }

        try {
            PackageInfo installedInfo = packageManager.getPackageInfo(context.getPackageName(), packageFlags);
            Set<String> installedSignatures = signatureHashes(installedInfo);
            Set<String> archiveSignatures = signatureHashes(archiveInfo);
            // The installed app must have at least one certificate, and every installed
            // certificate hash must appear in the archive's set. The archive may carry extra
            // certificates.
            if (installedSignatures.isEmpty() || !archiveSignatures.containsAll(installedSignatures)) {
                throw new AppException("The update signature could not be verified.");
            }
        } catch (PackageManager.NameNotFoundException installedPackageFailure) {
            throw new AppException(
                    "The installed app signature could not be verified.", installedPackageFailure);
        }
    }

    // Returns the lowercase hex SHA-256 digests of the package's signing certificates.
    public static HashSet<String> signatureHashes(PackageInfo packageInfo) throws AppException {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo == null) {
                throw new AppException("The update signature is missing.");
            }
            // With multiple signers the current signer set is used, and with a single signer the
            // certificate history is used.
            signatures = signingInfo.hasMultipleSigners()
                    ? signingInfo.getApkContentsSigners()
                    : signingInfo.getSigningCertificateHistory();
        } else {
            signatures = packageInfo.signatures;
        }

        HashSet<String> signatureHashes = new HashSet<>();
        // Missing signatures give an empty set, which verifyApk rejects when it comes from the
        // installed package.
        if (signatures == null) {
            return signatureHashes;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature signature : signatures) {
                if (signature == null) {
                    continue;
                }
                byte[] hashBytes = digest.digest(signature.toByteArray());
                StringBuilder hashText = new StringBuilder(hashBytes.length * 2);
                for (byte hashByte : hashBytes) {
                    // Each byte becomes two lowercase hex digits, so every hash is 64 characters.
                    hashText.append(String.format(Locale.US, "%02x", hashByte & 0xff));
                }
                signatureHashes.add(hashText.toString());
                digest.reset();
            }
        } catch (Exception signatureFailure) {
            throw new AppException("The update signature could not be verified.", signatureFailure);
        }
        return signatureHashes;
    }

    public static void reportProgress(CallbackDispatcher callbacks, int progressPercent) {
        // The callback target must be a LoginActivity, or this cast throws ClassCastException.
        LoginActivity target = (LoginActivity) callbacks.target;
        // Progress updates are posted to the UI thread because fetchApk runs off it; a value of -1
        // comes from fetchApk when the length is unknown.
        target.runOnUiThread(new ProgressRunnable(target, progressPercent, 5));
    }

    public static void deleteIfExists(File file) {
        if (file.exists()) {
            // The result of delete is ignored, so a file that can't be removed is left in place
            // without an error.
            file.delete();
        }
    }
}
