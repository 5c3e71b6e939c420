package com.solriro.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * One stub backend for the whole test run, started on a free loopback port before the app's
 * ApiClient first reads its base URL. It serves a copy of the seed so a test may edit the copy.
 */
public final class TestBackend {
    public static BackendServer server;
    public static Path seed;

    public static synchronized BackendServer start() throws Exception {
        // Robolectric runs no manifest providers, so WorkManager's start-up provider doesn't run:
        // each test's application gets the test WorkManager, which runs work synchronously.
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        stubs.device.AndroidKeyStore.install(); // the device keystore the payment key lives in
        // FileProvider keeps each authority's roots in a static cache; every test has new app dirs.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        if (server == null) {
            seed = Paths.get("target", "test-seed.json");
            Files.copy(Paths.get("stubs", "data", "seed.json"), seed, StandardCopyOption.REPLACE_EXISTING);
            server = BackendServer.start(0, seed);
            System.setProperty("app.api.base", server.baseUrl());
        }
        likeADevice();
        return server;
    }

    /**
     * The host as a device with this app's debug build installed: the JVM trusts the stub's
     * certificate (the app still fetches the update over https only), and the installed package is
     * signed by the debug key that signs the update (Robolectric gives it no signer). Installs from
     * unknown sources stay off, Robolectric's default, until a test grants them as the user does on
     * the settings screen the app opens.
     */
    private static void likeADevice() throws Exception {
        // Set for every test: set once with the server, later tests' downloads fail their TLS.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("stub", server.update.certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        Context app = ApplicationProvider.getApplicationContext();
        List<Signature> debugKey = List.of(new Signature(server.update.certificate.getEncoded()));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                new SigningInfo(2, debugKey, null, debugKey);
    }

    /** Rewrites the served seed's "app" record; the server reads it on every runtime check. */
    public static void setApp(JSONObject app) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "data", "seed.json")), "UTF-8"));
        data.put("app", app);
        Files.write(seed, data.toString().getBytes("UTF-8"));
    }

    /** Waits for the screen to start the given one, passing over other intents (permission prompts). */
    public static Intent started(Activity from, Class<?> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper until the condition holds, while background requests finish. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // The clock moves with the wait, so delayed posts (prompts, timers) run as they would.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Timed out waiting");
    }

    /** The first view under root showing this text, as a user finds it on screen. */
    public static TextView withText(View root, String text) {
        return find(root, text, false);
    }

    /** The input field under root with this hint. */
    public static android.widget.EditText field(View root, String hint) {
        return (android.widget.EditText) find(root, hint, true);
    }

    private static TextView find(View root, String text, boolean field) {
        if (root instanceof TextView && (root instanceof android.widget.EditText) == field) {
            CharSequence shown = field ? ((TextView) root).getHint() : ((TextView) root).getText();
            if (shown != null && text.contentEquals(shown)) {
                return (TextView) root;
            }
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text, field);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The content of the dialog shown last. */
    public static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
