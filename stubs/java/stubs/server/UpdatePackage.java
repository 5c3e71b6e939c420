/*
 * Stand-in for the app's release build and its signing key, which can't be had: the update the
 * backend stub serves is made when the stub starts. A debug key (self-signed, also valid for TLS
 * on 127.0.0.1) is generated with the JDK's keytool into target/update/debug.p12; Debian's aapt
 * packages the app's own manifest and res at version code 21 / name "1.20" (what the app sends
 * and the seed announces); apksig (com.android.tools.build:apksig) signs it with APK signature
 * scheme v2 by that key. Nothing of it is committed. The key store also serves the stub's https
 * listener (BackendServer), and the host trusts its certificate (TestBackend).
 */
package stubs.server;

import com.android.apksig.ApkSigner;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdatePackage {
    private static final char[] PASSWORD = "android".toCharArray(); // the debug key store's usual one
    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    /** The debug key's certificate: the update's signer and the https listener's certificate. */
    public final X509Certificate certificate;
    /** The https listener's key and certificate. */
    final SSLContext tls;
    /** The signed package. */
    final byte[] apk;

    private UpdatePackage(X509Certificate certificate, SSLContext tls, byte[] apk) {
        this.certificate = certificate;
        this.tls = tls;
        this.apk = apk;
    }

    /** Makes key, package and signature anew in target/update (run from the project root, as the build is). */
    static UpdatePackage make() throws Exception {
        Path dir = Files.createDirectories(Paths.get("target", "update"));
        Path store = dir.resolve("debug.p12"), unsigned = dir.resolve("unsigned.apk"), signed = dir.resolve("update.apk");
        Files.deleteIfExists(store);
        run(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore",
            store.toString(), "-storetype", "PKCS12", "-storepass", "android", "-alias", "androiddebugkey",
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=Android Debug,O=Android,C=US",
            "-ext", "san=ip:127.0.0.1");
        run("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-I", FRAMEWORK_RES,
            "--auto-add-overlay", "--version-code", "21", "--version-name", "1.20", "-F", unsigned.toString());

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, PASSWORD);
        }
        PrivateKey key = (PrivateKey) keys.getKey("androiddebugkey", PASSWORD);
        X509Certificate certificate = (X509Certificate) keys.getCertificate("androiddebugkey");
        new ApkSigner.Builder(List.of(new ApkSigner.SignerConfig.Builder("androiddebugkey", key, List.of(certificate)).build()))
            .setInputApk(unsigned.toFile()).setOutputApk(signed.toFile()).setMinSdkVersion(24)
            .setV1SigningEnabled(false).setV2SigningEnabled(true).setV3SigningEnabled(false)
            .build().sign();

        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        return new UpdatePackage(certificate, tls, Files.readAllBytes(signed));
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(command[0] + " failed: " + output);
        }
    }
}
