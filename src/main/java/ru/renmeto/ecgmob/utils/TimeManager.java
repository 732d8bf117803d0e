package ru.renmeto.ecgmob.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeManager {

    /**
     * "HH:mm" of a record's "yyyy-MM-dd HH:mm:ss" date and time, or "" when it does not parse.
     */
    public static String getTime(String dateTime) {
        try {
            return new SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(dateTime));
        } catch (ParseException | NullPointerException e) {
            return "";
        }
    }
}
