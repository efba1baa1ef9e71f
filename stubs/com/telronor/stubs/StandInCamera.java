/*
 * Stands in for CameraX's single back camera so that frames can be pushed into a running
 * ImageAnalysis. config() clears the registered readers and the torch flag, then builds a
 * CameraXConfig whose factory always hands back the same Camera. The use case config gives
 * ImageAnalysis a FrameReader, which registers itself so that show() can reach it. show() wraps
 * each luminance array in a YUV frame with neutral chroma; a full frame is 1280 × 720 = 921600
 * bytes. enableTorch() records its value in the static flag that torch() reads, so call config()
 * before binding.
 */
package com.telronor.stubs;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.CameraIdentifier;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.DynamicRange;
import androidx.camera.core.ExposureState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.camera.core.concurrent.CameraCoordinator;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraControlInternal;
import androidx.camera.core.impl.CameraDeviceSurfaceManager;
import androidx.camera.core.impl.CameraFactory;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.ConstantObservable;
import androidx.camera.core.impl.EncoderProfilesProvider;
import androidx.camera.core.impl.ImageAnalysisConfig;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.impl.LiveDataObservable;
import androidx.camera.core.impl.Observable;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.Quirks;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.StreamSpec;
import androidx.camera.core.impl.SurfaceConfig;
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.Timebase;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;
import androidx.camera.core.impl.utils.CameraOrientationUtil;
import androidx.camera.core.impl.utils.ExifData;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.core.internal.ImmutableZoomState;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Stand-in for the phone's back camera, a device these machines lack, as CameraX sees one:
 * config() gives CameraX one back camera (sensor at 90 degrees, a torch) that binds the real use
 * cases, and show() hands ImageAnalysis a frame, a YUV image with the luminance that the run gives.
 */
public final class StandInCamera {
    /** The sensor's buffer size; upright at 90 degrees it is 720 wide and 1280 high. */
    public static final Size SENSOR = new Size(1280, 720);
    private static final String ID = "0";

    private static final List<FrameReader> READERS = Collections.synchronizedList(new ArrayList<>());
    private static volatile boolean torch;

    private StandInCamera() {
    }

    public static CameraXConfig config() {
        READERS.clear();
        torch = false;
        Camera camera = new Camera();
        return new CameraXConfig.Builder()
                .setCameraFactoryProvider((context, threadConfig, limiter, timeout, xConfig, calculator) ->
                        new Factory(camera))
                .setDeviceSurfaceManagerProvider((context, manager, ids) -> new SurfaceManager())
                .setUseCaseConfigFactoryProvider(context -> StandInCamera::useCaseConfig)
                .build();
    }

    public static boolean torch() {
        return torch;
    }

    /** Puts a frame in front of the camera: luminance rows of SENSOR's width, top to bottom. */
    public static void show(byte[] luminance) {
        synchronized (READERS) {
            for (FrameReader reader : READERS) reader.deliver(new Frame(luminance));
        }
    }

