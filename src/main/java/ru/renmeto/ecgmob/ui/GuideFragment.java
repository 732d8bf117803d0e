/*
 * Shows the user manual PDF from the app assets, choosing the Russian file when the locale
 * language contains "ru" and the English one otherwise. The view opens on the first page with
 * antialiasing and swipe enabled.
 */
package ru.renmeto.ecgmob.ui;

import android.app.Fragment;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.Constants;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import java.util.Locale;

import ru.renmeto.ecgmob.R;

@EFragment(R.layout.fragment_guide)
public class GuideFragment extends Fragment {

    @ViewById(R.id.pdfViewGuide)
    PDFView pdfViewGuide;

    @AfterViews
    void ready() {
        pdfViewGuide.setVisibility(View.INVISIBLE);

        // THUMBNAIL_RATIO is a static setting of the PDF library, so changing it affects every
        // PDFView in the process.
        Constants.THUMBNAIL_RATIO = 1f;

        String lang = Locale.getDefault().getLanguage();
        String assetFile = lang.contains("ru") ? "manual_ru.pdf" : "manual_en.pdf";

        pdfViewGuide.fromAsset(assetFile)
                .defaultPage(0)
                .enableAntialiasing(true)
                .enableSwipe(true)
                .load();

        pdfViewGuide.setVisibility(View.VISIBLE);
    }
}
