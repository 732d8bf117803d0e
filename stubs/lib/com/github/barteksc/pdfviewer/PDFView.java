/*
 * Stand-in for android-pdf-viewer's PDFView (a renderer that no registry here serves). It draws
 * nothing; it keeps the document it was asked to show.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class PDFView extends View {
    private Object document;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** What load() was last given: an asset name (String) or a File; null before that. */
    public Object getDocument() {
        return document;
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final Object source;

        Configurator(Object source) {
            this.source = source;
        }

        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public void load() {
            document = source;
            invalidate();
        }
    }
}
