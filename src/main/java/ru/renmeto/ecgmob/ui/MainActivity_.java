/*
 * Extends MainActivity with AndroidAnnotations wiring. onCreate sets the application reference and
 * registers this activity for view-change events, then loads activity_main. Every setContentView
 * call fires onViewChanged, which looks up the views, attaches click handlers and then calls
 * ready(). That order matters because ready() can rely on the view fields only after the lookup.
 * IntentBuilder_ and the static intent() factories start this screen from a context or from either
 * kind of fragment, and a class-keyed map serves as the bean store.
 */
package ru.renmeto.ecgmob.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.renmeto.ecgmob.MyApplication_;
import ru.renmeto.ecgmob.R;

public final class MainActivity_
    extends MainActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Each activity has its own notifier. init_ registers this activity while this notifier is the
     * current static one, so only this notifier's notifyViewChanged reaches onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier stays current only for init_ and super.onCreate. The previous
        // one is then restored, so components registering later are not attached to this activity.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Loading the layout after the restore fires notifyViewChanged, which runs onViewChanged
        // and so ready().
        setContentView(R.layout.activity_main);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Runs before super.onCreate, so app is already set when MainActivity's own onCreate executes.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        app = MyApplication_.getInstance();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each overload notifies only after the content is in place, so views are rebound whenever
        // the content is replaced, not just the first time.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MainActivity_.IntentBuilder_ intent(Context context) {
        return new MainActivity_.IntentBuilder_(context);
    }

    public static MainActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new MainActivity_.IntentBuilder_(fragment);
    }

    public static MainActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new MainActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast from the class-keyed map; the result is null when no bean was put for
        // that class.
        return(T) beans_ .get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        // A second put for the same class replaces the earlier bean.
        beans_ .put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null when the current layout lacks that id. The null checks below
        // keep the listener wiring from failing in that case.
        radio = ((RadioGroup) hasViews.internalFindViewById(R.id.radio));
        headerTitle = ((TextView) hasViews.internalFindViewById(R.id.header_title));
        info = hasViews.internalFindViewById(R.id.info);
        guide = hasViews.internalFindViewById(R.id.guide);
        back = hasViews.internalFindViewById(R.id.back);
        if (guide!= null) {
            guide.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    guideClicked();
                }

            }
            );
        }
        if (back!= null) {
            back.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    backClicked();
                }

            }
            );
        }
        if (info!= null) {
            info.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onInfoClicked();
                }

            }
            );
        }
        // Called last, after every view field is assigned and the listeners are attached. It runs
        // again on each view change.
        ready();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<MainActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MainActivity_.class);
        }

        public PostActivityStarter startForResult(int requestCode) {
            // Starts through the most specific owner: support fragment first, then framework
            // fragment, then an Activity context. A plain context cannot receive results, so it
            // only starts the activity and the request code is dropped.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public IntentBuilder_(Fragment fragment) {
            // Takes its context from the fragment's activity and keeps the fragment so that
            // results are delivered to it.
            super(fragment.getActivity(), MainActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), MainActivity_.class);
            fragmentSupport_ = fragment;
        }

    }

}
