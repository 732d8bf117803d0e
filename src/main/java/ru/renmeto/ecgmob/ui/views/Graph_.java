/*
 * Subclass that fills Graph's resource fields and connects its setup and UI-thread hooks. The
 * constructor loads the dimensions and colours, then registers for change notification.
 * onFinishInflate fires the notifier once, which calls ready to build the paints and add the
 * layout listener. redraw is routed onto the UI thread, so addPoints can request a repaint from
 * any thread.
 */
package ru.renmeto.ecgmob.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.renmeto.ecgmob.R;

public final class Graph_
    extends Graph
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public Graph_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * Views made in code get this explicit onFinishInflate call so that ready still runs.
     */
    public static Graph build(Context context, AttributeSet attrs) {
        Graph_ instance = new Graph_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // Guards against running ready twice, which would add a second layout listener.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = getContext().getResources();
        // These values are loaded in the constructor, so they are in place before ready reads them
        // to build the paints.
        dx = resources_.getDimensionPixelOffset(R.dimen.graph_paint_dx);
        ecgLineWidth = resources_.getDimensionPixelOffset(R.dimen.ecg_line_width);
        baseLineWidth = resources_.getDimensionPixelOffset(R.dimen.graph_base_line_width);
        smallLineWidth = resources_.getDimensionPixelOffset(R.dimen.graph_small_line_width);
        ecgLineColor = ContextCompat.getColor(getContext(), R.color.ecg_line_color);
        bgLinesColor = ContextCompat.getColor(getContext(), R.color.graph_bg_pattern_color);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Called once through the notifier, after the constructor has loaded the resources.
        ready();
    }

    @Override
    void redraw() {
        // Hands the call to the UI thread with no delay, because invalidate must be called on the
        // UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Calls Graph's redraw directly; calling this override again would post another
                // task instead of invalidating.
                Graph_.super.redraw();
            }
        }, 0L);
    }

}
