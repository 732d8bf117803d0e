/*
 * Fills in EcgFragment's injected state and sends its thread-bound methods to the main thread.
 * onCreate installs this fragment's notifier while init_ registers the fragment, loads
 * maxProgress, reads arguments and sets app and cacheManager, then restores the previous notifier.
 * After the view is created, onViewChanged binds the six views and then calls ready(), so the
 * recording flow starts only once the views are bound. stop runs directly when already on the main
 * thread and is posted there otherwise; startTimer is always posted one second ahead, and
 * updateProgress is posted with no delay. FragmentBuilder_ stores the arguments under the keys
 * injectFragmentArguments_ reads.
 */
package ru.renmeto.ecgmob.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.renmeto.ecgmob.MyApplication_;
import ru.renmeto.ecgmob.R;
import ru.renmeto.ecgmob.ui.views.Graph;
import ru.renmeto.ecgmob.utils.CacheManager_;

public final class EcgFragment_
    extends EcgFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    public final static String CONTRACT_ID_ARG = "contractId";
    public final static String AGENT_TOKEN_ARG = "agentToken";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();
    private View contentView_;

    public EcgFragment_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Listeners registered in init_ go to this fragment's notifier. The previous notifier
        // comes back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static EcgFragment_.FragmentBuilder_ builder() {
        return new EcgFragment_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    public<T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflates the ECG layout when the base class supplies no view; false leaves attaching
            // to the container.
            contentView_ = inflater.inflate(R.layout.fragment_ecg, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // The view references are cleared together with the content view and stay null until the
        // next onViewChanged binds them again.
        root = null;
        graph = null;
        timer = null;
        heartbitLarge = null;
        progress = null;
        webView = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Needs an attached activity during onCreate, both for resources and for CacheManager_.
        Resources resources_ = this.getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        maxProgress = resources_.getInteger(R.integer.ecg_max_progress);
        injectFragmentArguments_();
        app = MyApplication_.getInstance();
        cacheManager = CacheManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        root = ((ViewGroup) hasViews.internalFindViewById(R.id.root));
        graph = ((Graph) hasViews.internalFindViewById(R.id.graph));
        timer = ((TextView) hasViews.internalFindViewById(R.id.timer));
        heartbitLarge = ((TextView) hasViews.internalFindViewById(R.id.heartbit_large));
        progress = ((ProgressBar) hasViews.internalFindViewById(R.id.progress));
        webView = ((WebView) hasViews.internalFindViewById(R.id.webView));
        // ready() runs last, after every view field has been assigned, because it starts the
        // countdown that uses graph, webView and timer.
        ready();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey(CONTRACT_ID_ARG)) {
                contractId = ((Integer) args_.getSerializable(CONTRACT_ID_ARG));
            }
            if (args_.containsKey(AGENT_TOKEN_ARG)) {
                agentToken = args_.getString(AGENT_TOKEN_ARG);
            }
        }
    }

    @Override
    void stop() {
        // On the main thread, stop runs synchronously, so a check inside a tick changes the flags
        // before the tick continues.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.stop();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    EcgFragment_.super.stop();
                }
            }, 0L);
        }
    }

    @Override
    void startTimer() {
        // This is what makes the timer loop: the base startTimer calls startTimer(), which lands
        // here and schedules the next base run 1000 ms later. For example, startRecord leads to a
        // first tick at 1000 ms.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcgFragment_.super.startTimer();
            }
        }, 1000);
    }

    @Override
    void updateProgress() {
        // Even with no delay, the work is queued on the main thread and runs after the current
        // main-thread task finishes, so it reads the field values as they are at that later time.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcgFragment_.super.updateProgress();
            }
        }, 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<EcgFragment_.FragmentBuilder_, EcgFragment>
    {


        @Override
        public EcgFragment build() {
            EcgFragment_ fragment_ = new EcgFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public EcgFragment_.FragmentBuilder_ contractId(Integer contractId) {
            args.putSerializable(CONTRACT_ID_ARG, contractId);
            return this;
        }

        public EcgFragment_.FragmentBuilder_ agentToken(String agentToken) {
            args.putString(AGENT_TOKEN_ARG, agentToken);
            return this;
        }

    }

}
