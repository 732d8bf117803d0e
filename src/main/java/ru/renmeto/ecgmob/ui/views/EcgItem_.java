/*
 * Subclass that gives the ECG row its layout and wires its fields. The constructor registers with
 * this instance's own notifier and sets app from the application singleton. build then calls
 * onFinishInflate, which inflates item_record once and fires the notifier. onViewChanged then
 * looks up the four text views that bind writes to.
 */
package ru.renmeto.ecgmob.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.renmeto.ecgmob.MyApplication_;
import ru.renmeto.ecgmob.R;

public final class EcgItem_
    extends EcgItem
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public EcgItem_(Context context) {
        super(context);
        init_();
    }

    public static EcgItem build(Context context) {
        EcgItem_ instance = new EcgItem_(context);
        // The view is created in code, so this call inflates item_record; without it the four text
        // views stay null and bind throws.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            // Set before inflating, so any later framework call to onFinishInflate skips
            // inflation.
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.item_record, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The own notifier is made current only for this registration and the app lookup, then the
        // previous one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        app = MyApplication_.getInstance();
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Each field is looked up by id inside the inflated row, so the layout must contain all four
     * ids as TextViews.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        time = ((TextView) hasViews.internalFindViewById(R.id.time));
        comment = ((TextView) hasViews.internalFindViewById(R.id.comment));
        period = ((TextView) hasViews.internalFindViewById(R.id.period));
        pulse = ((TextView) hasViews.internalFindViewById(R.id.pulse));
    }

}
