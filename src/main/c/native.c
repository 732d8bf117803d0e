/*
 * libnative: the signal processing behind ru.renmeto.ecgmob.NativeUtils.
 *
 * The monitor's signal, as this project defines it:
 * - a sine tone sampled at 44100 Hz whose frequency carries the ECG: 2000 Hz at 0 mV and 200 Hz
 *   more per mV, so that +-2.5 mV spans 1500 to 2500 Hz;
 * - its peak amplitude tells the monitor's state: 3000 or more (of 32767) with a good battery,
 *   from 300 up to 3000 with a low battery, under 300 no monitor;
 * - when an electrode loses skin contact, the monitor's amplifier saturates and the tone sits at
 *   either end of its range (2.5 mV or more either way).
 *
 * process() turns each block of samples into one ECG value in mV: the tone is mixed down by the
 * 2000 Hz carrier, low-passed, and the phase it turns through over the block gives its frequency.
 * The state is global, as every NativeUtils object speaks for the one monitor.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define CARRIER_HZ 2000.0
#define HZ_PER_MV 200.0
#define GOOD_AMPLITUDE 3000
#define MIN_AMPLITUDE 300
#define SATURATED_MV 2.4
#define MAX_BLOCKS_PER_SECOND 4096
#define MAX_BEATS 16
#define BEATS_FOR_RATE 4
#define RATE_WINDOW_SECONDS 10.0

enum { TONE_GOOD, TONE_WEAK, TONE_NONE, TONE_SATURATED };

typedef struct { double b0, b1, b2, a1, a2, z1, z2; } biquad;

static struct {
    int block_length;
    double sample_rate, block_rate;
    int polarity, low_pass;
    double carrier_re, carrier_im, step_re, step_im;
    biquad lp_i[2], lp_q[2], ecg_lp;
    double prev_i, prev_q;
    /* the state of the last second's blocks */
    unsigned char states[MAX_BLOCKS_PER_SECOND];
    int blocks_per_second, state_pos, state_count;
    /* R-peak detection */
    long block_index;
    double history[3], window_sum, *window, energy_max;
    int window_length, window_pos, refractory;
    long beats[MAX_BEATS];
    int beat_count;
    int heart_rate;
} s;

static void biquad_low_pass(biquad *f, double cutoff, double rate) {
    double w = 2 * M_PI * cutoff / rate, alpha = sin(w) / sqrt(2.0), a0 = 1 + alpha;
    f->b0 = (1 - cos(w)) / 2 / a0;
    f->b1 = (1 - cos(w)) / a0;
    f->b2 = f->b0;
    f->a1 = -2 * cos(w) / a0;
    f->a2 = (1 - alpha) / a0;
    f->z1 = f->z2 = 0;
}

static double biquad_run(biquad *f, double x) {
    double y = f->b0 * x + f->z1;
    f->z1 = f->b1 * x - f->a1 * y + f->z2;
    f->z2 = f->b2 * x - f->a2 * y;
    return y;
}

static int compare_long(const void *a, const void *b) {
    long x = *(const long *) a, y = *(const long *) b;
    return (x > y) - (x < y);
}

/* Beats per minute from the median of the R-R intervals within the last seconds. */
static void update_heart_rate(void) {
    long intervals[MAX_BEATS];
    int n = 0, i;
    long oldest = s.block_index - (long) (RATE_WINDOW_SECONDS * s.block_rate);
    for (i = 1; i < s.beat_count; i++) {
        if (s.beats[i - 1] >= oldest) {
            intervals[n++] = s.beats[i] - s.beats[i - 1];
        }
    }
    if (n < BEATS_FOR_RATE) {
        s.heart_rate = 0;
        return;
    }
    qsort(intervals, n, sizeof(long), compare_long);
    s.heart_rate = (int) lround(60.0 * s.block_rate / (n % 2 ? intervals[n / 2] : (intervals[n / 2 - 1] + intervals[n / 2]) / 2.0));
}

/* QRS detection on the energy of the slope, summed over a 100 ms window. */
static void detect_beat(double mv) {
    double slope = mv - s.history[1], energy;
    s.history[1] = s.history[0];
    s.history[0] = mv;
    s.window_sum += slope * slope - s.window[s.window_pos];
    s.window[s.window_pos] = slope * slope;
    s.window_pos = (s.window_pos + 1) % s.window_length;
    energy = s.window_sum;
    /* the peak energy halves in about two seconds */
    s.energy_max *= pow(0.5, 1.0 / (2 * s.block_rate));
    if (energy > s.energy_max) {
        s.energy_max = energy;
    }
    if (s.refractory > 0) {
        s.refractory--;
    } else if (energy > 0.4 * s.energy_max && s.energy_max > 1e-4) {
        if (s.beat_count == MAX_BEATS) {
            memmove(s.beats, s.beats + 1, (MAX_BEATS - 1) * sizeof(long));
            s.beat_count--;
        }
        s.beats[s.beat_count++] = s.block_index;
        s.refractory = (int) (0.3 * s.block_rate);
    }
    update_heart_rate();
}

