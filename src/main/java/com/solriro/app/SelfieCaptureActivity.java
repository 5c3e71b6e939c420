/*
 * Runs a front-camera selfie capture that writes to the file path passed in the intent extra
 * selfie_output_path. onCreate accepts the path only if it resolves to a file directly inside the
 * capture directory; otherwise the activity finishes at once with RESULT_CANCELED. With a usable
 * path, onCreate wires the close and capture buttons, then either starts the camera, shows a
 * settings dialog or requests camera permission. startFrontCamera and onResume share the
 * startingCamera and boundCamera flags so a second start is skipped while one is pending or bound.
 * onDestroy unbinds the provider.
 */
package com.solriro.app;

import androidx.camera.core.ImageCapture;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.activity.result.ActivityResultLauncher;

import com.solriro.app.base.ActivityHost;

import app.core.PermissionUtils2;
import app.core.UriUtils;
import app.core.AppSetup;

import java.io.File;
import java.io.IOException;

import com.google.common.util.concurrent.ListenableFuture;

import app.callbacks.CallbackDispatcher;
import app.callbacks.SelfieClickListener;
import app.callbacks.SelfieDialogClickListener;
import app.callbacks.UiTask;

public class SelfieCaptureActivity extends ActivityHost {

    /**
     * Returned when no usable output file was given.
     */
    public static final int DEFAULT_RESULT_CODE = RESULT_CANCELED;

    /**
     * Created as a field initialiser because result launchers must be registered before the
     * activity is started.
     */
    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new CallbackDispatcher(8, this));

    public PreviewView previewView;
    public ImageButton captureButton;
    public ProgressBar progressBar;
    public TextView statusText;
    public ImageCapture boundCamera;
    public ProcessCameraProvider cameraProvider;
    public File outputFile;
    public boolean cameraBound;
    public boolean startingCamera;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSetup.apply(this);
        setContentView(R.layout.activity_selfie_capture);

        String outputPath = getIntent().getStringExtra("selfie_output_path");
        File file = null;
        // A null, empty or blank extra leaves file null, and the activity then finishes.
        if (outputPath != null && !outputPath.trim().isEmpty()) {
            // Only accept a file placed directly inside the capture directory.
            try {
                File privateDir = UriUtils.getCaptureDir(this);
                // The canonical form resolves '..' segments and symbolic links, so a path like
                // captureDir/../other fails the parent check below.
                File canonicalFile = new File(outputPath).getCanonicalFile();
                // The checks short-circuit in order. A wrong parent stops before anything is
                // created; otherwise the directory and then an empty file are created if missing,
                // and a failed creation also rejects the path.
                if (privateDir.equals(canonicalFile.getParentFile())
                        && (privateDir.exists() || privateDir.mkdirs())
                        && (canonicalFile.exists() || canonicalFile.createNewFile())) {
                    file = canonicalFile;
                }
            } catch (IOException exception) {
                // Treated as an unusable output path.
            }
        }
        outputFile = file;
        if (file == null) {
            setResult(DEFAULT_RESULT_CODE);
            finish();
            return;
        }

        previewView = findViewById(R.id.selfieCameraPreview);
        captureButton = findViewById(R.id.selfieCameraCaptureButton);
        progressBar = findViewById(R.id.selfieCameraProgress);
        statusText = findViewById(R.id.selfieCameraStatus);

        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        findViewById(R.id.selfieCameraCloseButton).setOnClickListener(new SelfieClickListener(this, 0));
        captureButton.setOnClickListener(new SelfieClickListener(this, 1));

        if (PermissionUtils2.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            startFrontCamera();
        } else if (PermissionUtils2.wasRequested(this, "android.permission.CAMERA")) {
            PermissionUtils2.showSettingsDialog(
                    this,
                    "Camera permission needed",
                    "Allow camera access in Settings to capture your selfie.");
        } else {
            PermissionUtils2.markRequested(this, "android.permission.CAMERA");
            permissionLauncher.launch("android.permission.CAMERA");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Covers returning from Settings with access newly granted. A null previewView means
        // onCreate finished early.
        if (previewView != null
                && boundCamera == null
                && PermissionUtils2.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            startFrontCamera();
        }
    }

    @Override
    public final void onDestroy() {
        ProcessCameraProvider provider = cameraProvider;
        if (provider != null) {
            // Unbinds every use case before destruction so the camera is released.
            provider.unbindAll();
        }
        super.onDestroy();
    }

    public final void startFrontCamera() {
        // When permission is already granted, onCreate starts the camera, and the onResume that
        // follows returns here because startingCamera is already set.
        if (startingCamera || boundCamera != null) {
            return;
        }
        startingCamera = true;
        // The capture button stays disabled while the provider is being obtained.
        captureButton.setEnabled(false);
        statusText.setText("Starting front camera...");

        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the executor from PermissionUtils2.getMainExecutor once the
        // provider future completes.
        cameraProviderFuture.addListener(
                new UiTask(19, this, cameraProviderFuture),
                PermissionUtils2.getMainExecutor(this));
    }

    public final void showCameraError(String message) {
        // A dialog shown on a finishing or destroyed activity would fail because its window is
        // gone, so the error is dropped in that case.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // The dialog cannot be cancelled, so the only way out is the OK button's listener.
        new AlertDialog.Builder(this)
                .setTitle("Camera unavailable")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new SelfieDialogClickListener(this, 0))
                .show();
    }

}
