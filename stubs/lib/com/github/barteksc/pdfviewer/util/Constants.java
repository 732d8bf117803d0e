/*
 * Stand-in for android-pdf-viewer's settings class (the library is a renderer that no registry
 * here serves). It only holds the value the app sets.
 */
package com.github.barteksc.pdfviewer.util;

public class Constants {
    public static float THUMBNAIL_RATIO = 0.3f;
}
