/*
 * Wires EcgFinishedFragment to its arguments, beans and views. onCreate swaps in this fragment's
 * view-change notifier while init_ registers the fragment, reads its arguments and sets app and
 * cacheManager, then restores the previous notifier. When the view has been created, onViewCreated
 * makes the notifier call onViewChanged. That binds the comment field and attaches click listeners
 * that forward to saveClicked, rewriteClicked and cancelClicked. FragmentBuilder_ packs contractId
 * and agentToken into a Bundle under the same keys that injectFragmentArguments_ reads back.
 * onDestroyView drops the view references again.
 */
package ru.renmeto.ecgmob.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.renmeto.ecgmob.MyApplication_;
import ru.renmeto.ecgmob.R;
import ru.renmeto.ecgmob.utils.CacheManager_;

public final class EcgFinishedFragment_
    extends EcgFinishedFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    public final static String CONTRACT_ID_ARG = "contractId";
    public final static String AGENT_TOKEN_ARG = "agentToken";
    /**
     * Collects the listeners registered during init_ and calls them once the view exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backs getBean and putBean. The map is keyed by class, so a second putBean for the same class
     * replaces the first.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();
    private View contentView_;

    public EcgFinishedFragment_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was active. Registration inside init_
        // therefore goes to this fragment's notifier, and restoring the old one afterwards leaves
        // other components unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the arguments and beans are already set when the
        // base onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static EcgFinishedFragment_.FragmentBuilder_ builder() {
        return new EcgFinishedFragment_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    public<T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, because there is no content
        // view then.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment returns null by default, so the layout is inflated here. Passing false
        // for attach lets the container add the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_ecg_finished, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these keeps no references to a destroyed view. comment stays null until the
        // next onViewChanged.
        contentView_ = null;
        comment = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        app = MyApplication_.getInstance();
        // getActivity is used during onCreate, so the fragment must already be attached at that
        // point.
        cacheManager = CacheManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This triggers onViewChanged on this fragment, which was registered in init_.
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
        // Any view missing from the layout comes back null, and its listener is then simply not
        // attached.
        comment = ((EditText) hasViews.internalFindViewById(R.id.comment));
        View view_save = hasViews.internalFindViewById(R.id.save);
        View view_rewrite = hasViews.internalFindViewById(R.id.rewrite);
        View view_cancel = hasViews.internalFindViewById(R.id.cancel);
        if (view_save!= null) {
            view_save.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EcgFinishedFragment_.this.saveClicked();
                }
            });
        }
        if (view_rewrite!= null) {
            view_rewrite.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EcgFinishedFragment_.this.rewriteClicked();
                }
            });
        }
        if (view_cancel!= null) {
            view_cancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EcgFinishedFragment_.this.cancelClicked();
                }
            });
        }
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey(CONTRACT_ID_ARG)) {
                // contractId was stored with putSerializable, so it is read the same way and cast
                // back to Integer. A missing key leaves the field unchanged.
                contractId = ((Integer) args_.getSerializable(CONTRACT_ID_ARG));
            }
            if (args_.containsKey(AGENT_TOKEN_ARG)) {
                agentToken = args_.getString(AGENT_TOKEN_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<EcgFinishedFragment_.FragmentBuilder_, EcgFinishedFragment>
    {


        @Override
        public EcgFinishedFragment build() {
            EcgFinishedFragment_ fragment_ = new EcgFinishedFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public EcgFinishedFragment_.FragmentBuilder_ contractId(Integer contractId) {
            args.putSerializable(CONTRACT_ID_ARG, contractId);
            return this;
        }

        public EcgFinishedFragment_.FragmentBuilder_ agentToken(String agentToken) {
            args.putString(AGENT_TOKEN_ARG, agentToken);
            return this;
        }

    }

}
