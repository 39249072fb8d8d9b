/*
 * Keeps the latest waveform bytes and redraws; onDraw maps them to connected line segments that
 * span the view's width, centred on its middle.
 */
package com.lantetro.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the playing sound's waveform, as the Visualizer hands it over, as one line across the view.
 */
public class VisualizerView extends View {

	private byte[] mBytes;
	private float[] mPoints;
	private final Paint mPaint = new Paint();

	public VisualizerView(Context context) {
		super(context);
		mPaint.setStrokeWidth(2f);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.rgb(0, 160, 255));
	}

	public void updateVisualizer(byte[] bytes) {
		mBytes = bytes;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBytes == null || mBytes.length < 2) {
			return;
		}
		// Each segment needs four floats (x0, y0, x1, y1), so n samples give n-1 segments; the
		// array grows only when it is too small.
		if (mPoints == null || mPoints.length < (mBytes.length - 1) * 4) {
			mPoints = new float[(mBytes.length - 1) * 4];
		}
		int width = getWidth();
		int height = getHeight();
		// Waveform bytes are unsigned 8-bit samples, 128 being silence.
		for (int i = 0; i < mBytes.length - 1; i++) {
			mPoints[i * 4] = width * i / (float) (mBytes.length - 1);
			// Adding 128 and narrowing to byte turns an unsigned sample into a signed offset: 128
			// (stored as -128) becomes 0, the centre line; 255 becomes 127, near the bottom; 0
			// becomes -128, the top edge.
			mPoints[i * 4 + 1] = height / 2f + ((byte) (mBytes[i] + 128)) * (height / 2f) / 128;
			mPoints[i * 4 + 2] = width * (i + 1) / (float) (mBytes.length - 1);
			mPoints[i * 4 + 3] = height / 2f + ((byte) (mBytes[i + 1] + 128)) * (height / 2f) / 128;
		}
		canvas.drawLines(mPoints, mPaint);
	}
}
