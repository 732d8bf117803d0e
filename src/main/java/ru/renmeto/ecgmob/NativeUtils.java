/*
 * Java binding to a native library named "native", which is loaded once when the class is first
 * used. Each method below is implemented in that library, so the signatures must match its
 * exported symbols.
 */
package ru.renmeto.ecgmob;

public class NativeUtils {
    static {
        System.loadLibrary("native");
    }

    public native float process(short[] data, int offset, int length);
    public native void setPolarity(int gain, int polarity);
    public native void initialize(int bufferLength, int sampleRate, boolean polarity, boolean record);
    public native void desctruct();
    public native boolean isSignalBad();
    public native boolean isBatteryOk();
    public native int getHeartRate();
    public native float getDemodulatorSampleRate();

}
