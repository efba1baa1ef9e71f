/*
 * Holds a scan rectangle as fractions of a viewport with a given CSS size, and checks detected
 * corner quads against it. The constructor throws for any non-finite value, an edge outside 0–1, a
 * zero or inverted span, or a non-positive size. matchesViewport gates contains, so a quad is only
 * accepted on a viewport whose shape matches the CSS size. Two static helpers build rectangle
 * corners and check that a three-point mapping is axis-aligned.
 */
package com.telronor.nativebridge;

final class ScanRegion {
	private final double left;
	private final double top;
	private final double right;
	private final double bottom;
	private final double cssWidth;
	private final double cssHeight;

	ScanRegion(double left, double top, double right, double bottom, double cssWidth, double cssHeight) {
		if (!Double.isFinite(left) || !Double.isFinite(top) || !Double.isFinite(right) || !Double.isFinite(bottom) || !Double.isFinite(cssWidth) || !Double.isFinite(cssHeight) || left < 0 || top < 0 || right > 1 || bottom > 1 || left >= right || top >= bottom || cssWidth <= 0 || cssHeight <= 0) throw new IllegalArgumentException("Invalid scan region");
		this.left = left; this.top = top; this.right = right; this.bottom = bottom; this.cssWidth = cssWidth; this.cssHeight = cssHeight;
	}

	boolean matchesViewport(int width, int height) {
		// Compares aspect ratios by cross-multiplying, with a tolerance of twice the larger side.
		// For CSS 360×640, a 1080×1920 viewport gives a difference of 0 and passes. A 1080×1900
		// viewport gives 691200 − 684000 = 7200, which exceeds 3800, so it fails.
		return width > 0 && height > 0 && Math.abs(width * cssHeight - height * cssWidth) <= Math.max(width, height) * 2.0;
	}

	/**
	 * Expects four corners as x,y pairs in viewport pixels; every corner must lie inside the
	 * scaled rectangle. The (index + 2) % length term picks the next corner, so the last corner
	 * pairs with the first.
	 */
	boolean contains(float[] points, int viewportWidth, int viewportHeight) {
		if (!matchesViewport(viewportWidth, viewportHeight) || points == null || points.length != 8) return false;
		double area = 0;
		for (int index = 0; index < points.length; index += 2) {
			float x = points[index];
			float y = points[index + 1];
			if (!Float.isFinite(x) || !Float.isFinite(y) || x < left * viewportWidth || x > right * viewportWidth || y < top * viewportHeight || y > bottom * viewportHeight) return false;
			// Shoelace sum over the quad; zero means the corners are degenerate.
			area += (double) x * points[(index + 2) % points.length + 1] - (double) y * points[(index + 2) % points.length];
		}
		return Math.abs(area) > 0;
	}

	/**
	 * Corners run top-left, top-right, bottom-right, bottom-left. Null for an empty or inverted
	 * rectangle.
	 */
	static float[] boundingCorners(int bufferLeft, int bufferTop, int bufferRight, int bufferBottom) {
		if (bufferLeft >= bufferRight || bufferTop >= bufferBottom) return null;
		return new float[] { bufferLeft, bufferTop, bufferRight, bufferTop, bufferRight, bufferBottom, bufferLeft, bufferBottom };
	}

	/**
	 * Reads three points: an origin, a point along x and a point along y. Both spans must be
	 * positive and equal within 1% of the larger, and the other two coordinates must stay within
	 * that tolerance of the origin, so there is no rotation, flip or uneven scaling. For example,
	 * (0,0), (100,0), (0,100.5) has a tolerance of 1.005 and a difference of 0.5, so it passes.
	 */
	static boolean uprightMapping(float[] mapped) {
		if (mapped == null || mapped.length != 6) return false;
		for (float point : mapped) if (!Float.isFinite(point)) return false;
		float width = mapped[2] - mapped[0];
		float height = mapped[5] - mapped[1];
		float tolerance = Math.max(width, height) * 0.01f;
		return width > 0 && height > 0 && Math.abs(width - height) <= tolerance && Math.abs(mapped[3] - mapped[1]) <= tolerance && Math.abs(mapped[4] - mapped[0]) <= tolerance;
	}
}
