/*
 * Draws a profile's session as a timeline: a black horizontal line through the vertical centre,
 * closed by short ticks at both ends. On that line it places a red dot for each interval bell, in
 * proportion to the bell's offset within the sitting time.
 */
package com.quadelio.meditation.controls;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;

public class IntervalDisplayDrawable extends Drawable {

    private Profile profile;

    public IntervalDisplayDrawable(Profile currentProfile) {
        profile = currentProfile;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();
        int bellCircleRadius = 5;
        // The end ticks span half the height, starting a quarter of the height above the centre.
        float lineStart = bounds.exactCenterY() - height / 4.0F;
        canvas.drawLine(0, lineStart, 0, lineStart + height / 2.0F, paint);
        canvas.drawLine(width, lineStart, width, lineStart + height / 2.0F, paint);
        canvas.drawLine(0, bounds.exactCenterY(), width, bounds.exactCenterY(), paint);
        paint.setColor(Color.RED);

        Interval[] intervalOffsets = profile.getIntervalBellTimes();
        // Example: with a width of 300 px and a 600 s sitting, this gives 0.5 px per second, so a
        // bell at 120 s is drawn at x = 60.
        float pixelsPerSecond = (float)width / profile.getSittingTimeInSeconds();
        for (int i = 0; i < intervalOffsets.length; i++) {
            Interval interval = intervalOffsets[i];
            float proportionalXPos = pixelsPerSecond * interval.getLengthInSeconds();
            canvas.drawCircle(proportionalXPos, bounds.exactCenterY(), bellCircleRadius, paint);
        }
    }

    /**
     * Alpha and colour filters are ignored; draw always paints in black and red.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

}