    private static Config useCaseConfig(UseCaseConfigFactory.CaptureType type, int mode) {
        MutableOptionsBundle config = MutableOptionsBundle.create();
        config.insertOption(UseCaseConfig.OPTION_DEFAULT_SESSION_CONFIG, SessionConfig.defaultEmptySessionConfig());
        config.insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, (size, useCase, builder) -> { });
        config.insertOption(UseCaseConfig.OPTION_DEFAULT_CAPTURE_CONFIG, CaptureConfig.defaultEmptyCaptureConfig());
        config.insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, (useCase, builder) -> { });
        if (type == UseCaseConfigFactory.CaptureType.IMAGE_ANALYSIS) {
            // ImageAnalysis reads its frames from this camera's reader.
            config.insertOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER,
                    (width, height, format, depth, usage) -> new FrameReader());
        }
        return OptionsBundle.from(config);
    }

    private static final class Factory implements CameraFactory {
        private final Camera camera;

        Factory(Camera camera) {
            this.camera = camera;
        }

        @Override
        public CameraInternal getCamera(String cameraId) {
            return camera;
        }

        @Override
        public Set<String> getAvailableCameraIds() {
            return Set.of(ID);
        }

        @Override
        public CameraCoordinator getCameraCoordinator() {
            return new Coordinator();
        }

        @Override
        public Object getCameraManager() {
            return null;
        }

        @Override
        public Observable<List<CameraIdentifier>> getCameraPresenceSource() {
            return ConstantObservable.withValue(List.of(CameraIdentifier.create(ID)));
        }

        @Override
        public void onCameraIdsUpdated(List<String> cameraIds) {
        }
    }

    private static final class Coordinator implements CameraCoordinator {
        private int mode = CAMERA_OPERATING_MODE_SINGLE;

        @Override
        public List<List<CameraSelector>> getConcurrentCameraSelectors() {
            return List.of();
        }

        @Override
        public List<CameraInfo> getActiveConcurrentCameraInfos() {
            return List.of();
        }

        @Override
        public void setActiveConcurrentCameraInfos(List<CameraInfo> infos) {
        }

        @Override
        public String getPairedConcurrentCameraId(String cameraId) {
            return null;
        }

        @Override
        public int getCameraOperatingMode() {
            return mode;
        }

        @Override
        public void setCameraOperatingMode(int cameraOperatingMode) {
            mode = cameraOperatingMode;
        }

        @Override
        public void addListener(ConcurrentCameraModeListener listener) {
        }

        @Override
        public void removeListener(ConcurrentCameraModeListener listener) {
        }

        @Override
        public void shutdown() {
        }

        @Override
        public void onCamerasUpdated(List<String> cameraIds) {
        }
    }

    private static final class SurfaceManager implements CameraDeviceSurfaceManager {
        @Override
        public SurfaceConfig transformSurfaceConfig(int cameraMode, String cameraId, int imageFormat, Size size,
                                                    androidx.camera.core.impl.StreamUseCase streamUseCase) {
            // Every request is put in the PREVIEW size class whatever size it asks for, unlike
            // CameraX's real surface manager, which classes each surface by its size.
            return SurfaceConfig.create(SurfaceConfig.getConfigType(imageFormat), SurfaceConfig.ConfigSize.PREVIEW);
        }

        @Override
        public SurfaceStreamSpecQueryResult getSuggestedStreamSpecs(
                int cameraMode, String cameraId, List<androidx.camera.core.impl.AttachedSurfaceInfo> existing,
                Map<UseCaseConfig<?>, List<Size>> sizes, boolean stabilization, boolean video,
                boolean featureCombination, boolean findMaxFrameRate) {
            Map<UseCaseConfig<?>, StreamSpec> specs = new HashMap<>();
            // Every use case is given the full SENSOR size, whichever sizes it listed, where
            // CameraX's real manager picks sizes from the device's supported stream combinations.
            for (UseCaseConfig<?> config : sizes.keySet()) specs.put(config, StreamSpec.builder(SENSOR).build());
            return new SurfaceStreamSpecQueryResult(specs, Map.of(), 30);
        }

        @Override
        public void onCamerasUpdated(List<String> cameraIds) {
        }
    }

    private static final class Camera implements CameraInternal {
        private final LiveDataObservable<State> state = new LiveDataObservable<>();
        private final Info info = new Info();
        private final Control control = new Control(info);

        Camera() {
            state.postValue(State.CLOSED);
        }

        @Override
        public void open() {
            // The state goes straight from CLOSED to OPEN, with no OPENING step as a real camera
            // reports.
            state.postValue(State.OPEN);
        }

        @Override
        public void close() {
            state.postValue(State.CLOSED);
        }

        @Override
        public ListenableFuture<Void> release() {
            return Futures.immediateFuture(null);
        }

        @Override
        public Observable<State> getCameraState() {
            return state;
        }

        @Override
        public void attachUseCases(Collection<UseCase> useCases) {
        }

        @Override
        public void detachUseCases(Collection<UseCase> useCases) {
        }

        @Override
        public CameraControlInternal getCameraControlInternal() {
            return control;
        }

        @Override
        public CameraInfoInternal getCameraInfoInternal() {
            return info;
        }

        @Override
        public void onUseCaseActive(UseCase useCase) {
        }

        @Override
        public void onUseCaseInactive(UseCase useCase) {
        }

        @Override
        public void onUseCaseUpdated(UseCase useCase) {
        }

        @Override
        public void onUseCaseReset(UseCase useCase) {
        }
    }

    private static final class Control implements CameraControlInternal {
        private final Info info;

        Control(Info info) {
            this.info = info;
        }

        @Override
        public ListenableFuture<Void> enableTorch(boolean enabled) {
            torch = enabled;
            // Torch changes take effect at once and the future is already complete, where a real
            // camera completes it after the capture request is applied.
            info.torchState.postValue(enabled ? 1 : 0);
            return Futures.immediateFuture(null);
        }

        @Override
        public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
            // Focus and metering never run; the result is the empty instance, which reports no
            // successful focus.
            return Futures.immediateFuture(FocusMeteringResult.emptyInstance());
        }

        @Override
        public ListenableFuture<Void> cancelFocusAndMetering() {
            return Futures.immediateFuture(null);
        }

        @Override
        public ListenableFuture<Void> setZoomRatio(float ratio) {
            // The ratio is ignored, and getZoomState() keeps reporting a ratio of 1.
            return Futures.immediateFuture(null);
        }

        @Override
        public ListenableFuture<Void> setLinearZoom(float linearZoom) {
            return Futures.immediateFuture(null);
        }

        @Override
        public ListenableFuture<Integer> setExposureCompensationIndex(int value) {
            return Futures.immediateFuture(value);
        }

        @Override
        public int getFlashMode() {
            return androidx.camera.core.ImageCapture.FLASH_MODE_OFF;
        }

        @Override
        public void setFlashMode(int flashMode) {
        }

        @Override
        public void addZslConfig(SessionConfig.Builder builder) {
        }

        @Override
        public void clearZslConfig() {
        }

        @Override
        public void setZslDisabledByUserCaseConfig(boolean disabled) {
        }

        @Override
        public boolean isZslDisabledByByUserCaseConfig() {
            return false;
        }

        @Override
        public ListenableFuture<List<Void>> submitStillCaptureRequests(List<CaptureConfig> configs, int mode, int flash) {
            return Futures.immediateFuture(List.of());
        }

        @Override
        public SessionConfig getSessionConfig() {
            return SessionConfig.defaultEmptySessionConfig();
        }

        @Override
        public void addInteropConfig(Config config) {
        }

        @Override
        public void clearInteropConfig() {
        }

        @Override
        public Config getInteropConfig() {
            return OptionsBundle.emptyBundle();
        }
    }

    private static final class Info implements CameraInfoInternal {
        final MutableLiveData<Integer> torchState = new MutableLiveData<>(0);

        @Override
        public int getLensFacing() {
            return CameraSelector.LENS_FACING_BACK;
        }

        @Override
        public int getSensorRotationDegrees() {
            return 90;
        }

        @Override
        public int getSensorRotationDegrees(int relativeRotation) {
            return CameraOrientationUtil.getRelativeImageRotation(
                    CameraOrientationUtil.surfaceRotationToDegrees(relativeRotation), 90, true);
        }

        @Override
        public boolean hasFlashUnit() {
            return true;
        }

        @Override
        public LiveData<Integer> getTorchState() {
            return torchState;
        }

        @Override
        public LiveData<ZoomState> getZoomState() {
            return new MutableLiveData<>(ImmutableZoomState.create(1, 1, 1, 0));
        }

        @Override
        public ExposureState getExposureState() {
            // CameraX's real CameraInfo never returns null here, so a caller that reads exposure
            // from this camera gets a NullPointerException.
            return null;
        }

        @Override
        public LiveData<CameraState> getCameraState() {
            // A fresh OPEN state is reported whatever the Camera's own open() and close() have
            // set.
            return new MutableLiveData<>(CameraState.create(CameraState.Type.OPEN));
        }

        @Override
        public String getImplementationType() {
            return CameraInfo.IMPLEMENTATION_TYPE_FAKE;
        }

        @Override
        public String getCameraId() {
            return ID;
        }

        @Override
        public Object getCameraCharacteristics() {
            return null;
        }

        @Override
        public Object getPhysicalCameraCharacteristics(String physicalCameraId) {
            return null;
        }

        @Override
        public void addSessionCaptureCallback(Executor executor, CameraCaptureCallback callback) {
        }

        @Override
        public void removeSessionCaptureCallback(CameraCaptureCallback callback) {
        }

        @Override
        public Quirks getCameraQuirks() {
            return new Quirks(List.of());
        }

        @Override
        public EncoderProfilesProvider getEncoderProfilesProvider() {
            return EncoderProfilesProvider.EMPTY;
        }

        @Override
        public Timebase getTimebase() {
            return Timebase.UPTIME;
        }

        @Override
        public Set<Integer> getSupportedOutputFormats() {
            return Set.of(ImageFormat.PRIVATE, ImageFormat.YUV_420_888, ImageFormat.JPEG);
        }

        @Override
        public List<Size> getSupportedResolutions(int format) {
            return List.of(SENSOR);
        }

        @Override
        public List<Size> getSupportedHighResolutions(int format) {
            return List.of();
        }

        @Override
        public Set<DynamicRange> getSupportedDynamicRanges() {
            return Set.of(DynamicRange.SDR);
        }

        @Override
        public boolean isHighSpeedSupported() {
            return false;
        }

        @Override
        public Set<Range<Integer>> getSupportedHighSpeedFrameRateRanges() {
            return Set.of();
        }

        @Override
        public Set<Range<Integer>> getSupportedHighSpeedFrameRateRangesFor(Size size) {
            return Set.of();
        }

        @Override
        public List<Size> getSupportedHighSpeedResolutions() {
            return List.of();
        }

        @Override
        public List<Size> getSupportedHighSpeedResolutionsFor(Range<Integer> range) {
            return List.of();
        }

        @Override
        public Rect getSensorRect() {
            return new Rect(0, 0, SENSOR.getWidth(), SENSOR.getHeight());
        }

        @Override
        public boolean isPreviewStabilizationSupported() {
            return false;
        }

        @Override
        public boolean isVideoStabilizationSupported() {
            return false;
        }
    }

    /** The reader that ImageAnalysis takes its frames from. */
    private static final class FrameReader implements ImageReaderProxy {
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private OnImageAvailableListener listener;
        private Executor executor;
        private ImageProxy latest;

        FrameReader() {
            READERS.add(this);
        }

        synchronized void deliver(ImageProxy frame) {
            if (listener == null) {
                // With no listener, each frame is closed and dropped, so frames shown before
                // ImageAnalysis sets its listener are lost.
                frame.close();
                return;
            }
            if (latest != null) latest.close();
            latest = frame;
            OnImageAvailableListener current = listener;
            executor.execute(() -> current.onImageAvailable(this));
        }

        @Override
        public synchronized ImageProxy acquireLatestImage() {
            ImageProxy frame = latest;
            latest = null;
            return frame;
        }

        @Override
        public ImageProxy acquireNextImage() {
            // Unlike an Android ImageReader, which hands back its oldest queued image, this
            // returns the same newest frame, because deliver() keeps only one frame.
            return acquireLatestImage();
        }

        @Override
        public void close() {
            READERS.remove(this);
        }

        @Override
        public int getHeight() {
            return SENSOR.getHeight();
        }

        @Override
        public int getWidth() {
            return SENSOR.getWidth();
        }

        @Override
        public int getImageFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getMaxImages() {
            return 4;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public synchronized void setOnImageAvailableListener(OnImageAvailableListener listener, Executor executor) {
            this.listener = listener;
            this.executor = executor;
        }

        @Override
        public synchronized void clearOnImageAvailableListener() {
            listener = null;
        }
    }

    /** One YUV_420_888 frame: the given luminance, neutral colour. */
    private static final class Frame implements ImageProxy {
        private final YuvImage image;
        private Rect crop = new Rect(0, 0, SENSOR.getWidth(), SENSOR.getHeight());

        Frame(byte[] luminance) {
            image = new YuvImage(luminance);
        }

        @Override
        public void close() {
        }

        @Override
        public Rect getCropRect() {
            return crop;
        }

        @Override
        public void setCropRect(Rect rect) {
            crop = rect == null ? new Rect(0, 0, getWidth(), getHeight()) : rect;
        }

        @Override
        public int getFormat() {
            return image.getFormat();
        }

        @Override
        public int getHeight() {
            return image.getHeight();
        }

        @Override
        public int getWidth() {
            return image.getWidth();
        }

        @Override
        public PlaneProxy[] getPlanes() {
            PlaneProxy[] planes = new PlaneProxy[3];
            for (int index = 0; index < planes.length; index++) {
                Image.Plane plane = image.getPlanes()[index];
                planes[index] = new PlaneProxy() {
                    @Override
                    public int getRowStride() {
                        return plane.getRowStride();
                    }

                    @Override
                    public int getPixelStride() {
                        return plane.getPixelStride();
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        return plane.getBuffer();
                    }
                };
            }
            return planes;
        }

        @Override
        public ImageInfo getImageInfo() {
            return new ImageInfo() {
                @Override
                public TagBundle getTagBundle() {
                    return TagBundle.emptyBundle();
                }

                @Override
                public long getTimestamp() {
                    return image.getTimestamp();
                }

                @Override
                public int getRotationDegrees() {
                    return 90;
                }

                @Override
                public Matrix getSensorToBufferTransformMatrix() {
                    return new Matrix();
                }

                @Override
                public void populateExifData(ExifData.Builder builder) {
                }
            };
        }

        @Override
        public Image getImage() {
            return image;
        }
    }

    /** The frame's android.media.Image, as a camera hands it over. */
    private static final class YuvImage extends Image {
        private final Plane[] planes;
        private final long timestamp = System.nanoTime();

        YuvImage(byte[] luminance) {
            int width = SENSOR.getWidth();
            byte[] chroma = new byte[luminance.length / 4];
            java.util.Arrays.fill(chroma, (byte) 128);
            planes = new Plane[] {plane(luminance, width), plane(chroma, width / 2), plane(chroma.clone(), width / 2)};
        }

        private static Plane plane(byte[] bytes, int rowStride) {
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(bytes);
                }
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return SENSOR.getWidth();
        }

        @Override
        public int getHeight() {
            return SENSOR.getHeight();
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public void close() {
        }
    }
}
