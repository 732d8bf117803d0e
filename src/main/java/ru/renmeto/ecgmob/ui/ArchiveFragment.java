/*
 * Reads each file in the cache manager's archive directory into an Ecg and skips any that read
 * back as null. It sorts them newest first by date-time and groups them in a LinkedHashMap keyed
 * by formatted date. The map and its key list feed an ArchiveAdapter, and every group is expanded.
 * ready() sets the child-click listener and loads once; onRecordsChanged reloads when the local
 * records-change broadcast comes. A child click opens PdfDisplayerActivity_ with the record's file
 * name and the saved contract id and agent token.
 */
package ru.renmeto.ecgmob.ui;

import android.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.renmeto.ecgmob.MyApplication;
import ru.renmeto.ecgmob.R;
import ru.renmeto.ecgmob.api.Ecg;
import ru.renmeto.ecgmob.api.SyncManager;
import ru.renmeto.ecgmob.ui.adapters.ArchiveAdapter;
import ru.renmeto.ecgmob.utils.CacheManager;

/**
 * The stored records, grouped by their date, newest first. A tap opens a record's PDF.
 */
@EFragment(R.layout.fragment_archive)
public class ArchiveFragment extends Fragment {

    @App
    MyApplication app;

    @Bean
    CacheManager cacheManager;

    @ViewById(R.id.list)
    ExpandableListView list;

    @AfterViews
    void ready() {
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The adapter's child is cast to Ecg; returning true marks the click as handled.
                onRecordClicked((Ecg) parent.getExpandableListAdapter().getChild(groupPosition, childPosition));
                return true;
            }
        });
        loadRecords();
    }

    @Receiver(actions = SyncManager.RECORDS_CHANGE_BROADCAST, local = true)
    void onRecordsChanged() {
        // The broadcast may come while the fragment has no view.
        if (list != null) {
            loadRecords();
        }
    }

    void loadRecords() {
        List<Ecg> ecgs = new ArrayList<>();
        // listFiles gives null when the directory can't be listed; that case leaves an empty
        // archive with no groups.
        File[] files = cacheManager.getArchiveDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                Ecg ecg = cacheManager.readEcg(file);
                if (ecg != null) {
                    ecgs.add(ecg);
                }
            }
        }
        Collections.sort(ecgs, new Comparator<Ecg>() {
            @Override
            public int compare(Ecg first, Ecg second) {
                // Arguments are swapped so later date-times sort first, e.g. a record at 10:00
                // comes before one at 09:00.
                return second.getDateTime().compareTo(first.getDateTime());
            }
        });
        // LinkedHashMap keeps first-insertion order, and the list is already sorted, so the first
        // date seen is the newest and groups come out newest first.
        Map<String, List<Ecg>> records = new LinkedHashMap<>();
        for (Ecg ecg : ecgs) {
            String date = ecg.getFormattedDate();
            if (!records.containsKey(date)) {
                records.put(date, new ArrayList<Ecg>());
            }
            records.get(date).add(ecg);
        }
        // Group titles are passed as a list in the same order as the map's keys, so group index i
        // matches the i-th date.
        list.setAdapter(new ArchiveAdapter(getActivity(), records, new ArrayList<>(records.keySet())));
        // Every group is expanded after each reload, since a new adapter starts with all groups
        // collapsed.
        for (int group = 0; group < records.size(); group++) {
            list.expandGroup(group);
        }
    }

    void onRecordClicked(Ecg ecg) {
        PdfDisplayerActivity_.intent(this)
                .ecgFilename(ecg.getFilename())
                .contractId(app.prefs.contractId().get())
                .agentToken(app.prefs.agentToken().get())
                .start();
    }
}
