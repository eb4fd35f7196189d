/*
 * Runs a camera preview and passes frames to a zxing reader limited to one-dimensional formats.
 * The first frame that decodes ends the screen with its text. The camera is opened in onResume and
 * released in onPause. Preview starts only when both a camera and a surface exist, so whichever of
 * startCamera and surfaceCreated runs second starts it. Without AutoCapture, frames are ignored
 * until the preview is tapped. Focus and torch come from intent extras, and each is applied only
 * if the device lists that mode. A refused permission or a camera that fails to open finishes the
 * activity.
 */
package com.ixvelio.bookmanager.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ixvelio.bookmanager.R;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * 内蔵バーコードリーダー
 * <pre>
 *     カメラのプレビューを映し、そのフレームを zxing で読み取る。一次元バーコードが読めたら
 *     RESULT_OK と "Barcode"（読み取った文字列）を返す。戻るボタンは RESULT_CANCELED。
 * </pre>
 */
@SuppressWarnings("deprecation")
public class BarcodeCaptureActivity extends AppCompatActivity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Key of the result extra that holds the decoded text.
     */
    public static final String BarcodeObject = "Barcode";
    /**
     * Request code matched in onRequestPermissionsResult to pick out the camera request.
     */
    private static final int REQUEST_CAMERA = 1;

    private Camera camera = null;
    private SurfaceHolder holder = null;
    /**
     * One reader serves every frame; it is reset after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean autoFocus;
    private boolean useFlash;
    private boolean autoCapture;
    /**
     * Set by a tap and never cleared, so after one tap every later frame is tried until one
     * decodes.
     */
    private boolean capture = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);

        // All three options default to false when the caller leaves them out.
        autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        useFlash = getIntent().getBooleanExtra("UseFlash", false);
        autoCapture = getIntent().getBooleanExtra("AutoCapture", false);

        // 一次元バーコードのみ
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // With POSSIBLE_FORMATS set, the reader tries only these linear formats on each frame, not
        // two-dimensional ones.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_39, BarcodeFormat.CODE_128,
                BarcodeFormat.ITF, BarcodeFormat.CODABAR));
        reader.setHints(hints);

        SurfaceView preview = findViewById(R.id.barcode_preview);
        preview.getHolder().addCallback(this);
        // 自動キャプチャでないときは、タップしてから読み取る
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capture = true;
            }
        });

        // Without the permission, the startCamera call in onResume returns early; the grant
        // callback then opens the camera.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    protected void onPause() {
        stopCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as for a request that was interrupted, falls to the else branch
        // and finishes the screen like a refusal.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else if (requestCode == REQUEST_CAMERA) {
            finish();
        }
    }

    private void startCamera() {
        // Guarding on camera makes a second call harmless, for example onResume and the permission
        // callback both calling it.
        if (camera != null
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Camera.open returns null when there is no back-facing camera and throws when the
            // camera is unavailable; both cases lead to finish below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            finish();
            return;
        }
        Camera.Parameters params = camera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        // Continuous-picture focus is set only when requested and listed, so devices without it
        // keep their default mode.
        if (autoFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        List<String> flashModes = params.getSupportedFlashModes();
        if (useFlash && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        camera.setParameters(params);
        // The preview callback delivers every preview frame to onPreviewFrame while the preview
        // runs.
        camera.setPreviewCallback(this);
        // holder is null until surfaceCreated; in that case the surface callback starts the
        // preview later.
        if (holder != null) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            // The display surface must be attached before startPreview. A failure here leaves the
            // camera open but no frames arrive.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            // プレビューできなければ読み取りもしない
        }
    }

    private void stopCamera() {
        if (camera != null) {
            // The callback is cleared first so that no frame arrives for a camera that is being
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Nulling the field lets the next onResume open the camera again and makes
            // onPreviewFrame ignore late frames.
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The camera keeps running until onPause; only the surface reference is dropped, so a
        // later startCamera will not attach a destroyed surface.
        holder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Without AutoCapture and before a tap, frames are dropped without decoding.
        if (camera == null || (!autoCapture && !capture)) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame's first width × height bytes are the luminance plane of the default NV21
        // preview format, and the whole frame is used without cropping or mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // decodeWithState keeps the hints set in onCreate, where decode would clear them.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra(BarcodeObject, result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            // このフレームでは読めなかった
        } finally {
            // The reset runs after every attempt, whether or not it succeeded, so no state carries
            // from one frame to the next.
            reader.reset();
        }
    }
}
