/*
 * Captures 16-bit mono microphone audio at 44100 Hz on a background thread and feeds it in fixed
 * blocks to a native processor, which returns one signal value per block. Values go to a listener
 * in batches of eight for live display. start launches the capture thread and stop ends its loop.
 * startRecording, called after start, also makes each value be scaled to a short and kept in an
 * array sized from the record time. When the loop ends, that array goes to the listener's
 * onSuccess with the processor's output rate; a listener must be set before start.
 */
package ru.renmeto.ecgmob.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import ru.renmeto.ecgmob.NativeUtils;

public class AudioReceiver {
    private static final String LOG_TAG = AudioReceiver.class.getSimpleName();

    public static final int BUFFER_SIZE = 2048;
    static final int BUFFER_SIZE_IN_BYTES = BUFFER_SIZE * 2;
    private static final int POINTS_TO_PRINT_AT_ONCE = 8;
    private static final int SAMPLE_RATE_HZ = 44100;
    private static final int PROCESSOR_BUFF_SIZE = 64;
    private AudioRecord record = null;
    private final NativeUtils nativeUtils = new NativeUtils();



    /**
     * Both callbacks run on the capture thread, not on the thread that called start.
     */
    public interface Listener {
        /**
         * The same eight-element array is refilled and passed again for each batch, so an
         * implementation must copy any values it keeps.
         */
        public void addPoints(float[] points);

        public void onSuccess(short[] recordedOutputs, short[] recordedPWave, float sampleRate);

    }

    private Listener listener;
    private volatile boolean mIsRunning;
    private int recordTimeSecs;
    private volatile boolean shouldRecording;


    public void stop() {
        Log.i(LOG_TAG, "stop()");
        mIsRunning = false;
    }

    /**
     * Does nothing while a capture is running; it resets shouldRecording, so startRecording must
     * come after this for values to be kept.
     */
    public void start(final int recordTimeSecs, final boolean polarity, final boolean enable25Hz) {
        if (mIsRunning) {
            return;
        }
        this.recordTimeSecs = recordTimeSecs;

        Log.i(LOG_TAG, "start()");
        new Thread(new Runnable() {

            @Override
            public void run() {
                execute(polarity, enable25Hz);
            }
        }).start();

        mIsRunning = true;
        shouldRecording = false;
    }

    private void execute(boolean polarity, boolean enable25Hz) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Each 64-sample block given to process yields one value, so 44100 samples a second give
        // 44100 / 64 = 689.0625 blocks a second.
        nativeUtils.initialize(PROCESSOR_BUFF_SIZE, SAMPLE_RATE_HZ, polarity, enable25Hz);

        final int minBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        if (minBufSize == AudioRecord.ERROR) {
            Log.e(LOG_TAG, "getMinBufferSize returned ERROR");
            return;
        } else if (minBufSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e(LOG_TAG, "getMinBufferSize returned ERROR_BAD_VALUE");
            return;
        } else if (BUFFER_SIZE_IN_BYTES < minBufSize) {
            Log.e(LOG_TAG, "getMinBufferSize < BUFFER_SIZE");
            return;
        }
        final short[] buffer = new short[BUFFER_SIZE];

        record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_HZ, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE_IN_BYTES);
        final int recordState = record.getState();

        if (recordState != AudioRecord.STATE_INITIALIZED) {
            Log.e(LOG_TAG, "getState() != STATE_INITIALIZED");
            record.release();
            return;
        }

        try {
            record.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            record.release();
            return;
        }

        final float[] pointsTmp = new float[POINTS_TO_PRINT_AT_ONCE];
        int pointsCount = 0;
        int readBytes;

        float demodulatorSampleRate = nativeUtils.getDemodulatorSampleRate();
        // The slot count comes from the processor's reported rate; e.g. 10 s at 689.0625 values/s
        // truncates to 6890 slots.
        final int recordSizeSamples = (int)(recordTimeSecs * demodulatorSampleRate);
        final short[] outputTmp = new short[recordSizeSamples];
        int outputCounter = 0;
        short ecg12Sample;
        while (mIsRunning) {
            // Each pass blocks until up to 2048 samples arrive; on a read error the recorder is
            // released and the thread returns without calling onSuccess.
            readBytes = record.read(buffer, 0, BUFFER_SIZE);
            if (readBytes == AudioRecord.ERROR_INVALID_OPERATION) {
                Log.e(LOG_TAG, "read() returned ERROR_INVALID_OPERATION");
                record.release();
                return;
            } else if (readBytes == AudioRecord.ERROR_BAD_VALUE) {
                Log.e(LOG_TAG, "read() returned ERROR_BAD_VALUE");
                record.release();
                return;
            }
            // 2048 / 64 gives 32 blocks, so each read yields 32 values and four addPoints batches.
            for (int i = 0; i < BUFFER_SIZE; i += PROCESSOR_BUFF_SIZE) {
                float newSample = nativeUtils.process(buffer, i, PROCESSOR_BUFF_SIZE);

                ecg12Sample = floatToShort(newSample);
                pointsTmp[pointsCount] = newSample;

                // Once outputTmp is full, further values are dropped with a warning while capture
                // and display go on.
                if (shouldRecording) {
                    try {
                        outputTmp[outputCounter++] = ecg12Sample;
                    } catch(ArrayIndexOutOfBoundsException e) {
                        Log.w(LOG_TAG, "outputTmp overflow");
                    }
                }

                pointsCount++;

                if (pointsCount == POINTS_TO_PRINT_AT_ONCE) {
                    listener.addPoints(pointsTmp);

                    pointsCount = 0;
                }
            }
        }
        try {
            record.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }  finally {
            record.release();
            record = null;
            // Runs even when stopping throws; outputTmp keeps its full length, so slots not
            // reached stay zero, and the P-wave argument is null here.
            listener.onSuccess(outputTmp, null, demodulatorSampleRate);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Only values processed after this call are kept.
     */
    public void startRecording() {
        shouldRecording = true;
    }

    /**
     * Maps ±2.5 linearly onto ±32767 and clamps beyond it; e.g. 1.25 gives 0.5 × 32767 truncated
     * to 16383, and -3 gives -32767, so -32768 is never produced.
     */
    short floatToShort(float value) {
        final double ONE_SIDED_AMPLITUDE_MV = 2.5;
        if (value >= ONE_SIDED_AMPLITUDE_MV) {
            return Short.MAX_VALUE;
        }
        if (value <= -ONE_SIDED_AMPLITUDE_MV) {
            return -Short.MAX_VALUE;
        }
        return (short) ((value / ONE_SIDED_AMPLITUDE_MV) * Short.MAX_VALUE);
    }

}
