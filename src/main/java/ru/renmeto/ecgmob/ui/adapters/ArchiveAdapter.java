/*
 * Feeds an expandable list with ECG records grouped under string titles. The groups list fixes the
 * order of the titles, and records maps each title to its ECG list. Every group or child lookup
 * first takes the title from groups by position, then fetches that title's list from records. A
 * new row view is built through the generated builders on each call.
 */
package ru.renmeto.ecgmob.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.List;
import java.util.Map;

import ru.renmeto.ecgmob.api.Ecg;
import ru.renmeto.ecgmob.ui.views.ArchiveHeaderListView;
import ru.renmeto.ecgmob.ui.views.ArchiveHeaderListView_;
import ru.renmeto.ecgmob.ui.views.EcgItem;
import ru.renmeto.ecgmob.ui.views.EcgItem_;

public class ArchiveAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final Map<String, List<Ecg>> records;
    private final List<String> groups;

    private static final String LOG_TAG = "ArchiveAdapter";

    public ArchiveAdapter(Context context, Map<String, List<Ecg>> records, List<String> groups) {
        this.context = context;
        this.records = records;
        this.groups = groups;
    }
    @Override
    public int getGroupCount() {
        // The count comes from the map's keys, not from groups, so groups must hold exactly the
        // keys of records; a title with no entry makes records.get return null and the size call
        // throw.
        return records.keySet().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String title = groups.get(groupPosition);
        return records.get(title).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String title = groups.get(groupPosition);
        return records.get(title).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child id is zero; hasStableIds below returns false.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A fresh header is inflated on every call and convertView is ignored, so bind always runs
        // on a newly built view.
        ArchiveHeaderListView view = ArchiveHeaderListView_.build(context);
        String title = groups.get(groupPosition);
        view.bind(title);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        EcgItem item = EcgItem_.build(context);
        // getChild returns Object, so the cast relies on records holding only Ecg lists.
        item.bind((Ecg) getChild(groupPosition, childPosition));
        return item;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
