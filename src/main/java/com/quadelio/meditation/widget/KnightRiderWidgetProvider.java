package com.quadelio.meditation.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.quadelio.meditation.Log;
import com.quadelio.meditation.Statistics;

/**
 * Widget look with a bordered background, a vertical progress bar for the
 * daily target and the current and longest sequences as text.
 * 
 */
public class KnightRiderWidgetProvider extends WidgetUIProvider {


	/**
	 * Width of the status bar.
	 */
	private static final int STATUS_BAR_WIDTH = 20;

	/**
	 * Width of the border around the rectangular display region.
	 */
	private static final int BORDER_WIDTH = 5;

	/**
	 * Paint to use when drawing the border around the display. A simple dark
	 * grey.
	 */
	private final static Paint BORDER_PAINT = new Paint();
	static {
		BORDER_PAINT.setAntiAlias(true);
		BORDER_PAINT.setColor(Color.DKGRAY);
	}

	/**
	 * Paint to use when drawing the central status area of the controls.
	 */
	private final static Paint CENTRE_PAINT = new Paint();
	static {
		CENTRE_PAINT.setAntiAlias(true);
		CENTRE_PAINT.setColor(Color.BLACK);
	}

	/**
	 * Paint for the bit of the status bar representing completed time.
	 */
	private final static Paint COMPLETED_PAINT = new Paint();
	static {
		COMPLETED_PAINT.setAntiAlias(true);
		COMPLETED_PAINT.setColor(Color.parseColor("#00AADE"));
	}
	/**
	 * Paint for the bit of the status bar representing outstanding time
	 */
	private final static Paint OUTSTANDING_PAINT = new Paint();
	static {
		OUTSTANDING_PAINT.setAntiAlias(true);
		OUTSTANDING_PAINT.setColor(Color.LTGRAY);
	}

	/**
	 * Paint for the text
	 */
	private final static Paint TEXT_PAINT = new Paint();
	static {
		TEXT_PAINT.setColor(Color.WHITE);
		TEXT_PAINT.setTextAlign(Paint.Align.LEFT);
		TEXT_PAINT.setFakeBoldText(true);
		TEXT_PAINT.setTextSize(32.0f);
		TEXT_PAINT.setAntiAlias(true);
	}
	@Override
	public void drawWidget(Canvas canvas, int dailyTargetInSeconds,
			Statistics statistics) {
		// The whole canvas is filled in dark grey first; the black centre drawn over it leaves a
		// ring of BORDER_WIDTH showing.
		RectF canvasRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
		
		// fill background with border
		canvas.drawRoundRect(canvasRect, 15.0f, 15.0f, BORDER_PAINT);
		
		// fill central area
		canvasRect.top = BORDER_WIDTH;
		// Top and left are set outright because the rect starts at 0, while right and bottom
		// shrink from the canvas size. On a 120x120 canvas the centre becomes 5,5 to 115,115.
		canvasRect.left = BORDER_WIDTH;
		canvasRect.right -= BORDER_WIDTH;
		canvasRect.bottom -= BORDER_WIDTH;
		canvas.drawRoundRect(canvasRect, 15.0f, 15.0f, CENTRE_PAINT);
		// Division is done in doubles and then scaled, so 900 s today against an 1800 s target
		// gives 50. With a zero target, a positive time gives infinity, which casts to
		// Integer.MAX_VALUE and is capped below; zero time gives NaN, which casts to 0.
		int percentOfTarget = (int) (((double) statistics.getTimeForToday() / (double)dailyTargetInSeconds)*100);
		// The cap keeps the completed bar from growing past the outstanding bar.
		if (percentOfTarget > 100) {
			percentOfTarget = 100;
		}
		
		drawStatusBar(canvas, percentOfTarget);
		
		drawText(canvas, statistics);
	}
	/**
	 * Arranges and draws the text portion of the controls, which consists of
	 * the current and longest streaks.
	 * 
	 * @param canvas
	 * 		Canvas to draw onto.
	 * @param stats 
	 * 		to derive the current and longest streaks from.
	 */
	private void drawText(Canvas canvas,
			Statistics stats) {
		String currentStreak = Integer.toString(stats.getCurrentSequence());
		String longestStreak = Integer.toString(stats.getLongestSequence());
	
		// TEXT_PAINT is static and shared, so its size is set on every call. Strings of four or
		// more characters, such as 1000, get the smaller size.
		if (currentStreak.length() > 3 || longestStreak.length() > 3) {
			TEXT_PAINT.setTextSize(28.0f);
		} else {
			TEXT_PAINT.setTextSize(32.0f);
		}
		int textX = 15;
		int baseY = canvas.getHeight();
		Paint.FontMetrics fm = TEXT_PAINT.getFontMetrics();
		// ascent is negative, so both baselines depend on how it weighs against descent. The
		// longest streak is also pushed a further 30 pixels down.
		int curTextY = (int) (baseY/2.0f + (fm.ascent+fm.descent)/2.0f);
		int longTextY = (int) (baseY/2.0f - (fm.ascent+fm.descent)/4.0f);
		
		canvas.drawText(currentStreak, textX, curTextY, TEXT_PAINT);
		canvas.drawText(longestStreak, textX, 30 + longTextY, TEXT_PAINT);
	}
	/**
	 * Draw the status bar, displaying progress towards the daily goal.
	 * 
	 * @param canvas
	 * 		Canvas to draw on.
	 * @param percentOfTarget
	 * 		Percentage of the daily target achieved so far, at most 100.
	 */
	private void drawStatusBar(Canvas canvas, int percentOfTarget) {
		int offsetX = 15;
		int offsetY = BORDER_WIDTH + 15;
		// On the 120x120 bitmap the bar runs from x 85 to 105 and from y 20 to 100, giving a
		// height of 80.
		int statusBarX = canvas.getWidth() - offsetX - STATUS_BAR_WIDTH;
		int statusBarRightX = statusBarX + STATUS_BAR_WIDTH;
		int statusAreaHeight = canvas.getHeight() - 2 * offsetY;
		int statusBarY = offsetY + statusAreaHeight;
		RectF positionRect = new RectF(statusBarX, offsetY, statusBarRightX, statusBarY);
		canvas.drawRoundRect(positionRect, 10, 10, OUTSTANDING_PAINT);
		// The multiplication comes before the division so integer division keeps precision. At 50%
		// the top is 100 - 80*50/100 = 60, so the completed part grows up from the bottom.
		positionRect.top = statusBarY - (statusAreaHeight * percentOfTarget / 100);
		Log.verbose("Drawing rectangle at: " + positionRect + " --> height = " + statusAreaHeight + ", percentage = " + percentOfTarget);
		canvas.drawRoundRect(positionRect, 10, 10, COMPLETED_PAINT);
	}

}
