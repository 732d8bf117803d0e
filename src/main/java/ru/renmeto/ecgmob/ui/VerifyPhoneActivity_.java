/*
 * Extends VerifyPhoneActivity to supply its injection, view binding, threading and launching.
 * onCreate installs a private notifier, registers the activity on it, fills app, reads the email
 * extra and then sets the layout. Each setContentView variant notifies onViewChanged, which binds
 * the code field, wires the next and back buttons and calls ready. verifyPhone runs the base
 * request on a background executor, while the dialog and result methods are posted to the main
 * thread so the base code may call them from that worker. IntentBuilder_ builds the launching
 * intent, including the email extra.
 */
package ru.renmeto.ecgmob.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.renmeto.ecgmob.MyApplication_;
import ru.renmeto.ecgmob.R;
import ru.renmeto.ecgmob.api.responses.Response;

public final class VerifyPhoneActivity_ extends VerifyPhoneActivity implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Key read by injectExtras_ and written by IntentBuilder_.email; the two must match.
     */
    public static final String EMAIL_EXTRA = "email";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is installed only around init_ so the registration there lands on it; it is
        // restored before setContentView, which notifies onViewChangedNotifier_ directly.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Comes after super.onCreate, so onViewChanged and ready run once app and email are
        // already set.
        setContentView(R.layout.activity_additional);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches the activity's content and returns null before a layout is set or when the id
        // is missing.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.app = MyApplication_.getInstance();
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every way of setting content rebinds the views and listeners and calls ready again.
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

    public static VerifyPhoneActivity_.IntentBuilder_ intent(Context context) {
        return new VerifyPhoneActivity_.IntentBuilder_(context);
    }

    public static VerifyPhoneActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new VerifyPhoneActivity_.IntentBuilder_(fragment);
    }

    public static VerifyPhoneActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new VerifyPhoneActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        code = ((TextView) hasViews.internalFindViewById(R.id.code));
        View view = hasViews.internalFindViewById(R.id.next);
        View view_ = hasViews.internalFindViewById(R.id.back);
        // Click handlers are attached only when the button exists in the layout.
        if (view!= null) {
            view.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Leads to the overridden verifyPhone, so the request leaves the main thread.
                    VerifyPhoneActivity_.this.onNextClick();
                }

            }
            );
        }
        if (view_!= null) {
            view_.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VerifyPhoneActivity_.this.backClicked();
                }

            }
            );
        }
        ready();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // With no extras or no email key, email keeps its previous value, which is null on first
        // creation.
        if (extras_!= null) {
            if (extras_.containsKey(EMAIL_EXTRA)) {
                email = extras_.getString(EMAIL_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the extra so that a new intent given to this activity replaces the old address.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    void showLoadingDialog() {
        // Posted to the main thread with no delay, because verifyPhone calls this from the
        // background worker; the other overridden UI methods below do the same.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VerifyPhoneActivity_.super.showLoadingDialog();
            }

        }
        , 0);
    }

    @Override
    void hideLoadingDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VerifyPhoneActivity_.super.hideLoadingDialog();
            }

        }
        , 0);
    }


    @Override
    void displayError(final Response response) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VerifyPhoneActivity_.super.displayError(response);
            }

        }
        , 0);
    }

    @Override
    void onPhoneVerified() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VerifyPhoneActivity_.super.onPhoneVerified();
            }

        }
        , 0);
    }

    @Override
    void onError() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VerifyPhoneActivity_.super.onError();
            }

        }
        , 0);
    }

    @Override
    void verifyPhone() {
        // Runs the blocking network call on BackgroundExecutor; anything other than the
        // RetrofitError caught by the base method goes to the default uncaught exception handler
        // instead of being lost in the worker.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    VerifyPhoneActivity_.super.verifyPhone();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds the intent for this activity from a context, a platform fragment or a support
     * fragment; the fragment constructors take the context from the fragment's activity, so the
     * fragment must be attached.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<VerifyPhoneActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, VerifyPhoneActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), VerifyPhoneActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), VerifyPhoneActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Prefers the support fragment, then the platform fragment, so the result returns to
            // the fragment that asked; otherwise an Activity context starts for a result, and any
            // other context just starts the activity with no result coming back.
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

        /**
         * Stored under the same key that EMAIL_EXTRA names, which injectExtras_ reads.
         */
        public VerifyPhoneActivity_.IntentBuilder_ email(String email) {
            return super.extra("email", email);
        }

    }

}
