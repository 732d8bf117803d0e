/*
 * Draws a stored signal onto a canvas in one pass. The constructor converts the samples to
 * millivolt offsets and sizes a grid from the canvas height. draw then paints the grid followed by
 * the trace, placing the last sample at the right edge and stepping one pixel left for each
 * earlier sample.
 */
package ru.renmeto.ecgmob.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GraphArchive {
    private static final String LOG_TAG = GraphArchive.class.getSimpleName();

    private final float CELLS_COUNT_Y = 6f;
    Canvas canvas;
    private int width;
    private int halfHeight;
    private int height;
    private Paint ecgPaint;
    private float cellSize;

    private static final int SMALL_LINES_COUNT = 5;
    private static final float STEPS_PER_MV = 128 / 2.5f;
    int dx = 1;


    private Paint bgBaseLinePaint;
    private Paint bgSmallLinePaint;
    int ecgLineColor = Color.parseColor("#445CA6");
    int ecgLineWidth = 2;

    int bgLinesColor = Color.parseColor("#A7D4D6E9");
    int baseLineWidth = 2;
    int smallLineWidth = 1;
    private int pointsCount;
    private short[] data;
    private boolean running;
    private List<Float> points = Collections.synchronizedList(new ArrayList<Float>());

    /**
     * pointsCount sets the drawing width in pixels; data must be non-empty, because draw starts
     * from its last element.
     */
    public GraphArchive(Canvas canvas, short[] data, int height, int pointsCount) {
        this.canvas = canvas;
        this.data = data;

        ecgPaint = new Paint();
        ecgPaint.setStrokeWidth(ecgLineWidth);
        ecgPaint.setColor(ecgLineColor);
        ecgPaint.setAntiAlias(true);

        bgBaseLinePaint = new Paint(ecgPaint);
        bgBaseLinePaint.setStrokeWidth(baseLineWidth);
        bgBaseLinePaint.setColor(bgLinesColor);

        bgSmallLinePaint = new Paint(bgBaseLinePaint);
        bgSmallLinePaint.setStrokeWidth(smallLineWidth);

        // The samples are the high bytes of shorts that span ±2.5 mV: one cell a millivolt, drawn
        // inverted so that positive values go up.
        for (short value : data) {
            points.add(-value / STEPS_PER_MV);
        }

        this.height = height;
        halfHeight = height / 2;
        // Six cells span the height, so with height 600 each cell is 100 px, and a sample of 128
        // maps to -2.5 and lands at y = -250 + 300 = 50.
        cellSize = height / CELLS_COUNT_Y;

        this.pointsCount = pointsCount / dx;
        width = pointsCount;

    }


    public void draw() {
        drawBackground();

        try {
            // Samples more than width pixels before the last one fall at negative x and are
            // clipped, so only the last width samples show.
            int prevX = width;
            int prevY = (int) (points.get(points.size() - 1) * cellSize) + halfHeight;
            for (int i = points.size() - 2; i >= 0; i--) {
                int newY = (int) (points.get(i) * cellSize) + halfHeight;
                int newX = prevX - dx;
                canvas.drawLine(prevX, prevY, newX, newY, ecgPaint);
                prevX = newX;
                prevY = newY;
            }
        } catch (NullPointerException e) {
            Reporter.log("points " + points + "size " + (points == null ? 0 : points.size()));
            Reporter.log(e);
        }
    }

    private void drawBackground() {
        // Each cell holds five small lines, the first on top of the big line; with 100 px cells
        // they fall every 20 px.
        final int SMALL_LINE_Y_STEP = (int) (cellSize / SMALL_LINES_COUNT);
        final int SMALL_LINE_X_STEP = (int) (cellSize / SMALL_LINES_COUNT);

        // Keep drawing until both directions are past the canvas
        for (int y = 0, x = 0; (y <= height) || (x <= width); y = (int) (y + cellSize), x = (int) (x + cellSize)) {

            // x and y advance together by cellSize, truncated to int at each step; with a 100.5 px
            // cell the second line lands at 200, not 201.
            canvas.drawLine(0, y, width, y, bgBaseLinePaint);
            canvas.drawLine(x, 0, x, height, bgBaseLinePaint);

            int smallY = y;
            int smallX = x;
            for (int i = 0; i < SMALL_LINES_COUNT; i++) {
                canvas.drawLine(0, smallY, width, smallY, bgSmallLinePaint);
                canvas.drawLine(smallX, 0, smallX, height, bgSmallLinePaint);
                smallY += SMALL_LINE_Y_STEP;
                smallX += SMALL_LINE_X_STEP;

            }
        }
    }

}
