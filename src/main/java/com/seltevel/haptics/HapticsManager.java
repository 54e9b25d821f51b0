/*
 * Drives the device vibrator, either as single timed pulses or as amplitude waveforms built from a
 * JSON array of effect descriptions. playEffect parses each object into a UnityVibrationEffect and
 * sums duration plus delay, then createPattern splits that total into 20 ms slots and each
 * generator fills its run of slots in one shared intensity array, returning the next free index
 * for the following effect. Both vibrate paths go through canPlayEffect, which, once a limit is
 * set, tracks end times of effects still playing and refuses new ones when that many overlap.
 * Capability flags are fixed at construction; below Android O or without a vibrator the vibrate
 * methods return without effect.
 */
package com.seltevel.haptics;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HapticsManager
{
    private final Vibrator vibrator;

    private final boolean vibrationsEnabled;
    private final boolean hasAmplitudeControl;
    /**
     * Keyed by pulse length in milliseconds cast to int, so each distinct duration builds its
     * one-shot effect once. It is null below Android O, but it is only read after
     * vibrationsEnabled is checked, and that flag is true only when the map was created.
     */
    private final HashMap<Integer, VibrationEffect> effectsCache;


    /**
     * A negative limit means no cap; limitList holds the end times, in epoch milliseconds, of
     * admitted effects still counted against it.
     */
    private int limit = -1;
    private final ArrayList<Long> limitList = new ArrayList<>();

    private final static String TAG = "TutoHaptics";

    public HapticsManager(Context context)
    {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibrator != null) {
            vibrationsEnabled = vibrator.hasVibrator();
            hasAmplitudeControl = vibrator.hasAmplitudeControl();
            effectsCache = new HashMap<>();
        } else {
            vibrationsEnabled = false;
            hasAmplitudeControl = false;
            effectsCache = null;
        }

        if (!vibrationsEnabled)
        {
            Log.w(TAG, "System does not have a Vibrator, or the permission is disabled. HapticsManager has been turned rest. Subsequent calls to methods will have no effect.");
        }
    }

    /**
     * Zero blocks every effect, since the list size is never below zero.
     */
    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    public boolean supportHaptics() {
        return vibrationsEnabled;
    }

    public boolean hasAmplitudeControl() {
        return hasAmplitudeControl;
    }

    public void softClick() {
        apiIndependentVibrate(50);
    }

    public void simpleClick() {
        apiIndependentVibrate(200);
    }

    public void vibrateFor(int duration) {
        apiIndependentVibrate(duration);
    }

    /**
     * Example: objects with duration 100 and delay 40, then duration 60 and delay 0, give a total
     * of 200 ms. On a JSONException the stack trace is printed and nothing plays.
     */
    public void playEffect(String json) {
        if (!vibrationsEnabled || !hasAmplitudeControl) return;

        try {

            ArrayList<UnityVibrationEffect> effects = new ArrayList<>();
            long duration = 0;

            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = (JSONObject) jsonArray.get(i);
                UnityVibrationEffect effect = new UnityVibrationEffect(object);
                effects.add(effect);
                duration += effect.duration + effect.delay;
            }

            createPattern(effects, duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void createPattern(ArrayList<UnityVibrationEffect> effects, long duration) {
        // Truncates, so 200 ms gives 10 slots. Each generator truncates its own (duration + delay)
        // / 20, and floor(a) + floor(b) never exceeds floor(a + b), so the effects never write
        // past the array; slots left unwritten keep intensity 0.
        int numberOfIntervals = (int) (duration / INTERVAL_DURATION);

        int[] intensityArray = new int[numberOfIntervals];
        long[] timeArray = new long[numberOfIntervals];
        Arrays.fill(timeArray, INTERVAL_DURATION);

        int currIndex = 0;

        for (UnityVibrationEffect effect : effects) {

            // An unknown pattern writes nothing and leaves currIndex as it was, so the next effect
            // starts in the slots this one would have used.
            switch (effect.pattern) {
                case EFFECT_NONE:
                    currIndex = HapticsManager.generateNoneEffect(effect, currIndex, intensityArray);
                    break;
                case EFFECT_LINEAR_RISE:
                case EFFECT_LINEAR_FALL:
                    currIndex = HapticsManager.generateLinearEffect(effect, currIndex, intensityArray);
                    break;
                case EFFECT_THUMP:
                    currIndex = HapticsManager.generateThumpEffect(effect, currIndex, intensityArray);
                    break;
            }

        }

        StringBuilder log = new StringBuilder();
        for (int i: intensityArray) {
            log.append(i).append(' ');
        }

        Log.d(TAG, "created pattern: " + log);

        // Amplitudes here stay within 0..100 on the platform's 0..255 waveform scale.
        apiIndependentVibrate(timeArray, intensityArray);
    }


    private static final int EFFECT_NONE = 0;
    private static final int EFFECT_LINEAR_RISE = 1;
    private static final int EFFECT_LINEAR_FALL = 2;
    private static final int EFFECT_THUMP = 3;

    /**
     * Every slot lasts this many milliseconds; MAX_INTENSITY scales the 0..1 intensities to whole
     * amplitudes.
     */
    private static final int INTERVAL_DURATION = 20;
    private static final int MAX_INTENSITY = 100;

    /**
     * Delay slots repeat the previous slot's value, or 0 at the very start, and the ramp index
     * counts from the effect's first slot, delay included. Example: duration 60, delay 40, 0 to
     * 100 gives 5 slots and step 25; slots 0 and 1 hold, slots 2 to 4 get 50, 75, 100. A fall uses
     * a negative step.
     */
    public static int generateLinearEffect(UnityVibrationEffect effect, int start_index, int[] intensityArray) {

        int numberOfIntervals = (effect.duration + effect.delay) / INTERVAL_DURATION;
        int start = clamp((int) (effect.startIntensity * MAX_INTENSITY));
        int end = clamp((int) (effect.endIntensity * MAX_INTENSITY));

        // This is the integer step per slot, and truncation can stop short of end. With 0 to 100
        // over 6 slots the step is 20, giving 0..100. Over 4 slots the step is 33, ending at 99.
        // A single slot plays start.
        int resolution = numberOfIntervals > 1 ? (end - start) / (numberOfIntervals - 1) : 0;

        for (int i = 0; i < numberOfIntervals; i++) {

            if (i * INTERVAL_DURATION < effect.delay) {
                if (start_index > 0)
                {
                    intensityArray[start_index] = intensityArray[start_index - 1];
                } else {
                    intensityArray[start_index] = 0;
                }
            } else {
                intensityArray[start_index]= i * resolution + start;
            }

            start_index++;
        }

        return start_index;
    }


    /**
     * Steps the sine by 100 degrees per slot, swinging around the midpoint of start and end.
     * Example: 0 to 100 with no delay gives 50, 99, 32, 6 for the first four slots, after the cast
     * truncates.
     */
    public static int generateThumpEffect(UnityVibrationEffect effect, int start_index, int[] intensityArray) {

        int numberOfIntervals = (effect.duration + effect.delay) / INTERVAL_DURATION;
        int start = clamp((int) (effect.startIntensity * MAX_INTENSITY));
        int end = clamp((int) (effect.endIntensity * MAX_INTENSITY));

        int delta = end - start;

        for (int i = 0; i < numberOfIntervals; i++) {

            int value = i * 100;

            if (i * INTERVAL_DURATION < effect.delay) {
                if (start_index > 0)
                {
                    intensityArray[start_index] = intensityArray[start_index - 1];
                } else {
                    intensityArray[start_index] = 0;
                }
            } else {
                intensityArray[start_index]= start + (int)(delta * (0.5 * Math.sin(Math.toRadians(value)) + 0.5));
            }

            start_index++;
        }

        return start_index;
    }


    /**
     * Fills every slot, delay included, with the start intensity; the end intensity is not read.
     */
    public static int generateNoneEffect(UnityVibrationEffect effect, int start_index, int[] intensityArray) {

        int numberOfIntervals = (effect.duration + effect.delay) / INTERVAL_DURATION;
        int intensity = clamp((int) (effect.startIntensity * MAX_INTENSITY));

        for (int i = 0; i < numberOfIntervals; i++) {
            intensityArray[start_index] = intensity;
            start_index++;
        }

        return start_index;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(MAX_INTENSITY, value));
    }


    private void apiIndependentVibrate(long durationMillis)
    {
        if (!vibrationsEnabled) return;

        if (!canPlayEffect(durationMillis)) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The map grows by one entry for each new duration and is never cleared.
            VibrationEffect effect = effectsCache.getOrDefault((int)durationMillis, null);
            if (effect == null)
            {
                effect = VibrationEffect.createOneShot(durationMillis, VibrationEffect.DEFAULT_AMPLITUDE);
                effectsCache.put((int)durationMillis, effect);
            }
            vibrator.vibrate(effect);
        }
        else {
            vibrator.vibrate(durationMillis);
        }
    }

    private void apiIndependentVibrate(long[] timings, int[] amplitudes)
    {
        if (!vibrationsEnabled || !hasAmplitudeControl) return;

        if (!canPlayEffect(timings)) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // A repeat index of -1 plays the waveform once.
            VibrationEffect effect = VibrationEffect.createWaveform(timings, amplitudes, -1);
            vibrator.vibrate(effect);
        }
    }

    /**
     * For a waveform the sum is the slot count times 20 ms.
     */
    private boolean canPlayEffect(long timings[])
    {
        long duration = 0;
        for (long timing : timings)
        {
            duration += timing;
        }
        return canPlayEffect(duration);
    }

    private boolean canPlayEffect(long duration)
    {
        if (limit < 0) return true;

        // Has limit, cleanup previous efects
        long nowMillis = System.currentTimeMillis();
        // Walks backwards so removing an expired entry does not shift entries still to be visited.
        for (int i = limitList.size() - 1; i >= 0; --i)
        {
            long playingEffectEndMillis = limitList.get(i);
            if (playingEffectEndMillis < nowMillis)
            {
                limitList.remove(i);
            }
        }

        // Check if can add
        if (limitList.size() < limit)
        {
            long playingEffectEndMillis = nowMillis + duration;
            limitList.add(playingEffectEndMillis);

            Log.d(TAG, "canPlayEffect: Size: " + limitList.size());

            return true;
        }

        return false;
    }

    /**
     * Cancelling does not clear limitList, so stopped effects still count against the limit until
     * their recorded end times pass.
     */
    public void stop()
    {
        vibrator.cancel();
    }

}
