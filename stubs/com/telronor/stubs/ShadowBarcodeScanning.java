/*
 * Serves every BarcodeScanning.getClient call with a scanner that copies the first plane of each
 * camera frame row by row, using its row stride, into a luminance buffer and decodes it with
 * ZXing, reporting at most one QR code and one Code 128 code per frame, with corner points turned
 * by the frame's rotation.
 */
package com.telronor.stubs;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.detector.Detector;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for ML Kit's barcode scanner, whose native decoder can't load on this JVM: each frame
 * goes to ZXing for QR and Code 128 codes, each found with its raw value and its corner points in
 * the frame's upright coordinates.
 */
@Implements(BarcodeScanning.class)
public class ShadowBarcodeScanning {
    @Implementation
    protected static BarcodeScanner getClient(BarcodeScannerOptions options) {
        // The options are ignored, so every client looks for QR and Code 128 whatever formats were
        // asked for, unlike ML Kit, which keeps to the formats set in the options.
        return new ZxingScanner();
    }

    static final class ZxingScanner implements BarcodeScanner {
        @Override
        public Task<List<Barcode>> process(InputImage input) {
            Image image = input.getMediaImage();
            // Only an InputImage backed by a camera Image is read; every other process overload
            // except process(Image, int) fails with UnsupportedOperationException, whereas ML Kit
            // also reads bitmaps and byte buffers.
            if (image == null) return Tasks.forException(new IllegalArgumentException("Only camera frames are read"));
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer().duplicate();
            byte[] luminance = new byte[width * height];
            for (int row = 0; row < height; row++) {
                buffer.position(row * plane.getRowStride());
                buffer.get(luminance, row * width, width);
            }
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)));
            Upright upright = new Upright(width, height, input.getRotationDegrees());
            List<Barcode> barcodes = new ArrayList<>();
            try {
                DetectorResult detected = new Detector(bitmap.getBlackMatrix()).detect();
                String text = new Decoder().decode(detected.getBits()).getText();
                // Finder centres (bottom-left, top-left, top-right) sit 3.5 modules inside the corners.
                ResultPoint[] centres = detected.getPoints();
                float span = detected.getBits().getWidth() - 7;
                float ux = (centres[2].getX() - centres[1].getX()) / span;
                float uy = (centres[2].getY() - centres[1].getY()) / span;
                float vx = (centres[0].getX() - centres[1].getX()) / span;
                float vy = (centres[0].getY() - centres[1].getY()) / span;
                float x = centres[1].getX() - 3.5f * (ux + vx);
                float y = centres[1].getY() - 3.5f * (uy + vy);
                float across = span + 7;
                barcodes.add(barcode(text, Barcode.FORMAT_QR_CODE, upright.points(x, y, x + across * ux, y + across * uy,
                        x + across * (ux + vx), y + across * (uy + vy), x + across * vx, y + across * vy)));
            } catch (ReaderException ignored) {
                // No QR code in this frame.
            }
            try {
                Result found = new Code128Reader().decode(bitmap);
                ResultPoint[] ends = found.getResultPoints();
                int top = (int) ends[0].getY();
                int bottom = top;
                while (top > 0 && rowReads(bitmap, top - 1, found.getText())) top--;
                while (bottom < height - 1 && rowReads(bitmap, bottom + 1, found.getText())) bottom++;
                float left = ends[0].getX();
                float right = ends[1].getX();
                barcodes.add(barcode(found.getText(), Barcode.FORMAT_CODE_128,
                        upright.points(left, top, right, top, right, bottom + 1, left, bottom + 1)));
            } catch (ReaderException ignored) {
                // No Code 128 code in this frame.
            }
            return Tasks.forResult(barcodes);
        }

        private static boolean rowReads(BinaryBitmap bitmap, int row, String text) {
            try {
                return text.equals(new Code128Reader().decodeRow(row, bitmap.getBlackRow(row, null), null).getText());
            } catch (ReaderException error) {
                return false;
            }
        }

        @Override
        public Task<List<Barcode>> process(Image image, int rotationDegrees) {
            return process(InputImage.fromMediaImage(image, rotationDegrees));
        }

        @Override
        public Task<List<Barcode>> process(MlImage image) {
            return unsupported();
        }

        @Override
        public Task<List<Barcode>> process(Bitmap bitmap, int rotationDegrees) {
            return unsupported();
        }

        @Override
        public Task<List<Barcode>> process(Image image, int rotationDegrees, android.graphics.Matrix matrix) {
            return unsupported();
        }

        @Override
        public Task<List<Barcode>> process(ByteBuffer buffer, int width, int height, int rotationDegrees, int format) {
            return unsupported();
        }

        private static Task<List<Barcode>> unsupported() {
            return Tasks.forException(new UnsupportedOperationException("Only camera frames are read"));
        }

        @Override
        public int getDetectorType() {
            return 1;
        }

        @Override
        public Feature[] getOptionalFeatures() {
            return new Feature[0];
        }

        @Override
        public void close() {
        }
    }

    /** Turns buffer points into the frame's upright coordinates, as a rotation turns the frame. */
    private static final class Upright {
        private final int width;
        private final int height;
        private final int rotation;

        Upright(int width, int height, int rotation) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }

        Point[] points(float... xy) {
            Point[] points = new Point[xy.length / 2];
            for (int index = 0; index < points.length; index++) {
                int x = Math.round(xy[index * 2]);
                int y = Math.round(xy[index * 2 + 1]);
                switch (rotation) {
                    case 90: points[index] = new Point(height - y, x); break;
                    case 180: points[index] = new Point(width - x, height - y); break;
                    case 270: points[index] = new Point(y, width - x); break;
                    default: points[index] = new Point(x, y); break;
                }
            }
            return points;
        }
    }

    private static Barcode barcode(String text, int format, Point[] corners) {
        Rect box = new Rect(corners[0].x, corners[0].y, corners[0].x, corners[0].y);
        for (Point corner : corners) box.union(corner.x, corner.y);
        return new Barcode(new BarcodeSource() {
            @Override public int getFormat() { return format; }
            // Every value is reported as TYPE_TEXT with no parsed URL, Wi-Fi or other structured
            // value, whereas ML Kit classifies the content it reads.
            @Override public int getValueType() { return Barcode.TYPE_TEXT; }
            @Override public Rect getBoundingBox() { return box; }
            @Override public Barcode.CalendarEvent getCalendarEvent() { return null; }
            @Override public Barcode.ContactInfo getContactInfo() { return null; }
            @Override public Barcode.DriverLicense getDriverLicense() { return null; }
            @Override public Barcode.Email getEmail() { return null; }
            @Override public Barcode.GeoPoint getGeoPoint() { return null; }
            @Override public Barcode.Phone getPhone() { return null; }
            @Override public Barcode.Sms getSms() { return null; }
            @Override public Barcode.UrlBookmark getUrl() { return null; }
            @Override public Barcode.WiFi getWifi() { return null; }
            @Override public String getDisplayValue() { return text; }
            @Override public String getRawValue() { return text; }
            @Override public byte[] getRawBytes() { return text.getBytes(StandardCharsets.UTF_8); }
            @Override public Point[] getCornerPoints() { return corners; }
        });
    }
}
