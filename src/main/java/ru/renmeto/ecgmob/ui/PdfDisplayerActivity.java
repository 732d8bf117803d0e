/*
 * Shows an ECG record as a PDF and lets the user send it. ready() loads the record named by
 * ecgFilename from the cache archive and returns to the main screen if that fails. Otherwise it
 * renders or reuses a display PDF and loads it into the viewer. onSend renders or reuses a
 * separate sharing PDF. It then uploads that file to the contract through heartApi when a contract
 * id and agent token were supplied and the checkbox is ticked; otherwise it hands the file to an
 * e-mail chooser through a FileProvider URI. PdfDisplayerActivity_ fills in the view, app,
 * cacheManager and extra fields before ready() runs.
 */
package ru.renmeto.ecgmob.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.Constants;

import java.io.File;

import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import ru.renmeto.ecgmob.MyApplication;
import ru.renmeto.ecgmob.R;
import ru.renmeto.ecgmob.api.Ecg;
import ru.renmeto.ecgmob.api.medsenger.HeartApi;
import ru.renmeto.ecgmob.api.medsenger.MedsengerHeartService;
import ru.renmeto.ecgmob.utils.CacheManager;
import ru.renmeto.ecgmob.utils.PdfCreator;

public class PdfDisplayerActivity extends BaseActivity {

    private static final String LOG_TAG = PdfDisplayerActivity.class.getSimpleName();
    /**
     * Shared by all instances and built once, when the class is loaded.
     */
    private static final HeartApi heartApi = MedsengerHeartService.getApi();

    Button send;

    CheckBox checkBoxViaMedsenger;

    PDFView pdfView;

    View loader;

    /**
     * Name of the ECG file inside cacheManager's archive directory. A null value makes loadEcg
     * fail, and ready() then leaves for the main screen.
     */
    String ecgFilename;

    MyApplication app;

    private Ecg ecg;

    CacheManager cacheManager;

    /**
     * Null or -1 means no contract; see isMedsengerAvailable.
     */
    Integer contractId;

    String agentToken;

