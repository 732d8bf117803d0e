/*
 * Builds a paged PDF report of one ECG recording: survey and patient details from the Ecg object
 * and the app preferences go into a table, and the recording's samples are drawn as plots through
 * PdfGenerator. generatePdf keeps every second sample in a buffer of ROW_NUM_POINT values. Each
 * time the buffer fills, it writes one page (heading table, detail table with that page's heart
 * rates, plot) and then clears the buffer; a shorter leftover buffer becomes the last page. The
 * detail table array is shared by all pages, and only its last column is rewritten for each page.
 * Labels come from the context's string resources.
 */
package ru.renmeto.ecgmob.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.renmeto.ecgmob.MyApplication;
import ru.renmeto.ecgmob.R;
import ru.renmeto.ecgmob.api.Ecg;

public class PdfCreator {

    private Context context;
    private MyApplication app;
    private boolean light;
    /**
     * Kept samples per page; since only odd-indexed samples are kept, a full page consumes 44096
     * raw samples.
     */
    public static final Integer ROW_NUM_POINT = 22048;

    public PdfCreator(MyApplication app, Context context, boolean lightTheme) {
        this.app = app;
        this.context = context;
        this.light = lightTheme;
    }

    public void generatePdf(Ecg ecg, String fileName) {

        int i, pageCount = 1;
        // Five rows of six cells holding label/value pairs; the heart-rate values in column 5
        // start as "0" and are replaced for every page.
        String[][] tableContent = new String[5][];
        tableContent[0] = new String[] {
                this.getString(R.string.pdf_date) + ' ',
                ecg.getPfdDate(), this.getString(R.string.pdf_name) + ' ',
                app.prefs.userFirstName().get() + "  " + app.prefs.userSecondName().get(),
                this.getString(R.string.pdf_hr) + ' ', "0"
        };
        tableContent[1] = new String[] {
                this.getString(R.string.pdf_time) + ' ', ecg.getTime(),
                this.getString(R.string.pdf_age) + ' ', this.parseAge(),
                this.getString(R.string.pdf_hr_max) + ' ', "0"
        };
        // The gender flag maps true to the female label and false to the male one.
        tableContent[2] = new String[] {
                this.getString(R.string.pdf_length) + ' ', Integer.toString(ecg.getDuration()) + ' ' + this.getString(R.string.pdf_sec),
                this.getString(R.string.pdf_sex) + ' ', app.prefs.userGender().get() ? this.getString(R.string.pdf_sex_f) : this.getString(R.string.pdf_sex_m),
                this.getString(R.string.pdf_hr_min) + ' ', "0"
        };
        tableContent[3] = new String[] {
                "", "", this.getString(R.string.snils) + "  ", app.prefs.snils().get(), "", ""
        };
        tableContent[4] = new String[] {
                this.getString(R.string.commentary) + "  ", ecg.getComment(), "", "", "", ""
        };

        // A single heading row, drawn with the heading flag set before the detail table on each
        // page.
        String[][] headings = new String[][] { {
                this.getString(R.string.pdf_survey), this.getString(R.string.pdf_patient),
                this.getString(R.string.pdf_parameters)
        } };

        PdfGenerator pdfGenerator = new PdfGenerator(this.context, fileName, light);

        short[] points = ecg.getDataPoints();
        List<Short> cachedPoints = new ArrayList<>();
        Log.i("PDF/CACHE", "Total points to draw " + Integer.toString(points.length));

        // Indices 1, 3, 5 and so on are kept, so a 10-sample array yields 5 plotted points.
        for (i = 0; i < points.length; i++) {
            if (i % 2 == 0) continue; // Only every second point is drawn
            cachedPoints.add(points[i]);

            if(cachedPoints.size() == ROW_NUM_POINT) {

                Log.i("PDF/CACHE", "Drawing a page number " + Integer.toString(pageCount));
                try {

                    // The extremes feed only the log line below.
                    short max = 0, min = 0;

                    for (Short point : cachedPoints) {

                        if (point > max) max = point;
                        if (point < min) min = point;

                    }

                    Log.i("PDF/DATA", "Max: " + Short.toString(max) + " min: " + Short.toString(min));

                    // Each full page spans 32 seconds, so page 1 covers 0 to 32 and page 3 covers
                    // 64 to 96; these bounds select the heart-rate window and are passed to
                    // setPlot.
                    Integer startSec = 32 * (pageCount - 1),
                            endSec = 32 * pageCount;

                    pdfGenerator.configurePage(pageCount);
                    pdfGenerator.setTable(headings, true);
                    // Overwrites the shared row's value cell, so each page shows the rates of its
                    // own window.
                    tableContent[0][5] = Integer.toString(ecg.getAvgHeartRate(startSec, endSec)) + " " + this.getString(R.string.ecg_bpm);
                    tableContent[1][5] = Integer.toString(ecg.getMaxHeartRate(startSec, endSec)) + " " + this.getString(R.string.ecg_bpm);
                    tableContent[2][5] = Integer.toString(ecg.getMinHeartRate(startSec, endSec)) + " " + this.getString(R.string.ecg_bpm);
                    pdfGenerator.setTable(tableContent, false);
                    pdfGenerator.setPlot(cachedPoints, pageCount, startSec, endSec);
                    pdfGenerator.endPage();

                    pageCount++;
                } catch (IOException e) {
                    // A page that can't be written fails the whole document, not just that page.
                    throw new RuntimeException(e);
                }
                // Cleared only after its page is written, so the same list is reused for the next
                // page.
                cachedPoints.clear();
            }
        }

        // Skipped when the kept-sample count is an exact multiple of ROW_NUM_POINT, or when there
        // are no samples at all, in which case the document ends with no pages.
        if(cachedPoints.size() > 0) {
            try {
                Log.i("PDF/CACHE", "Drawing the final page number " + Integer.toString(pageCount));
                Log.i("PDF/CACHE", "Points left " + Integer.toString(cachedPoints.size()));
                pdfGenerator.configurePage(pageCount);
                pdfGenerator.setTable(headings, true);

                // The last page ends where the recording does.
                Integer startSec = 32 * (pageCount - 1),
                        endSec = ecg.getDuration();

                tableContent[0][5] = Integer.toString(ecg.getAvgHeartRate(startSec, endSec)) + " " + this.getString(R.string.ecg_bpm);
                tableContent[1][5] = Integer.toString(ecg.getMaxHeartRate(startSec, endSec)) + " " + this.getString(R.string.ecg_bpm);
                tableContent[2][5] = Integer.toString(ecg.getMinHeartRate(startSec, endSec)) + " " + this.getString(R.string.ecg_bpm);
                pdfGenerator.setTable(tableContent, false);
                pdfGenerator.setPlot(cachedPoints, pageCount, startSec, endSec);
                pdfGenerator.endPage();

            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs once after all pages, even when none were written.
        pdfGenerator.endDocument();

    }

    /**
     * Resolves a string resource through the context passed to the constructor.
     */
    private String getString(int resid) {
        Resources resources = this.context.getResources();
        return resources.getString(resid);
    }

    /**
     * Expects "dd.MM.yyyy". Any parse failure, including an unset birthday, leaves the age empty.
     */
    private String parseAge() {
        Long age = null;
        try {

            Date currentDate = Calendar.getInstance().getTime();
            SimpleDateFormat parser = new SimpleDateFormat("dd.MM.yyyy");
            Date birthDate = parser.parse(app.prefs.userBirthday().get());

            long currentTime = currentDate.getTime();
            long birthTime = birthDate.getTime();

            // Milliseconds become whole days, then days become years by integer division by 365,
            // ignoring leap days: 3650 days gives 10 and 3649 gives 9.
            age = (currentTime - birthTime) / 86400000 / 365;

        } catch (Exception ignored) {}
        // age stays null when parsing throws, which yields the empty string.
        return age == null ? "" : Long.toString(age);
    }

}
