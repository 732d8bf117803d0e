/*
 * Live ECG strip drawn over a grid. addPoints reduces each incoming sample block to the one value
 * with the largest magnitude, appends it and asks for a redraw on the UI thread. onDraw draws the
 * grid, then joins the stored values from newest to oldest. Sizes come from a layout listener
 * registered in ready. init and clear switch the running flag and visibility; while not running,
 * incoming data is dropped. When the buffer reaches pointsCount it is emptied and filling starts
 * again from the left.
 */
package ru.renmeto.ecgmob.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EView;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.DimensionPixelOffsetRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.renmeto.ecgmob.R;
import ru.renmeto.ecgmob.utils.Reporter;

@EView
public class Graph extends View {

    /**
     * Each grid cell is divided into five small steps in each direction.
     */
    private static final int SMALL_LINES_COUNT = 5;

    @DimensionPixelOffsetRes(R.dimen.ecg_line_width) int ecgLineWidth;
    @DimensionPixelOffsetRes(R.dimen.graph_base_line_width) int baseLineWidth;
    @DimensionPixelOffsetRes(R.dimen.graph_small_line_width) int smallLineWidth;
    @DimensionPixelOffsetRes(R.dimen.graph_paint_dx) int dx;

    @ColorRes(R.color.graph_bg_pattern_color) int bgLinesColor;
    @ColorRes(R.color.ecg_line_color) int ecgLineColor;

    private Paint ecgPaint;
    private Paint bgSmallLinePaint;
    private Paint bgBaseLinePaint;

    /**
     * The height spans six cells, so a value of 1.0 moves the trace one cell away from the centre
     * line.
     */
    private final float CELLS_COUNT_Y = 6.0f;
    /**
     * Example: a view 1000 px wide with dx 2 gives width 1600 and pointsCount 800; in onDraw the
     * last index, 799, maps to x = (2 + 799 * 2) / 1.6 = 1000, the right edge.
     */
    private final double SCALE = 1.6;

    private float cellSize;
    /**
     * Wrapped with Collections.synchronizedList, so each single add, clear or get call is atomic.
     */
    private List<Float> points = Collections.synchronizedList(new ArrayList<Float>());
    /**
     * Stays 0 until the first layout pass; until then every added point empties the list first, so
     * the list holds at most one value.
     */
    private int pointsCount;
    private int width;
    private int height;
    private int halfHeight;
    private int filterCounter = 0;
    private boolean running;

    private static final String LOG_TAG = "Graph";


    public Graph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @AfterViews
    void ready() {
        ecgPaint = new Paint();
        ecgPaint.setStrokeWidth(ecgLineWidth);
        ecgPaint.setColor(ecgLineColor);
        ecgPaint.setAntiAlias(true);
        bgBaseLinePaint = new Paint(ecgPaint);
        bgBaseLinePaint.setStrokeWidth(baseLineWidth);
        bgBaseLinePaint.setColor(bgLinesColor);
        bgSmallLinePaint = new Paint(bgBaseLinePaint);
        bgSmallLinePaint.setStrokeWidth(smallLineWidth);

        // Runs on every global layout pass, so the sizes follow any resize.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                height = getHeight();
                width = (int) (getWidth() * SCALE);
                halfHeight = height / 2;
                cellSize = height / CELLS_COUNT_Y;
                // With dx 0, pointsCount is one point per scaled pixel, and onDraw then uses a
                // step of 2.
                if (dx == 0)
                    pointsCount = width;
                else
                    pointsCount = width / dx;
            }
        });
    }

    /**
     * Synchronized with clear and init, so running cannot change while a block is being added.
     */
    public synchronized void addPoints(float[] data) {
        if (!running) {
            return;
        }
        // The value with the largest magnitude is kept with its sign: {0.3, -0.8, 0.5} gives -0.8,
        // and an empty array gives 0.
        float maxValue = 0;
        for (float f : data) {
            if (Math.abs(maxValue) < Math.abs(f)) {
                maxValue = f;
            }
        }
        addPointToLast(maxValue);
        if (points.size() != 0)
            redraw();
    }

    @UiThread
    void redraw() {
        invalidate();
    }

    // Starts over once the screen width is filled; values are stored inverted for drawing
    private void addPointToLast(float item) {
        // Once the buffer holds pointsCount values, it restarts empty and the trace starts again
        // from the left edge.
        if (points.size() >= pointsCount) {
            if (!points.isEmpty()) {
                points.clear();
                filterCounter = 0;
            }
        }
        filterCounter++;
        // Screen y grows downward, so negating the value makes positive readings plot above the
        // centre line.
        points.add(-item);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        if (points.size() == 0) {
            return;
        }
        try {
            // Example: height 600 gives cellSize 100 and halfHeight 300; a stored -0.8 gives y =
            // 300 - 80 = 220.
            int startY = halfHeight + (int) (points.get(points.size() - 1) * (cellSize));
            int startX = (int) ((dx + (points.size() - 1) * (dx == 0 ? 2 : dx)) / SCALE);
            // Walks from the newest point back to index 0, drawing one segment between each pair
            // of neighbouring points.
            for (int i = points.size() - 2; i >= 0; --i) {
                int stopY = halfHeight + (int) (points.get(i) * (cellSize));
                int stopX = (int) ((dx + i * (dx == 0 ? 2 : dx)) / SCALE);
                canvas.drawLine(startX, startY, stopX, stopY, ecgPaint);
                startY = stopY;
                startX = stopX;
            }
        } catch (NullPointerException e) {
            Reporter.log("points " + points + "size " + (points == null ? 0 : points.size()));
            Reporter.log(e);
        } catch (Exception e) {
            Reporter.log(e);
        }
    }

    private void drawBackground(Canvas canvas) {
        // Example: cellSize 100 gives small steps of 20 px, so each cell gets five small lines per
        // axis.
        int dySmall = (int) (cellSize / SMALL_LINES_COUNT);
        int dxSmall = (int) (cellSize / SMALL_LINES_COUNT);
        // Cells under a pixel, in a view under six pixels high, would never move x and y on.
        if (cellSize < 1) {
            return;
        }
        // x and y advance together, so the loop runs until both have passed their limit, drawing
        // horizontal and vertical lines in the same pass.
        for (int x = 0, y = 0; x <= width || y <= height; ) {
            float cellStartY = y;
            float cellStartX = x;
            canvas.drawLine(0, y, width, y, bgBaseLinePaint);
            canvas.drawLine(x, 0, x, height, bgBaseLinePaint);
            for (int j = 0; j < SMALL_LINES_COUNT; ++j) {
                canvas.drawLine(0, y, width, y, bgSmallLinePaint);
                canvas.drawLine(x, 0, x, height, bgSmallLinePaint);
                y += dySmall;
                x += dxSmall;
            }
            // next cell is measured from the start of the current one
            y = (int) (cellStartY + cellSize);
            x = (int) (cellStartX + cellSize);
        }
    }

    /**
     * running is cleared first, so any later addPoints returns early before it can refill the
     * list.
     */
    public synchronized void clear() {
        running = false;
        points.clear();
        setVisibility(GONE);
    }

    /**
     * Old points are discarded and the view is shown before running is set, so only new data is
     * drawn.
     */
    public synchronized void init() {
        Reporter.log("init, points.clear()");
        clear();
        setVisibility(VISIBLE);
        running = true;
    }
}
