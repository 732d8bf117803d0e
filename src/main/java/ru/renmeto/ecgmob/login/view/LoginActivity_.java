/*
 * Subclass of LoginActivity that does its wiring: it injects the application, builds the
 * presenter, binds views and listeners once the layout is set, and offers an intent builder for
 * starting the screen. onCreate registers this activity with its own view-change notifier, runs
 * injection, restores the previous notifier and then sets the layout. Each setContentView variant
 * notifies listeners, which calls onViewChanged to find views by id and attach handlers that call
 * LoginActivity's methods. A class-keyed map holds beans.
 */
package ru.renmeto.ecgmob.login.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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

public final class LoginActivity_
    extends LoginActivity
    implements HasViews, OnViewChangedListener, BeanHolder {

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  private final Map<Class<?>, Object> beans_ = new HashMap<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swaps in this activity's notifier so that the registration in init_ attaches to it; the
    // previous one is put back after super.onCreate.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // The layout is set only after the notifier is restored; onViewChangedNotifier_ then fires
    // onViewChanged, which binds the fields before any handler can run.
    setContentView(R.layout.activity_login);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // Must be set before createPresenter, because the presenter is built from app.
    app = MyApplication_.getInstance();
    createPresenter();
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

  public static LoginActivity_.IntentBuilder_ intent(Context context) {
    return new LoginActivity_.IntentBuilder_(context);
  }

  public static LoginActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new LoginActivity_.IntentBuilder_(fragment);
  }

  public static LoginActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
    return new LoginActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getBean(Class<T> clazz) {
    // Returns null for a class that was never stored.
    return (T) beans_.get(clazz);
  }

  @Override
  public <T> void putBean(Class<T> clazz, T bean) {
    beans_.put(clazz, bean);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // A lookup yields null when the layout lacks that id; the checks below then skip its listener,
    // and email, password or loader stay null.
    email = hasViews.internalFindViewById(R.id.email);
    password = hasViews.internalFindViewById(R.id.password);
    loader = hasViews.internalFindViewById(R.id.loader);
    View view_login = hasViews.internalFindViewById(R.id.login);
    View view_register = hasViews.internalFindViewById(R.id.register);
    View view_reset_password = hasViews.internalFindViewById(R.id.reset_password);
    View view_back = hasViews.internalFindViewById(R.id.back);
    View view_title = hasViews.internalFindViewById(R.id.title);
    if (view_login!= null) {
      view_login.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          LoginActivity_.this.onLoginClicked();
        }

      }
      );
    }
    if (view_register!= null) {
      view_register.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          LoginActivity_.this.onRegisterClicked();
        }

      }
      );
    }
    if (view_reset_password!= null) {
      view_reset_password.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          LoginActivity_.this.onResetPasswordClicked();
        }

      }
      );
    }
    if (view_back!= null) {
      view_back.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          LoginActivity_.this.backClicked();
        }

      }
      );
    }
    if (view_title!= null) {
      view_title.setOnLongClickListener(new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {
          LoginActivity_.this.titleLongClicked();
          // Returning true marks the long press as handled.
          return true;
        }

      }
      );
    }
    if (password!= null) {
      password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
          LoginActivity_.this.passwordEntered(actionId);
          // Returning true marks every editor action as handled, including those passwordEntered
          // ignores, so the keyboard's default handling for them does not run.
          return true;
        }

      }
      );
    }
  }

  /**
   * Builds an explicit intent for LoginActivity_ from a context, a platform fragment or an
   * androidx fragment; the fragment constructors use the fragment's activity as the context.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<LoginActivity_.IntentBuilder_> {

    private Fragment fragment;
    private androidx.fragment.app.Fragment fragmentSupport;

    public IntentBuilder_(Context context) {
      super(context, LoginActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), LoginActivity_.class);
      this.fragment = fragment;
    }

    public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
      super(fragment.getActivity(), LoginActivity_.class);
      fragmentSupport = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Picks the most specific sender: the androidx fragment (which gets no options), then the
      // platform fragment, then an activity context. A plain context cannot receive results, so it
      // falls back to startActivity and drops the request code.
      if (fragmentSupport!= null) {
        fragmentSupport.startActivityForResult(intent, requestCode);
      } else {
        if (fragment!= null) {
          fragment.startActivityForResult(intent, requestCode, lastOptions);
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
