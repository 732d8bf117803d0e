/*
 * Extends PdfDisplayerActivity with dependency and extra injection. Before super.onCreate, init_
 * sets app and cacheManager and copies ecgFilename, contractId and agentToken from the launching
 * intent's extras. Loading the layout then fires onViewChanged, which binds the button, checkbox,
 * viewer and loader and calls ready(). That order lets ready() use the extras and the views
 * together. IntentBuilder_ writes the same three keys that injectExtras_ reads, so a screen
 * started through it arrives with the fields it needs.
 */
package ru.renmeto.ecgmob.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.core.app.ActivityCompat;

import com.github.barteksc.pdfviewer.PDFView;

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
import ru.renmeto.ecgmob.utils.CacheManager_;

public final class PdfDisplayerActivity_
    extends PdfDisplayerActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * IntentBuilder_ writes these keys and injectExtras_ reads them. Renaming a key on one side
     * only leaves the matching field unset.
     */
    public final static String ECG_FILENAME_EXTRA = "ecgFilename";
    public final static String CONTRACT_ID_EXTRA = "contractId";
    public final static String AGENT_TOKEN_EXTRA = "agentToken";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one while init_ registers the listener, then
        // restores the previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Loading the layout fires onViewChanged and therefore ready(), after the beans and extras
        // are already set.
        setContentView(R.layout.activity_pdf_dispalyer);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        app = MyApplication_.getInstance();
        // Provides the cache manager for this context; loadEcg reads the archive through it.
        cacheManager = CacheManager_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each content change rebinds the views and runs ready() again.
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

    public static PdfDisplayerActivity_.IntentBuilder_ intent(Context context) {
        return new PdfDisplayerActivity_.IntentBuilder_(context);
    }

    public static PdfDisplayerActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new PdfDisplayerActivity_.IntentBuilder_(fragment);
    }

    public static PdfDisplayerActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new PdfDisplayerActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Null when nothing was stored for that class.
        return(T) beans_ .get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_ .put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        send = ((Button) hasViews.internalFindViewById(R.id.send));
        checkBoxViaMedsenger = ((CheckBox) hasViews.internalFindViewById(R.id.checkBoxViaMedsenger));
        pdfView = ((PDFView) hasViews.internalFindViewById(R.id.pdfView));
        loader = hasViews.internalFindViewById(R.id.loader);
        // ready() uses pdfView, loader and the checkbox, so the layout must contain all of them.
        ready();
    }

    private void injectExtras_() {
        // Without extras, every field keeps its previous value. On first creation that leaves
        // ecgFilename null, and ready() returns to the main screen.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            // Each field is overwritten only when its key is present, so an absent key keeps the
            // earlier value, including after setIntent.
            if (extras_.containsKey(ECG_FILENAME_EXTRA)) {
                ecgFilename = extras_.getString(ECG_FILENAME_EXTRA);
            }
            if (extras_.containsKey(CONTRACT_ID_EXTRA)) {
                // The value is read as Serializable and cast, so a value of another type stored
                // under this key throws ClassCastException here.
                contractId = ((Integer) extras_.getSerializable(CONTRACT_ID_EXTRA));
            }
            if (extras_.containsKey(AGENT_TOKEN_EXTRA)) {
                agentToken = extras_.getString(AGENT_TOKEN_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the extras when the intent is replaced. ready() is not rerun, so the record on
        // screen stays the one loaded earlier until the views change.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<PdfDisplayerActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PdfDisplayerActivity_.class);
        }

        /**
         * Same dispatch order as in MainActivity_: support fragment, then framework fragment, then
         * Activity context, otherwise a plain start with no result.
         */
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

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), PdfDisplayerActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), PdfDisplayerActivity_.class);
            fragmentSupport_ = fragment;
        }

        public PdfDisplayerActivity_.IntentBuilder_ ecgFilename(String ecgFilename) {
            // The three setters chain. For example,
            // intent(ctx).ecgFilename(name).contractId(-1).start() opens the viewer with the
            // contract checkbox hidden, because -1 means no contract.
            return super.extra(ECG_FILENAME_EXTRA, ecgFilename);
        }

        public PdfDisplayerActivity_.IntentBuilder_ contractId(Integer contractId) {
            return super.extra(CONTRACT_ID_EXTRA, contractId);
        }

        public PdfDisplayerActivity_.IntentBuilder_ agentToken(String agentToken) {
            return super.extra(AGENT_TOKEN_EXTRA, agentToken);
        }

    }

}