static int count_states(int state) {
    int i, n = 0;
    for (i = 0; i < s.state_count; i++) {
        n += s.states[i] == state;
    }
    return n;
}

JNIEXPORT void JNICALL Java_ru_renmeto_ecgmob_NativeUtils_initialize(JNIEnv *env, jobject self,
        jint buffer_length, jint sample_rate, jboolean polarity, jboolean enable_25hz) {
    int i;
    free(s.window);
    memset(&s, 0, sizeof(s));
    s.block_length = buffer_length;
    s.sample_rate = sample_rate;
    s.block_rate = (double) sample_rate / buffer_length;
    s.polarity = polarity;
    s.low_pass = enable_25hz;
    s.carrier_re = 1;
    s.step_re = cos(-2 * M_PI * CARRIER_HZ / sample_rate);
    s.step_im = sin(-2 * M_PI * CARRIER_HZ / sample_rate);
    for (i = 0; i < 2; i++) {
        biquad_low_pass(&s.lp_i[i], 1000, sample_rate);
        biquad_low_pass(&s.lp_q[i], 1000, sample_rate);
    }
    biquad_low_pass(&s.ecg_lp, 25, s.block_rate);
    s.blocks_per_second = (int) s.block_rate;
    if (s.blocks_per_second > MAX_BLOCKS_PER_SECOND) {
        s.blocks_per_second = MAX_BLOCKS_PER_SECOND;
    }
    s.window_length = (int) (0.1 * s.block_rate) + 1;
    s.window = calloc(s.window_length, sizeof(double));
}

JNIEXPORT jfloat JNICALL Java_ru_renmeto_ecgmob_NativeUtils_process(JNIEnv *env, jobject self,
        jshortArray data, jint offset, jint length) {
    jshort *samples = malloc(sizeof(jshort) * length);
    double turned = 0, mv = 0, norm;
    int peak = 0, i, state;
    if (samples == NULL || s.window == NULL) {
        free(samples);
        return 0;
    }
    (*env)->GetShortArrayRegion(env, data, offset, length, samples);
    for (i = 0; i < length; i++) {
        double x = samples[i], re, im, t;
        if (abs(samples[i]) > peak) {
            peak = abs(samples[i]);
        }
        re = biquad_run(&s.lp_i[1], biquad_run(&s.lp_i[0], x * s.carrier_re));
        im = biquad_run(&s.lp_q[1], biquad_run(&s.lp_q[0], x * s.carrier_im));
        /* the phase turned since the previous sample */
        turned += atan2(im * s.prev_i - re * s.prev_q, re * s.prev_i + im * s.prev_q);
        s.prev_i = re;
        s.prev_q = im;
        t = s.carrier_re * s.step_re - s.carrier_im * s.step_im;
        s.carrier_im = s.carrier_re * s.step_im + s.carrier_im * s.step_re;
        s.carrier_re = t;
    }
    free(samples);
    norm = hypot(s.carrier_re, s.carrier_im);
    s.carrier_re /= norm;
    s.carrier_im /= norm;

    if (peak < MIN_AMPLITUDE) {
        state = TONE_NONE;
    } else {
        mv = turned * s.sample_rate / (2 * M_PI * length) / HZ_PER_MV;
        state = fabs(mv) >= SATURATED_MV ? TONE_SATURATED : peak < GOOD_AMPLITUDE ? TONE_WEAK : TONE_GOOD;
    }
    s.states[s.state_pos] = (unsigned char) state;
    s.state_pos = (s.state_pos + 1) % s.blocks_per_second;
    if (s.state_count < s.blocks_per_second) {
        s.state_count++;
    }

    if (s.low_pass) {
        mv = biquad_run(&s.ecg_lp, mv);
    }
    s.block_index++;
    detect_beat(state == TONE_NONE || state == TONE_SATURATED ? 0 : mv);
    return (jfloat) (s.polarity ? mv : -mv);
}

JNIEXPORT jfloat JNICALL Java_ru_renmeto_ecgmob_NativeUtils_getDemodulatorSampleRate(JNIEnv *env, jobject self) {
    return (jfloat) s.block_rate;
}

JNIEXPORT jint JNICALL Java_ru_renmeto_ecgmob_NativeUtils_getHeartRate(JNIEnv *env, jobject self) {
    return s.heart_rate;
}

JNIEXPORT jboolean JNICALL Java_ru_renmeto_ecgmob_NativeUtils_isSignalBad(JNIEnv *env, jobject self) {
    return 2 * (count_states(TONE_NONE) + count_states(TONE_SATURATED)) > s.state_count;
}

JNIEXPORT jboolean JNICALL Java_ru_renmeto_ecgmob_NativeUtils_isBatteryOk(JNIEnv *env, jobject self) {
    return 2 * count_states(TONE_WEAK) <= s.state_count;
}
