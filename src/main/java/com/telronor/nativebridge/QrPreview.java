/*
 * Shows a CameraX back-camera preview behind the Cordova web view and reads QR and Code 128 codes
 * with ML Kit, answering Cordova callbacks. The expected order is prepare to obtain the camera
 * provider, then show, which inserts a PreviewView under the web view and makes the web view
 * transparent, then scan to arm one pending result. requestCameraBinding binds a Preview and an
 * ImageAnalysis only once both views share the same layout, and analyze fulfils the pending scan
 * when a code falls inside the scan region. geometryGeneration and regionRevision are bumped on
 * every rebinding, hide and region change, so frames and ML Kit results from an older state are
 * dropped. Future, post and ML Kit callbacks run on the main executor, while analyze runs on a
 * single-thread executor and shares only volatile fields and the analyzing flag with them.
 */
package com.telronor.nativebridge;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.camera.view.transform.CoordinateTransform;
import androidx.camera.view.transform.ImageProxyTransformFactory;
import androidx.camera.view.transform.OutputTransform;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own LifecycleOwner, so bindToLifecycle ties the camera to the registry below instead
 * of the activity. Moving it to RESUMED starts the bound use cases, and moving it back to CREATED
 * stops them.
 */
final class QrPreview implements LifecycleOwner {
  private final Activity activity;
  private final CordovaWebView cordovaWebView;
  /**
   * Color restored on hide when the web view background was not a plain ColorDrawable.
   */
  private final int defaultBackgroundColor;
  private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
  /**
   * A single thread means at most one analyze call runs at a time.
   */
  private final ExecutorService analyzer = Executors.newSingleThreadExecutor();
  private final BarcodeScanner scanner =
      BarcodeScanning.getClient(
          new BarcodeScannerOptions.Builder()
              .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_CODE_128)
              .build());
  /**
   * Set while one frame is inside ML Kit and cleared by finishFrame. Because process completes
   * asynchronously, this flag rather than the executor keeps at most one frame in flight.
   */
  private final AtomicBoolean analyzing = new AtomicBoolean();
  private final ImageProxyTransformFactory imageTransformFactory = new ImageProxyTransformFactory();
  private ProcessCameraProvider provider;
  private PreviewView previewView;
  private FrameLayout previewParent;
  private int originalBackgroundColor;
  private Drawable originalBackground;
  private Preview preview;
  private ImageAnalysis analysis;
  private Camera camera;
  private boolean showing;
  /**
   * Volatile because it is written on the main thread and read in analyze on the analyzer thread.
   */
  private volatile CallbackContext scanCallback;
  private CallbackContext showCallback;
  private boolean flashlight;
  private boolean destroyed;
  /**
   * Each analyzer captures the value current when it was set, so frames delivered by a replaced or
   * unbound analysis fail the equality check in analyze.
   */
  private volatile int geometryGeneration;
  private ScanRegion scanRegion;
  /**
   * Captured per frame and compared when the ML Kit result arrives, so a region changed meanwhile
   * discards that result.
   */
  private volatile long regionRevision;
  /**
   * Web view size and display rotation at the last successful bind; requestCameraBinding skips
   * rebinding while they still match.
   */
  private int bindingWidth;
  private int bindingHeight;
  private int bindingRotation;
  /**
   * Web view size and rotation when the region was accepted; invalidateStaleRegion drops the
   * region when any of them differ.
   */
  private int regionWidth;
  private int regionHeight;
  private int regionRotation;
  private View.OnLayoutChangeListener previewLayoutListener;
  private DisplayManager displayManager;
  private DisplayManager.DisplayListener displayListener;

  QrPreview(Activity activity, CordovaWebView cordovaWebView, int defaultBackgroundColor) {
    this.activity = activity;
    this.cordovaWebView = cordovaWebView;
    this.defaultBackgroundColor = defaultBackgroundColor;
    // Rotation-aware transform without crop maps the full frame in upright coordinates, the same
    // space ML Kit reports when given the rotation and that analyzedWidth/analyzedHeight describe.
    imageTransformFactory.setUsingRotationDegrees(true);
    imageTransformFactory.setUsingCropRect(false);
    // Starting at CREATED keeps the camera closed until show moves the registry to RESUMED.
    lifecycle.setCurrentState(Lifecycle.State.CREATED);
  }

  @Override
  public Lifecycle getLifecycle() {
    return lifecycle;
  }

  /**
   * Resolves the provider asynchronously on the main executor. On success it answers with a fixed
   * all-authorized object once a back camera exists; the runtime permission itself is checked in
   * show.
   */
  void prepare(CallbackContext callback) {
    if (destroyed) {
      TelroNorNative.fail(callback, "CAMERA_UNAVAILABLE", "Камера недоступна");
      return;
    }
    ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(activity);
    future.addListener(
        () -> {
          // destroy may run between the request and this listener.
          if (destroyed) return;
          try {
            provider = future.get();
            if (!provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
              TelroNorNative.fail(callback, "BACK_CAMERA_UNAVAILABLE", "Задняя камера недоступна");
              return;
            }
            JSONObject permission = new JSONObject();
            permission.put("authorized", true);
            permission.put("denied", false);
            permission.put("restricted", false);
            callback.success(permission);
          } catch (Exception error) {
            TelroNorNative.fail(callback, "CAMERA_UNAVAILABLE", "Не удалось подготовить камеру");
          }
        },
        ContextCompat.getMainExecutor(activity));
  }

  /**
   * Requires a provider from prepare. The first call stores the callback, which
   * requestCameraBinding answers after binding. Repeated calls succeed at once when a camera is
   * bound, and fail as busy while the bind is still pending.
   */
  void show(CallbackContext callback) {
    if (provider == null) {
      TelroNorNative.fail(callback, "CAMERA_ACCESS_DENIED", "Сначала разрешите доступ к камере");
      return;
    }
    if (activity.checkSelfPermission(Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {
      TelroNorNative.fail(callback, "CAMERA_ACCESS_DENIED", "Сначала разрешите доступ к камере");
      return;
    }
    try {
      ensurePreview();
      if (!showing) {
        showing = true;
        showCallback = callback;
        // The drawable is copied through its constant state so hide can put back the same
        // background; the color covers the plain-color case.
        Drawable background = cordovaWebView.getView().getBackground();
        originalBackgroundColor =
            background instanceof ColorDrawable
                ? ((ColorDrawable) background).getColor()
                : defaultBackgroundColor;
        originalBackground =
            background != null && background.getConstantState() != null
                ? background.getConstantState().newDrawable().mutate()
                : background;
        // The preview sits beneath the web view, so it is only visible through a transparent
        // background.
        cordovaWebView.getView().setBackgroundColor(Color.TRANSPARENT);
        syncPreviewLayout();
        previewView.setVisibility(PreviewView.VISIBLE);
        // Use cases bound while the owner is RESUMED start running immediately.
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        requestCameraBinding();
      } else if (camera != null) {
        callback.success();
      } else {
        TelroNorNative.fail(callback, "CAMERA_BUSY", "Камера ещё открывается");
      }
    } catch (Exception error) {
      // Clearing this first stops hide from failing the callback with CAMERA_CANCELLED, so it is
      // answered once with CAMERA_UNAVAILABLE below.
      showCallback = null;
      hide();
      TelroNorNative.fail(callback, "CAMERA_UNAVAILABLE", "Не удалось открыть камеру");
    }
  }

  void setScanRegion(JSONObject requestedRegion, CallbackContext callback) {
    // The region is cleared and the revision bumped before parsing, so in-flight results for the
    // old region are discarded even if the new one is rejected. With no region, analyze never
    // completes a scan.
    scanRegion = null;
    regionRevision++;
    if (requestedRegion == null) {
      callback.success();
      return;
    }
    try {
      ScanRegion parsed =
          new ScanRegion(
              requestedRegion.getDouble("left"),
              requestedRegion.getDouble("top"),
              requestedRegion.getDouble("right"),
              requestedRegion.getDouble("bottom"),
              requestedRegion.getDouble("viewportWidth"),
              requestedRegion.getDouble("viewportHeight"));
      View webView = cordovaWebView.getView();
      // The region is accepted only when its own viewport check agrees with the current web view
      // size and a display is attached; size and rotation are then recorded for
      // invalidateStaleRegion.
      if (!parsed.matchesViewport(webView.getWidth(), webView.getHeight())
          || webView.getDisplay() == null) {
        throw new IllegalArgumentException("Viewport is not ready");
      }
      scanRegion = parsed;
      regionWidth = webView.getWidth();
      regionHeight = webView.getHeight();
      regionRotation = webView.getDisplay().getRotation();
      callback.success();
    } catch (JSONException | IllegalArgumentException error) {
      TelroNorNative.fail(callback, "INVALID_SCAN_REGION", "Не удалось определить область сканирования");
    }
  }

  /**
   * Runs once. Adding the view at the web view's index puts it before the web view in the
   * FrameLayout, so it draws underneath, and it copies the web view's layout params.
   */
  private void ensurePreview() {
    if (previewView != null) return;
    View webView = cordovaWebView.getView();
    ViewGroup parent = (ViewGroup) webView.getParent();
    int index = parent.indexOfChild(webView);
    if (!(parent instanceof FrameLayout)) {
      throw new IllegalStateException("Cordova root must be a FrameLayout");
    }
    previewParent = (FrameLayout) parent;
    previewView = new PreviewView(activity);
    previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
    previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
    previewView.setKeepScreenOn(true);
    previewView.setVisibility(View.GONE);

    previewParent.addView(
        previewView,
        index,
        new FrameLayout.LayoutParams(
            (FrameLayout.LayoutParams) webView.getLayoutParams()));
    // One listener serves both views. Any layout change while showing re-syncs params and requests
    // a rebind, which returns early when the geometry is unchanged.
    previewLayoutListener =
        (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
          if (showing) {
            syncPreviewLayout();
            requestCameraBinding();
          }
        };
    webView.addOnLayoutChangeListener(previewLayoutListener);
    previewView.addOnLayoutChangeListener(previewLayoutListener);
    displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
    displayListener =
        new DisplayManager.DisplayListener() {
          @Override
          public void onDisplayAdded(int displayId) {}

          @Override
          public void onDisplayRemoved(int displayId) {}

          @Override
          public void onDisplayChanged(int displayId) {
            Display display = webView.getDisplay();
            if (showing && display != null && display.getDisplayId() == displayId) {
              requestCameraBinding();
            }
          }
        };
    // The main-looper handler keeps these callbacks on the same thread as the rest of the view
    // state.
    displayManager.registerDisplayListener(
        displayListener, new Handler(Looper.getMainLooper()));
  }

  /**
   * Checks the region synchronously, then posts the bind so it runs after the pending layout pass.
   * The posted task returns early until both views are laid out identically, and a later layout
   * change posts it again.
   */
  private void requestCameraBinding() {
    invalidateStaleRegion();
    previewView.post(
        () -> {
          if (!showing || destroyed) return;
          View webView = cordovaWebView.getView();
          if (!previewMatchesWebView()) return;
          Display display = webView.getDisplay();
          if (display == null) return;
          int width = webView.getWidth();
          int height = webView.getHeight();
          int rotation = display.getRotation();
          if (camera != null
              && bindingWidth == width
              && bindingHeight == height
              && bindingRotation == rotation) {
            return;
          }
          // The viewport stays null until PreviewView has a size. Putting it in the group aligns
          // the preview and analysis crops with what is on screen.
          ViewPort viewPort = previewView.getViewPort();
          if (viewPort == null) return;
          try {
            // Bumped before the old analyzer is cleared, so frames still queued from it are
            // rejected; the new analyzer captures the new value.
            geometryGeneration++;
            int generation = geometryGeneration;
            if (analysis != null) analysis.clearAnalyzer();
            if (preview != null && analysis != null) provider.unbind(preview, analysis);
            preview = new Preview.Builder().setTargetRotation(rotation).build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            analysis =
                new ImageAnalysis.Builder()
                    .setTargetRotation(rotation)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build();
            analysis.setAnalyzer(
                analyzer, image -> analyze(image, generation));
            UseCaseGroup group =
                new UseCaseGroup.Builder()
                    .setViewPort(viewPort)
                    .addUseCase(preview)
                    .addUseCase(analysis)
                    .build();
            // Replacing the binding drops torch state, so the remembered flashlight flag is
            // applied again below.
            camera =
                provider.bindToLifecycle(
                    this, CameraSelector.DEFAULT_BACK_CAMERA, group);
            bindingWidth = width;
            bindingHeight = height;
            bindingRotation = rotation;
            if (flashlight && camera.getCameraInfo().hasFlashUnit()) {
              camera.getCameraControl().enableTorch(true);
            }
            // A pending show is answered only after the first successful bind.
            CallbackContext completion = showCallback;
            if (completion != null) {
              showCallback = null;
              completion.success();
            }
          } catch (Exception error) {
            // An active scan is failed through failScan, which also hides; otherwise hide runs
            // directly. pendingShow is taken first so hide cannot cancel it, and it is failed here
            // with CAMERA_UNAVAILABLE.
            CallbackContext pendingShow = showCallback;
            showCallback = null;
            if (scanCallback != null) {
              failScan(scanCallback);
            } else {
              hide();
            }
            if (pendingShow != null) {
              TelroNorNative.fail(pendingShow, "CAMERA_UNAVAILABLE", "Не удалось открыть камеру");
            }
          }
        });
  }

  /**
   * Example: a region accepted at 1080x2340 in rotation 0 is cleared once the web view becomes
   * 2340x1080 in rotation 1, and the caller must set it again. Bumping the revision also voids
   * results already in flight.
   */
  private void invalidateStaleRegion() {
    View webView = cordovaWebView.getView();
    if (scanRegion != null
        && (regionWidth != webView.getWidth()
            || regionHeight != webView.getHeight()
            || webView.getDisplay() == null
            || regionRotation != webView.getDisplay().getRotation())) {
      scanRegion = null;
      regionRevision++;
    }
  }

  /**
   * True only when both views have finished layout and the preview has exactly the web view's
   * position and size, so preview coordinates equal the web view coordinates the region was given
   * in.
   */
  private boolean previewMatchesWebView() {
    View webView = cordovaWebView.getView();
    return previewView != null
        && webView.getWidth() > 0
        && webView.getHeight() > 0
        && !webView.isLayoutRequested()
        && !previewView.isLayoutRequested()
        && previewView.getLeft() == webView.getLeft()
        && previewView.getTop() == webView.getTop()
        && previewView.getWidth() == webView.getWidth()
        && previewView.getHeight() == webView.getHeight();
  }

  /**
   * Params are copied only when a field differs, because setLayoutParams requests a new layout
   * that would fire the layout listener again.
   */
  private void syncPreviewLayout() {
    if (previewView == null) return;
    FrameLayout.LayoutParams source =
        (FrameLayout.LayoutParams) cordovaWebView.getView().getLayoutParams();
    FrameLayout.LayoutParams target =
        (FrameLayout.LayoutParams) previewView.getLayoutParams();
    if (target.width == source.width
        && target.height == source.height
        && target.gravity == source.gravity
        && target.leftMargin == source.leftMargin
        && target.topMargin == source.topMargin
        && target.rightMargin == source.rightMargin
        && target.bottomMargin == source.bottomMargin
        && target.getMarginStart() == source.getMarginStart()
        && target.getMarginEnd() == source.getMarginEnd()) {
      return;
    }
    previewView.setLayoutParams(new FrameLayout.LayoutParams(source));
  }

  /**
   * Allows one outstanding scan on a bound camera. The callback is answered later by analyze,
   * failScan, or hide and cancel as cancelled.
   */
  void scan(CallbackContext callback) {
    if (!showing || camera == null) {
      TelroNorNative.fail(callback, "CAMERA_UNAVAILABLE", "Камера не открыта");
      return;
    }
    if (scanCallback != null) {
      TelroNorNative.fail(callback, "CAMERA_BUSY", "Сканирование уже выполняется");
      return;
    }
    scanCallback = callback;
  }

  private void analyze(ImageProxy imageProxy, int generation) {
    CallbackContext requestedScan = scanCallback;
    // compareAndSet comes last, so the flag is only taken when the cheaper checks pass.
    if (requestedScan == null
        || generation != geometryGeneration
        || !analyzing.compareAndSet(false, true)) {
      imageProxy.close();
      return;
    }
    try {
      if (imageProxy.getImage() == null) {
        finishFrame(imageProxy);
        return;
      }
      // Revision and transform are read while the frame is still open on this thread; the success
      // listener compares them later.
      long requestedRevision = regionRevision;
      OutputTransform analysisTransform = imageTransformFactory.getOutputTransform(imageProxy);
      int rotation = imageProxy.getImageInfo().getRotationDegrees();
      // Example: a 640x480 buffer at 90 degrees gives 480x640, the upright space in which ML Kit
      // corners are checked by barcodeCorners.
      int analyzedWidth = rotation % 180 == 0 ? imageProxy.getWidth() : imageProxy.getHeight();
      int analyzedHeight = rotation % 180 == 0 ? imageProxy.getHeight() : imageProxy.getWidth();
      InputImage image =
          InputImage.fromMediaImage(
              imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());
      scanner
          .process(image)
          .addOnSuccessListener(
              ContextCompat.getMainExecutor(activity),
              barcodes -> {
                // The result is discarded if the preview was hidden, the scan was replaced, a
                // rebind happened, or the region changed since this frame was taken.
                if (!showing
                    || scanCallback != requestedScan
                    || generation != geometryGeneration
                    || requestedRevision != regionRevision) return;
                invalidateStaleRegion();
                if (scanRegion == null
                    || !previewMatchesWebView()
                    || cordovaWebView.getView().getDisplay() == null) return;
                // If the bound geometry no longer matches the preview, this requests a rebind
                // instead of mapping through an outdated transform; the scan stays pending.
                if (bindingRotation != cordovaWebView.getView().getDisplay().getRotation()
                    || bindingWidth != previewView.getWidth()
                    || bindingHeight != previewView.getHeight()) {
                  requestCameraBinding();
                  return;
                }
                OutputTransform previewTransform = previewView.getOutputTransform();
                if (previewTransform == null) return;
                CoordinateTransform transform;
                try {
                  // Maps analysis-buffer coordinates to preview-view coordinates. If it cannot be
                  // built, this result is skipped and the scan stays pending.
                  transform = new CoordinateTransform(analysisTransform, previewTransform);
                } catch (RuntimeException ignored) {
                  return;
                }
                // The origin and points 100 units along each axis are mapped, and results are used
                // only when ScanRegion.uprightMapping accepts the mapped basis.
                float[] basis = {0, 0, 100, 0, 0, 100};
                transform.mapPoints(basis);
                if (!ScanRegion.uprightMapping(basis)) return;
                // The first code with a raw value and in-frame corners that lie inside the region
                // completes the scan. If none qualify, the scan waits for the next frame.
                for (Barcode barcode : barcodes) {
                  String value = barcode.getRawValue();
                  float[] corners = barcodeCorners(barcode, analyzedWidth, analyzedHeight);
                  if (value == null || corners == null) continue;
                  transform.mapPoints(corners);
                  if (!scanRegion.contains(corners, previewView.getWidth(), previewView.getHeight())) {
                    continue;
                  }
                  completeScan(value, false);
                  return;
                }
              })
          .addOnFailureListener(
              ContextCompat.getMainExecutor(activity), error -> failScan(requestedScan))
          .addOnCompleteListener(task -> finishFrame(imageProxy));
    } catch (RuntimeException error) {
      // Reached when process or setup throws before the listeners exist, so the frame is released
      // here and the failure goes to the main thread.
      finishFrame(imageProxy);
      activity.runOnUiThread(() -> failScan(requestedScan));
    }
  }

  /**
   * Returns eight floats, an x and y for each of four corners, in upright analyzed coordinates. It
   * returns null when any point is missing or lies outside 0..width or 0..height. Without corner
   * points it falls back to the bounding box.
   */
  private static float[] barcodeCorners(Barcode barcode, int width, int height) {
    Point[] points = barcode.getCornerPoints();
    if (points == null) {
      Rect boundingBox = barcode.getBoundingBox();
      if (boundingBox == null
          || boundingBox.left < 0
          || boundingBox.top < 0
          || boundingBox.right > width
          || boundingBox.bottom > height) {
        return null;
      }
      return ScanRegion.boundingCorners(
          boundingBox.left, boundingBox.top, boundingBox.right, boundingBox.bottom);
    }
    if (points.length != 4) return null;
    float[] result = new float[8];
    for (int index = 0; index < points.length; index++) {
      if (points[index] == null
          || points[index].x < 0
          || points[index].y < 0
          || points[index].x > width
          || points[index].y > height) {
        return null;
      }
      result[index * 2] = points[index].x;
      result[index * 2 + 1] = points[index].y;
    }
    return result;
  }

  private void finishFrame(ImageProxy imageProxy) {
    // The finally block clears the flag even if close throws, so later frames are not blocked.
    try {
      imageProxy.close();
    } finally {
      analyzing.set(false);
    }
  }

  private void failScan(CallbackContext callback) {
    // Only the still-pending callback is failed, so a late failure for a superseded scan does
    // nothing.
    if (scanCallback != callback) return;
    scanCallback = null;
    hide();
    TelroNorNative.fail(callback, "SCAN_FAILED", "Не удалось прочитать QR-код");
  }

  private void completeScan(String value, boolean cancelled) {
    CallbackContext completed = scanCallback;
    // Cleared before hide so hide runs its teardown instead of calling back into completeScan.
    scanCallback = null;
    hide();
    if (completed != null) {
      try {
        JSONObject result = new JSONObject();
        result.put("text", value);
        result.put("cancelled", cancelled);
        completed.success(result);
      } catch (JSONException error) {
        TelroNorNative.fail(completed, "SCAN_FAILED", "Не удалось прочитать QR-код");
      }
    }
  }

  /**
   * With a scan pending, this answers it as cancelled with empty text, and that path calls hide
   * again to do the teardown. Called while not showing, it only resets fields and unbinds anything
   * left bound.
   */
  void hide() {
    if (scanCallback != null) {
      completeScan("", true);
      return;
    }
    if (camera != null && camera.getCameraInfo().hasFlashUnit()) {
      camera.getCameraControl().enableTorch(false);
    }
    // Bumping both counters voids frames and ML Kit results still in flight.
    geometryGeneration++;
    scanRegion = null;
    regionRevision++;
    flashlight = false;
    if (analysis != null) analysis.clearAnalyzer();
    if (provider != null && preview != null && analysis != null) {
      provider.unbind(preview, analysis);
    }
    if (showing) {
      cordovaWebView.getView().setBackgroundColor(originalBackgroundColor);
      if (originalBackground != null) {
        cordovaWebView.getView().setBackground(originalBackground);
      }
      lifecycle.setCurrentState(Lifecycle.State.CREATED);
    }
    if (previewView != null) previewView.setVisibility(PreviewView.GONE);
    showing = false;
    CallbackContext pendingShow = showCallback;
    if (pendingShow != null) {
      showCallback = null;
      TelroNorNative.fail(pendingShow, "CAMERA_CANCELLED", "Открытие камеры отменено");
    }
    camera = null;
    preview = null;
    analysis = null;
  }

  void cancel() {
    completeScan("", true);
  }

  /**
   * Turning the light off succeeds as a no-op when there is no camera or flash unit. flashlight
   * changes only after the torch future succeeds, so rebinding reapplies only a confirmed state.
   */
  void setFlashlight(boolean enabled, CallbackContext callback) {
    if (camera == null || !camera.getCameraInfo().hasFlashUnit()) {
      if (!enabled) {
        callback.success();
        return;
      }
      TelroNorNative.fail(callback, "LIGHT_UNAVAILABLE", "Фонарик недоступен");
      return;
    }
    ListenableFuture<Void> result = camera.getCameraControl().enableTorch(enabled);
    result.addListener(
        () -> {
          try {
            result.get();
            flashlight = enabled;
            callback.success();
          } catch (Exception error) {
            TelroNorNative.fail(callback, "LIGHT_UNAVAILABLE", "Не удалось переключить фонарик");
          }
        },
        ContextCompat.getMainExecutor(activity));
  }

  /**
   * cancel tears down any showing preview first. The destroyed flag stops the prepare listener and
   * posted binds, and later prepare calls fail. After that it removes the listeners and view,
   * moves the lifecycle to DESTROYED, closes the scanner and shuts down the analyzer thread.
   */
  void destroy() {
    cancel();
    destroyed = true;
    if (previewLayoutListener != null) {
      cordovaWebView.getView().removeOnLayoutChangeListener(previewLayoutListener);
      if (previewView != null) previewView.removeOnLayoutChangeListener(previewLayoutListener);
    }
    if (displayManager != null && displayListener != null) {
      displayManager.unregisterDisplayListener(displayListener);
    }
    if (previewView != null) {
      previewParent.removeView(previewView);
    }
    lifecycle.setCurrentState(Lifecycle.State.DESTROYED);
    scanner.close();
    analyzer.shutdown();
  }
}
