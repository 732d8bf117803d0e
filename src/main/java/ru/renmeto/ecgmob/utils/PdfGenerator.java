/*
 * Builds a PDDocument page by page. configurePage adds a landscape A4 page, loads the font once,
 * opens a content stream, resets the y cursor to the top margin and stamps the page number at the
 * bottom right. setTable and setPlot then draw downward from y, and endPage closes the stream.
 * endDocument closes any open stream, saves to the file in the cache manager's PDF directory and
 * closes the document. Calls need this order, as every text and image goes through the current
 * page's stream.
 */
package ru.renmeto.ecgmob.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;

import ru.renmeto.ecgmob.R;

/**
 * Writes a record's PDF into the PDF folder: landscape A4 pages, each with the heading row, the
 * data table and the trace in strips of STRIP_SECONDS over a millimetre grid at 25 mm/s.
 */
public class PdfGenerator {

    private static final String FONT = "com/tom_roush/pdfbox/resources/ttf/LiberationSans-Regular.ttf";
    /**
     * PDF points per millimetre: 72 points an inch over 25.4 mm, about 2.835.
     */
    private static final float MM = 72 / 25.4f;
    /**
     * About 28.35 points on each side.
     */
    private static final float MARGIN = 10 * MM;
    private static final int STRIP_SECONDS = 8;
    private static final float MM_PER_SECOND = 25;
    /** GraphArchive draws 6 cells a strip; a cell is 5 mm, 0.2 s wide. */
    private static final float STRIP_HEIGHT_MM = 30;
    private static final int LIGHT_PAPER = Color.WHITE;
    /**
     * Background of the trace bitmaps when light is false; light uses white.
     */
    private static final int PRINT_PAPER = Color.rgb(0xFD, 0xEC, 0xEC);

    private final Context context;
    private final File file;
    private final boolean light;
    private final PDDocument document = new PDDocument();
    private PDFont font;
    private PDPageContentStream stream;
    private float pageWidth;
    /**
     * Baseline cursor in PDF points measured up from the page bottom; each table row and strip
     * moves it down.
     */
    private float y;

    public PdfGenerator(Context context, String fileName, boolean light) {
        PDFBoxResourceLoader.init(context.getApplicationContext());
        this.context = context;
        this.file = new File(CacheManager_.getInstance_(context).getPdfDirectory(), fileName);
        this.light = light;
    }

    public void configurePage(int pageNumber) throws IOException {
        // A4 width and height swapped to make the page landscape, about 842 by 595 points.
        PDPage page = new PDPage(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()));
        document.addPage(page);
        if (font == null) {
            // Loaded into the first page's document once and reused by every later page.
            font = PDType0Font.load(document, PDFBoxResourceLoader.getStream(FONT));
        }
        stream = new PDPageContentStream(document, page);
        pageWidth = page.getMediaBox().getWidth();
        y = page.getMediaBox().getHeight() - MARGIN;
        // Drawn half a margin, 5 mm, above the bottom edge and one margin in from the right.
        text(Integer.toString(pageNumber), pageWidth - MARGIN, MARGIN / 2, 8);
    }

    /** One line of cells a row, the columns spread evenly over the page. */
    public void setTable(String[][] rows, boolean heading) throws IOException {
        float size = heading ? 12 : 9;
        for (String[] row : rows) {
            // Row height is the font size plus 4 points: 16 for headings, 13 otherwise.
            y -= size + 4;
            // Each row splits its own width evenly, e.g. four cells on landscape A4 get (842 −
            // 56.7) / 4 ≈ 196 points each.
            float column = (pageWidth - 2 * MARGIN) / row.length;
            for (int i = 0; i < row.length; i++) {
                text(row[i] == null ? "" : row[i], MARGIN + i * column, y, size);
            }
        }
    }

    /** The points (one a sample) span startSec to endSec. */
    public void setPlot(List<Short> points, int pageNumber, int startSec, int endSec) throws IOException {
        // The rate comes from the sample count over the span, e.g. 2000 points over 0–8 s gives
        // 250 per second; a zero or negative span counts as 1 s.
        float samplesPerSecond = points.size() / (float) Math.max(1, endSec - startSec);
        // At 250 samples a second a strip holds 8 × 250 = 2000 samples; at least one, so the loop
        // always advances.
        int stripSamples = Math.max(1, Math.round(STRIP_SECONDS * samplesPerSecond));
        // The bitmap height covers the same time as 30 mm at 25 mm/s, so 1.2 s: at 250 a second
        // that is 300 pixels, and never under 6.
        int stripHeight = Math.max(6, Math.round(samplesPerSecond * STRIP_HEIGHT_MM / MM_PER_SECOND));
        for (int from = 0; from < points.size(); from += stripSamples) {
            int to = Math.min(points.size(), from + stripSamples);
            // The last strip takes whatever is left and can be shorter than stripSamples.
            short[] data = new short[to - from];
            for (int i = 0; i < data.length; i++) {
                data[i] = points.get(from + i);
            }
            Bitmap bitmap = Bitmap.createBitmap(data.length, stripHeight, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(light ? LIGHT_PAPER : PRINT_PAPER);
            // Draws the strip into the bitmap, one pixel column per sample.
            new GraphArchive(new Canvas(bitmap), data, stripHeight, data.length).draw();
            // Moves down one strip, 30 mm ≈ 85 points, plus 12 points for its time label.
            y -= STRIP_HEIGHT_MM * MM + 12;
            // The label gives the strip's start time, e.g. the second strip at from = 2000 and 250
            // a second reads 8.0 when startSec is 0; it sits 2 points above the strip.
            text(String.format("%.1f %s", startSec + from / samplesPerSecond, context.getString(R.string.pdf_sec)), MARGIN, y + STRIP_HEIGHT_MM * MM + 2, 8);
            // The width scales time at 25 mm/s: 2000 samples at 250 a second are 8 s, so 200 mm ≈
            // 567 points, and a shorter last strip comes out narrower.
            stream.drawImage(LosslessFactory.createFromImage(document, bitmap), MARGIN, y,
                    data.length / samplesPerSecond * MM_PER_SECOND * MM, STRIP_HEIGHT_MM * MM);
            // Freed once its pixels have been copied into the PDF image.
            bitmap.recycle();
        }
    }

    public void endPage() throws IOException {
        stream.close();
        // Cleared so that endDocument does not close the same stream again.
        stream = null;
    }

    /** Saves the file; a failure is thrown unchecked, as its callers expect none. */
    public void endDocument() {
        try {
            // Closes a page whose endPage was never called before saving.
            if (stream != null) {
                stream.close();
            }
            document.save(file);
            document.close();
        } catch (IOException e) {
            throw new IllegalStateException("PDF not written: " + file, e);
        }
    }

    /**
     * Each call opens and closes its own text block at absolute page coordinates, so calls don't
     * depend on one another's position.
     */
    private void text(String text, float x, float y, float size) throws IOException {
        stream.beginText();
        stream.setFont(font, size);
        stream.newLineAtOffset(x, y);
        stream.showText(text);
        stream.endText();
    }
}
