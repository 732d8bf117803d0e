/*
 * Subclass of ArchiveFragment that wires its injected fields, its view and its broadcast receiver.
 * In onCreate it briefly installs its own notifier so init_ can register the fragment as a view
 * listener. init_ also sets app and cacheManager and adds the records-change action to the filter,
 * and only then is the receiver registered with LocalBroadcastManager; onDestroy unregisters it.
 * onCreateView inflates fragment_archive unless the parent returns a view, and onViewCreated
 * notifies the listener, whose onViewChanged binds list and calls ready(). onDestroyView clears
 * list, which onRecordsChanged checks.
 */
package ru.renmeto.ecgmob.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.renmeto.ecgmob.MyApplication_;
import ru.renmeto.ecgmob.R;
import ru.renmeto.ecgmob.api.SyncManager;
import ru.renmeto.ecgmob.utils.CacheManager_;

public final class ArchiveFragment_
    extends ArchiveFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Empty until init_ adds the records-change action, which happens before the receiver is
     * registered with it.
     */
    private final IntentFilter intentFilter1_ = new IntentFilter();
    private final BroadcastReceiver onRecordsChangedReceiver_ = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ArchiveFragment_.this.onRecordsChanged();
        }

    }
    ;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();
    private View contentView_;

    public ArchiveFragment_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The own notifier is installed only around init_ and the parent onCreate and then the
        // previous one is restored, so the registration in init_ lands on this fragment's
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The receiver lives from onCreate to onDestroy, longer than the view, so broadcasts can
        // arrive while list is null.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onRecordsChangedReceiver_, intentFilter1_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static ArchiveFragment_.FragmentBuilder_ builder() {
        return new ArchiveFragment_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    public<T extends View> T internalFindViewById(int id) {
        // Null before onCreateView and after onDestroyView, so a lookup then yields null.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_archive, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Cleared so onRecordsChanged skips reloading while there is no view.
        list = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        app = MyApplication_.getInstance();
        cacheManager = CacheManager_.getInstance_(getActivity());
        intentFilter1_.addAction(SyncManager.RECORDS_CHANGE_BROADCAST);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast; a class never put returns null.
        return ((T) beans_.get(beanClass));
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // list is bound before ready(), which sets its listener and fills it.
        list = ((ExpandableListView) hasViews.internalFindViewById(R.id.list));
        ready();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onRecordsChangedReceiver_);
        super.onDestroy();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ArchiveFragment_.FragmentBuilder_, ArchiveFragment>
    {


        @Override
        public ArchiveFragment build() {
            // The arguments gathered by the builder go onto the new subclass instance.
            ArchiveFragment_ fragment_ = new ArchiveFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
