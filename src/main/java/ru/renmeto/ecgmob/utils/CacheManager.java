/*
 * Holds the last captured signal with its rate and heart-rate figures, and turns them into a saved
 * record. store keeps them; saveDataToFiles packs the samples as little-endian bytes in Base64,
 * writes the record as JSON to a randomly named file, produces a matching PDF, then clears the
 * samples. readJsonOutPut and readEcg go the other way, loading a file's text and parsing it back
 * into a record. The archive and PDF directories both fall back to the app's internal files
 * directory when external storage is not mounted.
 */
package ru.renmeto.ecgmob.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Map;
import java.util.UUID;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.apache.commons.io.FileUtils;

import ru.renmeto.ecgmob.MyApplication;
import ru.renmeto.ecgmob.R;
import ru.renmeto.ecgmob.api.Ecg;

/**
 * Instances come from the generated CacheManager_ subclass, which fills app and context; the
 * stored fields are shared by every caller of that single instance.
 */
@EBean
public class CacheManager {
    private static final String LOG_TAG = CacheManager.class.getSimpleName();
    @App
    MyApplication app;
    @RootContext
    Context context;
    private static final String ARCHIVE_DIRECTORY = "records";

    /**
     * Set by store and set to null by clean, which saveDataToFiles calls at its end, so store must
     * be called before each save.
     */
    private short[] outputs;
    private float demodulatorSampleRate;
    private int heartRate;
    private Map<Integer, Integer> heartRates;


    public File getArchiveDirectory() {
        final String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(state) ) {
            // We can read and write the media
            return context.getExternalFilesDir(ARCHIVE_DIRECTORY);
        } else {
            // Load another directory, probably local memory
            return context.getFilesDir();
        }
    }

    /**
     * Returns null when the stored sample array is empty; otherwise returns the built record, even
     * when writing fails and a toast is shown.
     */
    public Ecg saveDataToFiles(String comment) {
        if (outputs.length == 0) {
            Toast.makeText(context, R.string.file_fail, Toast.LENGTH_SHORT).show();
            return null;
        }

        BufferedWriter bw =  null;
        Log.i("CACHE", "start saving to file");

        String base64 = Base64.encodeToString(shortToByte(outputs), Base64.DEFAULT);

        // A random UUID names each file, so repeated saves do not overwrite each other.
        String fileName = UUID.randomUUID().toString();
        Ecg ecg = new Ecg(base64, "flying-butterflies",
                comment, demodulatorSampleRate, heartRate, heartRates, app.prefs.ecgTime().get() / 1000, fileName);
        Log.i("CACHE", String.valueOf(demodulatorSampleRate));
        Log.i("CACHE", String.valueOf(heartRate));

        String json = new GsonBuilder().create().toJson(ecg);
        try {

            FileWriter fw = new FileWriter(new File(getArchiveDirectory(), fileName));
            Reporter.log(fileName);
            bw = new BufferedWriter(fw);
            bw.write(json);
            Log.i("CACHE", "file write completed");
            // The PDF is produced before the writer is flushed and closed in finally; any failure
            // there is caught inside generateShowFile.
            generateShowFile(ecg);
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("CACHE", e.getMessage());
            Toast.makeText(context, R.string.file_fail, Toast.LENGTH_SHORT).show();
        } finally {
            close(bw);
        }
        // Runs whether or not writing succeeded.
        clean();

        return ecg;
    }

    private File generateShowFile(Ecg ecg) {
        // Colons and hyphens in the time become dots, e.g. 12:30:05 becomes 12.30.05.
        String fileName = "ecg_" + ecg.getDate() + "_" + ecg.getTime().replace(":", ".").replace("-", ".") + "show.pdf";
        File pdfFile = new File(getPdfDirectory(), fileName);
        // An existing PDF of the same name is kept, and its File is returned without being
        // regenerated.
        if (!pdfFile.exists()) {
            try {
                new PdfCreator(app, context, true)
                        .generatePdf(ecg, fileName);
            } catch (Exception e) {
                Toast.makeText(context, R.string.file_fail, Toast.LENGTH_SHORT).show();
            }
        }
        return pdfFile;
    }

    public File getPdfDirectory() {
        final String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(state) ) {
            // We can read and write the media
            return context.getExternalFilesDir("PDF");
        } else {
            // Load another directory, probably local memory
            return context.getFilesDir();
        }
    }


    public String readJsonOutPut(File file) {
        FileReader fr = null;
        StringBuilder result = new StringBuilder();
        BufferedReader br = null;

        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);

            String line;
            // Lines are joined without separators, so newline characters are dropped; the method
            // returns null when reading fails.
            while ((line = br.readLine()) != null) {
                result.append(line);
            }
            return result.toString();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the BufferedReader also closes the FileReader it wraps.
            close(br);
        }

        return null;
    }


    /**
     * The record a file of the archive holds, or null when it holds none.
     */
    public Ecg readEcg(File file) {
        try {
            // readJsonOutPut gives null on an IO error, and Gson returns null for null input, so
            // an unreadable file also yields null.
            return new Gson().fromJson(readJsonOutPut(file), Ecg.class);
        } catch (JsonParseException e) {
            Log.w(LOG_TAG, "not a record: " + file.getName());
            return null;
        }
    }


    byte[] shortToByte(short[] input) {
        byte[] ret;

        // A null input is reported and becomes an empty array instead of throwing.
        if (input == null) {
            Reporter.log(new NullPointerException("shortToByte input == null"));
            ret = new byte[0];
        } else {
            int iterations = input.length;

            // Two bytes per short, low byte first: {1, 256} becomes 01 00 00 01.
            ByteBuffer bb = ByteBuffer.allocate(iterations * 2);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            ShortBuffer sb = bb.asShortBuffer();
            // Writing through the short view fills bb's backing array, which array() returns
            // whole, so the flip does not change the result.
            sb.put(input);
            sb.flip();

            ret = bb.array();
        }
        return ret;
    }


    /**
     * Skips nulls and logs each close failure so the remaining closeables are still closed.
     */
    private void close(Closeable ... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteAllFiles() {
        try {
            // When external storage is not mounted, this empties the internal files directory,
            // which is also where PDFs go in that case.
            FileUtils.cleanDirectory(getArchiveDirectory());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void clean() {
        Reporter.log("clean");
        outputs = null;
    }

    /**
     * Keeps the caller's array and map references without copying them, so later changes by the
     * caller show here.
     */
    public void store(short[] outputs, float demodulatorSampleRate, int heartRate, Map<Integer, Integer> heartRates) {
        Reporter.log("store outputs " + (outputs == null ? "null" : outputs.length));
        this.outputs = outputs;
        this.demodulatorSampleRate = demodulatorSampleRate;
        this.heartRate = heartRate;
        this.heartRates = heartRates;
    }
}
