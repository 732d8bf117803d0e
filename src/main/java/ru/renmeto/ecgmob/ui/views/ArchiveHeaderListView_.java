/*
 * Subclass that gives the header view its layout and wires its date field. The constructor
 * registers the instance with its own change notifier. build then calls onFinishInflate, which
 * inflates the layout once and fires that notifier. The notifier calls onViewChanged, which looks
 * up the date text view.
 */
package ru.renmeto.ecgmob.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.renmeto.ecgmob.R;

public final class ArchiveHeaderListView_
    extends ArchiveHeaderListView
    implements HasViews, OnViewChangedListener
{

    /**
     * Keeps a second onFinishInflate call from inflating the layout again and adding duplicate
     * children.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ArchiveHeaderListView_(Context context) {
        super(context);
        init_();
    }

    public static ArchiveHeaderListView build(Context context) {
        ArchiveHeaderListView_ instance = new ArchiveHeaderListView_(context);
        // Views made in code are not inflated from XML, so onFinishInflate is called here to
        // inflate the layout and wire date before the caller binds.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_archive_list_header, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The static current notifier is swapped for this instance's own one so the registration
        // below attaches to it, then the previous one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        date = ((TextView) hasViews.internalFindViewById(R.id.date));
    }

}
