/*
 * Subclass of GuideFragment that binds pdfViewGuide and calls ready() once the view exists.
 * onCreate installs its own notifier just around init_ and the parent onCreate, so the listener
 * registration in init_ lands on it, and then restores the previous one. onCreateView inflates
 * fragment_guide unless the parent already gives a view. onViewCreated then notifies, and
 * onViewChanged looks up pdfViewGuide before calling ready(). onDestroyView drops both the view
 * and the field.
 */
package ru.renmeto.ecgmob.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.renmeto.ecgmob.R;

public final class GuideFragment_
    extends GuideFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();
    private View contentView_;

    public GuideFragment_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restoring the previous notifier afterwards leaves any enclosing component's notifier as
        // it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static GuideFragment_.FragmentBuilder_ builder() {
        return new GuideFragment_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    public<T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // The parent's own view takes precedence; the layout is inflated only when it returns
            // null, without attaching to container.
            contentView_ = inflater.inflate(R.layout.fragment_guide, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Cleared with the view so no stale PDF view outlives it.
        pdfViewGuide = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast; a class never put gives null.
        return ((T) beans_.get(beanClass));
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        pdfViewGuide = ((PDFView) hasViews.internalFindViewById(R.id.pdfViewGuide));
        // ready() runs only after pdfViewGuide is bound, each time a new view is created.
        ready();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<GuideFragment_.FragmentBuilder_, GuideFragment>
    {


        @Override
        public GuideFragment build() {
            // A fresh subclass instance is returned, carrying the builder's arguments.
            GuideFragment_ fragment_ = new GuideFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
