/*
 * Adds view binding, click wiring and thread dispatch to RegistrationActivity through
 * AndroidAnnotations runtime classes. onCreate makes this activity's notifier current while init_
 * registers the listener and fetches the application instance. Setting the layout then fires
 * onViewChanged, which looks up the form fields by id, attaches click handlers that call the
 * parent's handlers, and finally calls ready. The UI-facing overrides queue the parent's method on
 * the UI thread, while register runs the parent's register on a background executor.
 * IntentBuilder_ builds the intent that opens this activity from a context or either kind of
 * fragment.
 */
package ru.renmeto.ecgmob.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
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
import ru.renmeto.ecgmob.registration.model.RegistrationResponse;

public final class RegistrationActivity_ extends RegistrationActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered during init_ and tells them when a content view is set; each
     * setContentView overload calls it after the layout is in place.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Per-activity bean store keyed by class; getBean returns null for a class that was never put.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier current so that init_ registers this listener with it;
        // the previous notifier is restored after super.onCreate, so later registrations elsewhere
        // are not captured here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Although the notifier was already swapped back, setting the layout still reaches
        // onViewChanged, because setContentView calls onViewChangedNotifier_ directly and this
        // listener was registered with it.
        setContentView(R.layout.activity_registrarion);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookup used by onViewChanged; returns null when the id is absent from the current
        // layout.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Sets app before super.onCreate runs, so it is available from the parent's onCreate
        // onward.
        app = MyApplication_.getInstance();
    }

    @Override
    public void setContentView(int layoutResID) {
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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    public<T >T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * A missing id leaves the matching field null; views kept only for their listeners are checked
     * for null first. ready() runs last, after every field and listener is in place.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        secondName = ((TextView) hasViews.internalFindViewById(R.id.second_name));
        firstName = ((TextView) hasViews.internalFindViewById(R.id.first_name));
        middleName = ((TextView) hasViews.internalFindViewById(R.id.middle_name));
        date = ((TextView) hasViews.internalFindViewById(R.id.date));
        email = ((TextView) hasViews.internalFindViewById(R.id.email));
        phone = ((EditText) hasViews.internalFindViewById(R.id.phone));
        password = ((TextView) hasViews.internalFindViewById(R.id.password));
        repeatPass = ((TextView) hasViews.internalFindViewById(R.id.repeat_password));
        deviceId = ((TextView) hasViews.internalFindViewById(R.id.device_id));
        offer = ((CheckBox) hasViews.internalFindViewById(R.id.offer));
        personalData = ((CheckBox) hasViews.internalFindViewById(R.id.personal_data));
        View view_register = hasViews.internalFindViewById(R.id.register);
        View view_back = hasViews.internalFindViewById(R.id.back);
        View view_offer_text = hasViews.internalFindViewById(R.id.offer_text);
        View view_personal_data_text = hasViews.internalFindViewById(R.id.personal_data_text);
        View view_title = hasViews.internalFindViewById(R.id.title);
        if (date!= null) {
            date.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RegistrationActivity_.this.dateClicked();
                }

            }
            );
        }
        if (view_register!= null) {
            view_register.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RegistrationActivity_.this.registerClicked();
                }

            }
            );
        }
        if (view_back!= null) {
            view_back.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RegistrationActivity_.this.backClicked();
                }

            }
            );
        }
        if (view_offer_text!= null) {
            view_offer_text.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RegistrationActivity_.this.onOfferClicked();
                }

            }
            );
        }
        if (view_personal_data_text!= null) {
            view_personal_data_text.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RegistrationActivity_.this.onPersonalDataClicked();
                }

            }
            );
        }
        if (view_title!= null) {
            view_title.setOnLongClickListener(new View.OnLongClickListener() {


                @Override
                public boolean onLongClick(View view) {
                    RegistrationActivity_.this.onTitleLongClicked();
                    // Returning true consumes the long press, so no plain click follows it.
                    return true;
                }

            }
            );
        }
        ready();
    }

    @Override
    void showLoadingDialog() {
        // Queues the parent's method on the UI thread with no delay, so this can be called from a
        // background thread; the dialog appears after the call returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RegistrationActivity_.super.showLoadingDialog();
            }

        }, 0);
    }

    @Override
    void hideLoadingDialog() {
        // Same UI-thread dispatch as showLoadingDialog.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RegistrationActivity_.super.hideLoadingDialog();
            }

        }, 0);
    }

    @Override
    void displayNetworkError() {
        // Same UI-thread dispatch, so a network failure can be reported from the background
        // register task.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RegistrationActivity_.super.displayNetworkError();
            }

        }, 0);
    }

    @Override
    void displayError(final RegistrationResponse response) {
        // The response parameter is final so the queued Runnable can capture it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RegistrationActivity_.super.displayError(response);
            }

        }, 0);
    }

    @Override
    void onRegisterSuccessful() {
        // Same UI-thread dispatch; the caller does not wait for the parent's success handling.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RegistrationActivity_.super.onRegisterSuccessful();
            }

        }, 0);
    }

    @Override
    void register() {
        // Runs the parent's register on a background thread with no delay, so the caller,
        // typically a click handler, returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    RegistrationActivity_.super.register();
                }
                catch (Throwable exception) {
                    // Forwards any throwable from the parent's register to the default
                    // uncaught-exception handler of the running thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }

        }
        );
    }

    /**
     * Builder for the intent that opens RegistrationActivity_; the two fragment fields record
     * which fragment, if any, should receive the result.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<RegistrationActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, RegistrationActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The context comes from the fragment's host activity, so the fragment must already be
            // attached for the builder to have a context.
            super(fragment.getActivity(), RegistrationActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), RegistrationActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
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

    }

}
