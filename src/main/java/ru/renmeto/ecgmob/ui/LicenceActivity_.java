/*
 * Subclass of LicenceActivity that sets its layout and wires the accept button to acceptClicked.
 * Around init_ and the parent onCreate it installs its own notifier, so the listener registration
 * there lands on it, and then it restores the previous notifier and sets activity_licence. All
 * three setContentView overloads call the parent and then notify, and onViewChanged attaches the
 * click listener when R.id.accept exists. IntentBuilder_ starts this activity, for a result when
 * its context is an Activity.
 */
package ru.renmeto.ecgmob.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.renmeto.ecgmob.R;

public final class LicenceActivity_
    extends LicenceActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The notifier is already restored here, but notification uses the onViewChangedNotifier_
        // field, where init_ registered this activity.
        setContentView(R.layout.activity_licence);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches the current content view; onViewChanged uses it to find the accept button.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after each overload means the accept listener is attached whichever way
        // content is set.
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

    public static LicenceActivity_.IntentBuilder_ intent(Context context) {
        return new LicenceActivity_.IntentBuilder_(context);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        return(T) beans_ .get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_ .put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        View view_accept = hasViews.internalFindViewById(R.id.accept);
        // A layout without an accept button leaves the handler unattached rather than failing.
        if (view_accept!= null) {
            view_accept.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Delegates to the parent's handler, which starts the login screen.
                    LicenceActivity_.this.acceptClicked();
                }

            }
            );
        }
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<LicenceActivity_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, LicenceActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A result can only come back to an Activity; from another context the intent is
            // started plainly and requestCode is ignored.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            // Lets callers chain a step after the start call.
            return new PostActivityStarter(context);
        }

    }

}
