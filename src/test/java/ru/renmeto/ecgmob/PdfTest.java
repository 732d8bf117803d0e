/*
 * Tests the PDF report of a record. recorded fills the CacheManager with a sine wave at 689
 * samples per second and a heart rate for each second after the tenth. The record is then saved,
 * either through the finished-recording fragment or through saveDataToFiles, and
 * PdfDisplayerActivity renders it and sends it by mail or to a contract. The PDFs are read back
 * with PDFBox to check the comment, names, rates and page counts.
 */
package ru.renmeto.ecgmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.gson.Gson;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Test;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ru.renmeto.ecgmob.api.Ecg;
import ru.renmeto.ecgmob.stubs.Host;
import ru.renmeto.ecgmob.ui.EcgFinishedFragment_;
import ru.renmeto.ecgmob.ui.MainActivity_;
import ru.renmeto.ecgmob.ui.PdfDisplayerActivity_;
import ru.renmeto.ecgmob.utils.CacheManager;
import ru.renmeto.ecgmob.utils.CacheManager_;

public class PdfTest extends AppTest {

    /** What the recording screen hands over: a 1 Hz wave and the heart rate of each second after the tenth. */
    private CacheManager recorded() {
        return recorded(30);
    }

    private CacheManager recorded(int seconds) {
        // 689 samples per second, and a wave period of 689 samples, make a 1 Hz wave.
        short[] samples = new short[seconds * 689];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (12000 * Math.sin(2 * Math.PI * i / 689.0));
        }
        Map<Integer, Integer> rates = new HashMap<>();
        for (int second = 11; second <= seconds; second++) {
            // Seconds 11 up to the length get 70 on even seconds and 74 on odd ones. That is why
            // both rates appear in the PDF next to the 72 passed to store.
            rates.put(second, second % 2 == 0 ? 70 : 74);
        }
        CacheManager cache = CacheManager_.getInstance_(app);
        cache.store(samples, 689.0625f, 72, rates);
        return cache;
    }

    private PdfDisplayerActivity_ pdfScreen(Ecg ecg, Integer contractId, String agentToken) {
        return start(PdfDisplayerActivity_.class, PdfDisplayerActivity_.intent(app)
                .ecgFilename(ecg.getFilename()).contractId(contractId).agentToken(agentToken).get());
    }

    @Test
    public void savingWithACommentKeepsTheRecordAndShowsItsPdf() throws Exception {
        app.prefs.userFirstName().put("Пётр");
        app.prefs.userSecondName().put("Иванов");
        app.prefs.loggedIn().put(true);
        MainActivity_ main = start(MainActivity_.class, new Intent());
        recorded();
        // commitNow places the fragment synchronously, so its comment field exists for the next
        // line.
        main.getFragmentManager().beginTransaction()
                .replace(R.id.container, EcgFinishedFragment_.builder().build()).commitNow();
        ((EditText) main.findViewById(R.id.comment)).setText("после прогулки");
        click(main, R.id.save);

        // Saving leaves exactly one file in the archive directory, and its JSON carries the typed
        // comment.
        File[] records = CacheManager_.getInstance_(app).getArchiveDirectory().listFiles();
        assertEquals(1, records.length);
        Ecg ecg = new Gson().fromJson(CacheManager_.getInstance_(app).readJsonOutPut(records[0]), Ecg.class);
        assertEquals("после прогулки", ecg.getComment());
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(ecg.getFilename(), shown.getStringExtra(PdfDisplayerActivity_.ECG_FILENAME_EXTRA));

        // The screen is opened with the very intent the main screen started.
        PdfDisplayerActivity_ screen = start(PdfDisplayerActivity_.class, shown);
        File pdf = (File) ((PDFView) screen.findViewById(R.id.pdfView)).getDocument();
        // The copy shown on screen has a name ending in "show.pdf". The mailed copy's name is the
        // same without "show".
        assertTrue(pdf.getName().endsWith("show.pdf"));
        try (PDDocument document = PDDocument.load(pdf)) {
            String text = new PDFTextStripper().getText(document);
            assertTrue(text, text.contains("после прогулки"));
            assertTrue(text, text.contains("Пётр") && text.contains("Иванов"));
            assertTrue(text, text.contains("72 уд/мин") && text.contains("74 уд/мин") && text.contains("70 уд/мин"));
            // no birthday given, so no age
            assertFalse(text, text.contains(app.getString(R.string.pdf_age) + " 26"));
        }
    }

    @Test
    public void aMinuteTakesTwoPagesOf32SecondsWhateverLengthIsSetLater() throws Exception {
        app.prefs.ecgTime().put(60000);
        Ecg ecg = recorded(60).saveDataToFiles("");
        // The length setting is changed to 30 s after a 60 s record was saved, yet both PDFs still
        // have two pages. The layout therefore follows the record, not the current setting.
        app.prefs.ecgTime().put(30000);
        PdfDisplayerActivity_ screen = pdfScreen(ecg, -1, "");
        File shown = (File) ((PDFView) screen.findViewById(R.id.pdfView)).getDocument();
        click(screen, R.id.send);
        // the mailed copy is rendered on sending, after the setting changed
        File mailed = new File(shown.getParentFile(), shown.getName().replace("show", ""));
        for (File pdf : new File[]{shown, mailed}) {
            try (PDDocument document = PDDocument.load(pdf)) {
                assertEquals(2, document.getNumberOfPages());
                PDFTextStripper stripper = new PDFTextStripper();
                stripper.setStartPage(2);
                String text = stripper.getText(document);
                // The decimal separator depends on the locale, so both a comma and a dot are
                // accepted.
                assertTrue(text, text.contains("32,0 с") || text.contains("32.0 с"));
                // the rates of seconds 32 to 60
                assertTrue(text, text.contains("71 уд/мин"));
            }
        }
    }

    @Test
    public void sendingByMailOffersThePdfWithTheSnilsAsSubject() {
        // Contract -1 with an empty token sends by mail, which opens a chooser around the mail
        // intent.
        Ecg ecg = recorded().saveDataToFiles("");
        app.prefs.snils().put("123-456-789 01");
        PdfDisplayerActivity_ screen = pdfScreen(ecg, -1, "");
        click(screen, R.id.send);

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("123-456-789 01", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri pdf = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The PDF is shared through a content URI of the app's FileProvider authority, not as a
        // file path.
        assertEquals("content", pdf.getScheme());
        assertEquals("ru.renmeto.ecgmob.fileprovider", pdf.getAuthority());
        assertTrue(pdf.getPath().endsWith(".pdf"));
    }

    @Test
    public void uploadToTheContractReachesTheServiceOrShowsItsRefusal() {
        Ecg ecg = recorded().saveDataToFiles("");
        // The server knows contract 42 with this token, so the upload succeeds and the screen
        // finishes. The stored bytes start with the PDF signature.
        server.addContract(42, "agent-token");
        PdfDisplayerActivity_ screen = pdfScreen(ecg, 42, "agent-token");
        click(screen, R.id.checkBoxViaMedsenger);
        click(screen, R.id.send);
        assertTrue(Host.runUntil(screen::isFinishing, 8000));
        assertEquals(1, server.uploads(42).size());
        assertEquals("%PDF", new String(server.uploads(42).get(0), 0, 4));

        // Contract 43 is unknown to the server, so its refusal appears as a toast. Idling the
        // looper afterwards shows that the screen stays open.
        PdfDisplayerActivity_ refused = pdfScreen(ecg, 43, "agent-token");
        click(refused, R.id.checkBoxViaMedsenger);
        click(refused, R.id.send);
        String error = app.getString(R.string.toast_error_sending_via_medsenger);
        assertTrue(Host.runUntil(() -> error.equals(toast()), 8000));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!refused.isFinishing());
    }
}