    void ready() {

        ecg = loadEcg();
        if (ecg == null) {
            // Without a record nothing can be shown, so the main screen is brought forward with
            // CLEAR_TOP and the rest of the setup is skipped.
            MainActivity_.intent(this)
                    .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .start();
            return;
        }

        pdfView.setVisibility(View.INVISIBLE);
        loader.setVisibility(View.VISIBLE);

        checkBoxViaMedsenger.setVisibility(isMedsengerAvailable() ? View.VISIBLE : View.INVISIBLE);

        File file = generateShowFile(ecg);

        // This is a static field of the viewer library, so the value applies to every PDFView in
        // the process.
        Constants.THUMBNAIL_RATIO = 1;
        Log.i("PDF/VIEW", "Loading " + file.getAbsolutePath());
        pdfView.fromFile(file).defaultPage(0)
                .enableAntialiasing(true)
                .enableSwipe(true).load();

        pdfView.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);
    }

    private File generateEmailFile(Ecg ecg) {
        // Time separators become dots, so a time of 10:15:30 gives a name ending in
        // "_10.15.30.pdf". The date part is inserted unchanged.
        String fileName = "ecg_" + ecg.getDate() + "_" + ecg.getTime().replace(":", ".").replace("-", ".") + ".pdf";

        // try to find file in save location
        File file = new File(getPdfDirectory(), fileName);

        // An existing file is returned without being rendered again, so each file name is rendered
        // at most once while it stays on disk.
        if (!file.exists()) { //if not exist - generate
            Log.i("PDF/VIEW", "File not exist, rendering " + file.getAbsolutePath());
            try {
                // The false flag sets this rendering apart from the display one. On failure only a
                // toast is shown, and the returned File may not exist.
                new PdfCreator(app, this, false).generatePdf(ecg, fileName);
            } catch (Exception e) {
                Toast.makeText(this, R.string.file_fail, Toast.LENGTH_SHORT).show();
            }
        }

        return file;
    }

    private File generateShowFile(Ecg ecg) {
        // Same naming as generateEmailFile with "show" before the extension, so the display and
        // sharing files for one record never share a name.
        String fileName = "ecg_" + ecg.getDate() + "_" + ecg.getTime().replace(":", ".").replace("-", ".") + "show" + ".pdf";

        // try to find file in save location
        File file = new File(getPdfDirectory(), fileName);

        if (!file.exists()) { //if not exist - generate
            try {
                // The true flag marks the rendering meant for on-screen display.
                new PdfCreator(app, this, true).generatePdf(ecg, fileName);
            } catch (Exception e) {
                Toast.makeText(this, R.string.file_fail, Toast.LENGTH_SHORT).show();
            }
        }

        return file;
    }

    public File getPdfDirectory() {
        String state = Environment.getExternalStorageState();
        // Uses app-specific external storage under "PDF" when it is mounted, otherwise the
        // internal files directory. The existence checks in both generate methods look here, so a
        // change in storage state changes where cached PDFs are found.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return getExternalFilesDir("PDF");
        } else {
            return getFilesDir();
        }
    }

    private Ecg loadEcg() {
        try {
            // A null ecgFilename makes this File constructor throw NullPointerException. The catch
            // turns that into a null result, like any other read failure.
            File file = new File(cacheManager.getArchiveDirectory(), ecgFilename);
            Ecg e = cacheManager.readEcg(file);

            Log.i("PDF", "ECG loaded: " + e.getDateTime()  + " " + e.getComment());

            return e;

        } catch (Exception ex) {
            Log.e("RECORD/PDF", "Can not load ecg ");
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default finish with a CLEAR_TOP start of the main screen.
        MainActivity_.intent(this)
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .start();
    }

    public boolean isMedsengerAvailable() {
        // For example, contractId 42 with a token gives true. A contractId of -1, or a missing id
        // or token, gives false, and the checkbox stays hidden.
        return contractId != null && contractId != -1 && agentToken != null;
    }

    public boolean isSendingToMedsenger() {
        // Both conditions are required, so a ticked checkbox counts only while a contract is
        // available.
        return isMedsengerAvailable() && checkBoxViaMedsenger.isChecked();
    }

    public void sendPdfFileToContract (File pdfFile) {
        TypedFile pdfFileTyped = new TypedFile("application/pdf", pdfFile);
        // The call is asynchronous. Only success closes the activity stack through finishAffinity;
        // after a failure the screen stays open and the user can send again.
        heartApi.sendFileToContract(agentToken, contractId, pdfFileTyped, new ResponseCallback() {
            @Override
            public void success(Response response) {
                Toast.makeText(PdfDisplayerActivity.this, R.string.toast_success_sending_via_medsenger, Toast.LENGTH_SHORT).show();
                finishAffinity();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(LOG_TAG, "sendPdfFileToContract: failure: ", error);
                Toast.makeText(PdfDisplayerActivity.this, R.string.toast_error_sending_via_medsenger, Toast.LENGTH_SHORT).show();
            }
        });

    }

    public void onSend(View v) {
        File file = generateEmailFile(ecg);
        // A rendering that failed has shown its toast and left no file to send.
        if (!file.exists()) {
            return;
        }

        if (isSendingToMedsenger()) {
            sendPdfFileToContract(file);
        } else {
            // The authority is the package name plus ".fileprovider". It must match a FileProvider
            // declared for the app, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(
                    PdfDisplayerActivity.this,
                    getApplicationContext()
                            .getPackageName() + ".fileprovider", file
            );
            String snils = app.prefs.snils().get();
            String subj = getString(R.string.email_subject) + " " + ecg.getDate() + " " + ecg.getTime();
            // A non-empty stored snils value replaces the whole subject rather than being added to
            // it.
            subj = snils.length() > 0 ? snils : subj;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{app.prefs.email().get()});
            // The commentary clause is appended only when the record's comment is non-empty.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.pdf_recorded) + " " + ecg.getDate() + " " + ecg.getTime() + (ecg.getComment().length() > 0 ? " " + getString(R.string.commentary) + ": " + ecg.getComment() : ""));
            intent.putExtra(Intent.EXTRA_SUBJECT, subj);
            // The message/rfc822 type steers the chooser toward e-mail apps. The read grant lets
            // the chosen app open the attached content URI.
            intent.setType("message/rfc822");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            startActivity(Intent.createChooser(intent, getString(R.string.send_via)));
        }
    }

    public void onBack(View v) {
        // Delegates so that this control and the system back key behave the same.
        onBackPressed();
    }
}
