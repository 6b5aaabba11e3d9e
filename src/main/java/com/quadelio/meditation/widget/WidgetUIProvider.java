package com.quadelio.meditation.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.quadelio.meditation.Statistics;

/**
 * Base class for drawing the image shown inside the widget.
 * 
 */
public abstract class WidgetUIProvider {


	
	/**
	 * Draws the meditation statistics onto the widget in the
	 * bitmap.
	 * 
	 * @param canvas
	 * 		Canvas to draw on to update the widget.
	 * @param dailyTargetInSeconds
	 * 		Daily goal in seconds.
	 * @param statistics
	 * 		Statistics to display.
	 */
	public abstract void drawWidget(Canvas canvas, int dailyTargetInSeconds, Statistics statistics);

	/**
	 * Create the image that is displayed to the user inside the widget.
	 * 
	 * @param dailyTargetInSeconds
	 * 		Daily goal in seconds.
	 * @param stats
	 * 		Statistics to display.
	 * @return
	 * 		Image to draw on home screen.
	 */
	public final Bitmap createUI(int dailyTargetInSeconds, Statistics stats) {
		// The bitmap is fixed at 120x120 pixels. drawWidget implementations take part of their
		// layout from the canvas size, so changing these moves what they draw.
		int width = 120;
		int height = 120;
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas bitmapAsCanvas = new Canvas(bm);
		// A new bitmap is created and drawn on each call.
		drawWidget(bitmapAsCanvas, dailyTargetInSeconds, stats);
		return bm;
	}
	
}
