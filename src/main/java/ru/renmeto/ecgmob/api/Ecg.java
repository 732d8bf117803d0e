/*
 * Data object for one ECG recording, sent as the Gson request body of RestClient.addRecord, so
 * field names become JSON keys. The constructor fills fixed metadata, the device model and the
 * current date and time in three formats. The getters reformat stored values: getFormattedDate
 * turns yyyy-MM-dd into dd/MM/yyyy, and getDataPoints decodes the Base64 samples. The heart-rate
 * helpers aggregate the heartRates map over an inclusive range of keys.
 */
package ru.renmeto.ecgmob.api;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class Ecg {
    private float ecgMaxAmplitude;
    private int sampleRate;
    private String ecgType;
    private String date, time, pfdDate, data, serialNumber, deviceType, appType, filename, comment;
    private int heartRate;
    private int duration;
    private Map<Integer, Integer> heartRates;
    private float rawData[];
    private long mobileId;
    private static final String DATE_FORMAT = "dd/MM/yyyy";
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String TIME_PATTERN = "HH:mm:ss";

    public String getTime() {
        // Keeps HH:mm from HH:mm:ss, for example "14:05:33" becomes "14:05".
        return time.substring(0, 5);
    }

    public String getDateTime() {
        try {
            return this.date + " " + this.time;
        } catch (Exception e) {
            return null;
        }
    }

    public int getDuration() {
        return duration;
    }

    public String getComment() {
        return comment;
    }

    public String getFilename() {
        return filename;
    }

    public String getDate() {
        return date;
    }

    public String getPfdDate() {
        return pfdDate;
    }

    public String getFormattedDate() {
        DateFormat originalFormat = new SimpleDateFormat(DATE_PATTERN);
        // With strict parsing an impossible value such as month 13 fails instead of rolling over,
        // and the catch below returns the raw string.
        originalFormat.setLenient(false);
        DateFormat targetFormat = new SimpleDateFormat(DATE_FORMAT);
        targetFormat.setLenient(false);
        try {
            // this.date is needed because the local Date shadows the field; in the catch the local
            // is out of scope, so date is the unparsed field.
            Date date = originalFormat.parse(this.date);
            return targetFormat.format(date);
        } catch (Exception e) {
            return date;
        }
    }

    public short[] getDataPoints() {
        // Each decoded byte becomes one sample with its sign kept, so values range from -128 to
        // 127.
        byte[] decodedString = Base64.decode(data, Base64.DEFAULT);
        short[] result = new short[decodedString.length];
        for (int i = 0; i < decodedString.length; i++) {
            result[i] = decodedString[i];
        }
        return result;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getHeartRate() {
        try {
            // Averages the map over keys from duration % 32 to duration, for example keys 8 to 40
            // for duration 40. No keys in range divides by zero, and a null map throws; either way
            // the stored heartRate is returned.
            return getAvgHeartRate(duration % 32, duration);
        } catch (Exception e) {
            return heartRate;
        }
    }

    public Map<Integer, Integer> getHeartRates() {
        return heartRates;
    }

    public Integer getAvgHeartRate(Integer from, Integer to) {
        Integer count = 0;
        Integer result = 0;
        for (Integer key : this.heartRates.keySet()) {
            if (key <= to && key >= from) {
                count++;
                result += heartRates.get(key);
            }
        }
        // Integer division truncates, for example values 70 and 71 give 141 / 2 = 70; a zero count
        // throws ArithmeticException.
        return result / count;
    }

    public Integer getMinHeartRate(Integer from, Integer to) {
        // If no key falls in the range, 500 comes back unchanged; getMaxHeartRate returns 0 in the
        // same case.
        Integer heartRate = 500;

        for (Integer key : this.heartRates.keySet()) {
            if (key <= to && key >= from) {
                if (heartRates.get(key) < heartRate) {
                    heartRate = heartRates.get(key);
                }
            }
        }
        return heartRate;
    }

    public Integer getMaxHeartRate(Integer from, Integer to) {
        Integer heartRate = 0;
        for (Integer key : this.heartRates.keySet()) {
            if (key <= to && key >= from) {
                if (heartRates.get(key) > heartRate) {
                    heartRate = heartRates.get(key);
                }
            }
        }
        return heartRate;
    }

    public Ecg(String data, String serialNumber, String comment, float sampleRate, int heartRate, Map<Integer, Integer> heartRates, int duration, String filename) {
        this.ecgMaxAmplitude = 2.5f;
        this.ecgType = "short int";
        this.appType = "android_mobile";
        this.data = data;
        this.serialNumber = serialNumber;
        // Spaces in the model name become underscores, for example "Pixel 7" is sent as "Pixel_7".
        this.deviceType = Build.MODEL.replace(' ', '_');
        this.comment = comment;
        this.filename = filename;
        // The fractional rate is truncated, for example 500.9 is stored as 500.
        this.sampleRate = (int) sampleRate;
        this.heartRate = heartRate;
        this.heartRates = heartRates;
        this.duration = duration;
        // A millisecond timestamp taken when the object is built.
        this.mobileId = System.currentTimeMillis();
        // The date and time strings all derive from this single instant, so they agree with each
        // other.
        Date currentDate = Calendar.getInstance().getTime();
        date = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(currentDate);
        pfdDate = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(currentDate);
        this.time = new SimpleDateFormat(TIME_PATTERN, Locale.getDefault()).format(currentDate);

        Log.i("ECG/TIME", "Current time: " + time);
    }
}
