/*
 * Header row of the archive list that shows one group title in its date text view; date is only
 * wired once the generated subclass has inflated the layout.
 */
package ru.renmeto.ecgmob.ui.views;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import ru.renmeto.ecgmob.R;

@EViewGroup(R.layout.view_archive_list_header)
public class ArchiveHeaderListView extends FrameLayout {
    @ViewById(R.id.date) TextView date;

    public ArchiveHeaderListView(Context context) {
        super(context);
    }

    /**
     * Must be called on an instance made through ArchiveHeaderListView_.build, or date is still
     * null.
     */
    public void bind(String title) {
        date.setText(title);
    }
}
