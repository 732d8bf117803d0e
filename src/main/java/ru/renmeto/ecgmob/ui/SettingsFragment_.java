/*
 * Extends SettingsFragment to wire its lifecycle, views and events through the AndroidAnnotations
 * runtime. onCreate installs a private OnViewChangedNotifier and registers this fragment on it. It
 * also looks up the application instance and subscribes a local broadcast receiver that calls
 * onUserUpdated for the user-change action. onCreateView keeps the root view so
 * internalFindViewById can search it, and onViewCreated then fires the notifier; its callback
 * onViewChanged binds the view fields, attaches the checked-change, focus, editor and text
 * listeners and finally calls ready. onDestroyView drops the view references, and onDestroy
 * unregisters the receiver registered in onCreate.
 */
package ru.renmeto.ecgmob.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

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

public final class SettingsFragment_ extends SettingsFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Starts empty; init_ adds the user-change action, and that must happen before onCreate
     * registers the receiver with this filter.
     */
    private final IntentFilter intentFilter1_ = new IntentFilter();
    /**
     * Registered with the local broadcast manager from onCreate until onDestroy; each matching
     * broadcast is forwarded to onUserUpdated in the superclass on the main thread, where
     * LocalBroadcastManager delivers.
     */
    private final BroadcastReceiver onUserUpdatedReceiver_ = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onUserUpdated();
        }

    }
    ;
    /**
     * Root view of the fragment, set in onCreateView and cleared in onDestroyView;
     * internalFindViewById returns null while it is null.
     */
    private View contentView_;
    /**
     * Notifier owned by this instance; listeners registered while it is installed in onCreate
     * receive the notifyViewChanged call made from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backs getBean and putBean with one object per class key: a second put for the same class
     * replaces the first, and an unknown class yields null.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so that the registration done in init_ lands on it;
        // the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so app and the intent filter are ready for superclass code
        // and for the receiver registration below.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Needs an attached activity for getActivity(); the matching unregister happens in
        // onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onUserUpdatedReceiver_, intentFilter1_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no root, so lookups return null
        // instead of throwing.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    /**
     * Uses the view created by the superclass if there is one,
     * otherwise inflates the settings layout.
     */
    @Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root and every bound view stops the destroyed hierarchy from being held
        // while the fragment object lives on, for example on the back stack; onViewChanged binds
        // fresh views after the next onViewCreated.
        this.contentView_ = null;
        timerRadio = null;
        micInputRadio = null;
        userGender = null;
        birthdate = null;
        firstName = null;
        secondName = null;
        email = null;
        snils = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on whichever notifier is current, which onCreate has just set to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        app = MyApplication_.getInstance();
        // The only action the receiver listens for.
        intentFilter1_.addAction("ru.renmeto.ecgmob.user_change");
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged with this fragment as the view source, after the superclass has
        // handled the new view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry point for creating the fragment with arguments: set them on the builder, then call
     * build.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast; the signature of putBean ties each stored object to its class key.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The radio groups and text fields are kept in superclass fields; the individual buttons
        // below are only needed locally to attach listeners.
        timerRadio = hasViews.internalFindViewById(R.id.timer_radio);
        micInputRadio = hasViews.internalFindViewById(R.id.mic_input);
        userGender = hasViews.internalFindViewById(R.id.gender_value);
        birthdate = ((TextView) hasViews.internalFindViewById(R.id.birthdate));
        firstName = ((TextView) hasViews.internalFindViewById(R.id.first_name_value));
        secondName = ((TextView) hasViews.internalFindViewById(R.id.second_name_value));
        email = ((TextView) hasViews.internalFindViewById(R.id.email));
        snils = ((TextView) hasViews.internalFindViewById(R.id.snils));
        final CompoundButton sec30 = ((CompoundButton) hasViews.internalFindViewById(R.id.sec_30));
        final CompoundButton sec60 = ((CompoundButton) hasViews.internalFindViewById(R.id.sec_60));
        final CompoundButton sec180 = ((CompoundButton) hasViews.internalFindViewById(R.id.sec_180));
        final CompoundButton micInputTop = ((CompoundButton) hasViews.internalFindViewById(R.id.mic_input_top));
        final CompoundButton micInputBottom = ((CompoundButton) hasViews.internalFindViewById(R.id.mic_input_bottom));
        final CompoundButton genderFemale = ((CompoundButton) hasViews.internalFindViewById(R.id.gender_female));
        final CompoundButton genderMale = ((CompoundButton) hasViews.internalFindViewById(R.id.gender_male));
        // Each listener is attached only when its view exists in the inflated layout, so a layout
        // without one of these ids simply skips that handler.
        if (email!= null) {
            email.setOnFocusChangeListener(new View.OnFocusChangeListener() {


                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    focusChangedOnEmailTextView(view, hasFocus);
                }

            }
            );
        }
        if (sec30!= null) {
            sec30 .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    timer30SecondsSelected(isChecked);
                }

            }
            );
        }
        if (sec60!= null) {
            sec60 .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    timer60SecondsSelected(isChecked);
                }

            }
            );
        }
        if (sec180!= null) {
            sec180 .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    timer180SecondsSelected(isChecked);
                }

            }
            );
        }
        if (micInputTop!= null) {
            micInputTop .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onMicOnTopSelected(isChecked);
                }

            }
            );
        }
        if (micInputBottom!= null) {
            micInputBottom .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onMicAtBottomSelected(isChecked);
                }

            }
            );
        }
        if (genderFemale!= null) {
            genderFemale .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onGenderFemaleSelected(isChecked);
                }

            }
            );
        }
        if (genderMale!= null) {
            genderMale .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onGenderMaleSelected(isChecked);
                }

            }
            );
        }
        if (snils!= null) {
            snils.setOnEditorActionListener(new TextView.OnEditorActionListener() {


                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                    onEditorActionsOnSnilsTextView(view, actionId, keyEvent);
                    // Always reports the action as handled, whatever
                    // onEditorActionsOnSnilsTextView does, so the editor's default behaviour for
                    // that action does not run.
                    return true;
                }

            }
            );
        }
        {
            // Looked up again instead of reusing firstName; the same id returns the same view, and
            // the final local lets the watcher pass it to the handler.
            final TextView view = ((TextView) hasViews.internalFindViewById(R.id.first_name_value));
            if (view!= null) {
                view.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void afterTextChanged(Editable editable) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        // Only onTextChanged forwards, and it fires on every edit, including text
                        // set from code, so the handler runs once per change.
                        onFirstNameChange(view);
                    }

                }
                );
            }
        }
        {
            final TextView view = ((TextView) hasViews.internalFindViewById(R.id.second_name_value));
            if (view!= null) {
                view.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void afterTextChanged(Editable editable) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        onSecondNameChange(view);
                    }

                }
                );
            }
        }
        {
            final TextView view = ((TextView) hasViews.internalFindViewById(R.id.email));
            if (view!= null) {
                view.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void afterTextChanged(Editable editable) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        onEmailChange(view);
                    }

                }
                );
            }
        }
        {
            final TextView view = ((TextView) hasViews.internalFindViewById(R.id.birthdate));
            if (view!= null) {
                view.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void afterTextChanged(Editable editable) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        onBirthdateChange(view);
                    }

                }
                );
            }
        }
        {
            final TextView view = ((TextView) hasViews.internalFindViewById(R.id.snils));
            if (view!= null) {
                view.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void afterTextChanged(Editable editable) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        // Unlike the other text handlers, the snils handler also receives the new
                        // text as reported by the watcher.
                        onSnilsChange(view, charSequence);
                    }

                }
                );
            }
        }
        // Called last, after all fields are bound and listeners attached, so ready can use the
        // views; any checked or text changes it makes also reach the handlers above.
        ready();
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, pairing with the registration in onCreate;
        // getActivity() must still return the activity at this point.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onUserUpdatedReceiver_);
        super.onDestroy();
    }

    /**
     * Builder whose accumulated arguments bundle becomes the new fragment's arguments; each build
     * call creates a separate fragment instance.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, SettingsFragment > {

        @Override
        public SettingsFragment build() {
            SettingsFragment_ fragment_ = new SettingsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
