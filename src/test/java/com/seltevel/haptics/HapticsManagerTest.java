/*
 * Robolectric tests for HapticsManager against a shadow Vibrator that reports a vibrator with
 * amplitude control unless a test turns that off. They check one-shot lengths and cancelling, the
 * 20 ms step pattern built from a JSON effect list, how the static generators fill an intensity
 * array, and how setLimit decides whether a new vibration plays while others run.
 */
package com.seltevel.haptics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class HapticsManagerTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private ShadowVibrator vibrator;

  @Before
  public void setUp() {
    vibrator = shadowOf(context.getSystemService(Vibrator.class));
    vibrator.setHasVibrator(true);
    vibrator.setHasAmplitudeControl(true);
  }

  @Test
  public void oneShotsPlayForTheirLengthAndStopCancels() {
    HapticsManager haptics = new HapticsManager(context);
    haptics.softClick();
    // Expected lengths: softClick 50 ms, simpleClick 200 ms, and vibrateFor the value it is given.
    assertEquals(50, vibrator.getMilliseconds());
    haptics.simpleClick();
    assertEquals(200, vibrator.getMilliseconds());
    haptics.vibrateFor(120);
    assertEquals(120, vibrator.getMilliseconds());
    haptics.stop();
    assertTrue(vibrator.isCancelled());
  }

  @Test
  public void playEffectPlaysTheJsonAsTwentyMillisecondSteps() {
    // A 60 ms effect followed by a 30 ms effect with a 20 ms delay is expected to become five 20
    // ms steps in all.
    new HapticsManager(context).playEffect("[{\"duration\":60,\"delay\":0,\"pattern\":1,\"startIntensity\":0,\"endIntensity\":1},"
        + "{\"duration\":30,\"delay\":20,\"pattern\":3,\"startIntensity\":0.2,\"endIntensity\":0.8}]");
    assertArrayEquals(new long[] {20, 20, 20, 20, 20}, vibrator.getPattern());
    // A ramp one slot long plays its start level
    new HapticsManager(context).playEffect("[{\"duration\":20,\"delay\":0,\"pattern\":2,\"startIntensity\":1,\"endIntensity\":0}]");
    assertArrayEquals(new long[] {20}, vibrator.getPattern());
  }

  @Test
  public void playEffectNeedsAmplitudeControl() {
    // Without amplitude control playEffect plays nothing, so no pattern is recorded.
    vibrator.setHasAmplitudeControl(false);
    new HapticsManager(context).playEffect("[{\"duration\":60,\"delay\":0,\"pattern\":0,\"startIntensity\":1,\"endIntensity\":1}]");
    assertNull(vibrator.getPattern());
  }

  @Test
  public void effectsFillTheirSlotsWithRampsThatHoldThroughTheDelay() throws Exception {
    // Eight slots of 20 ms each hold intensities in percent; the last slot is expected to stay 0.
    int[] intensities = new int[8];
    UnityVibrationEffect none = new UnityVibrationEffect(new JSONObject(
        "{\"duration\":40,\"delay\":0,\"pattern\":0,\"startIntensity\":1.5,\"endIntensity\":0}"));
    UnityVibrationEffect rise = new UnityVibrationEffect(new JSONObject(
        "{\"duration\":60,\"delay\":40,\"pattern\":1,\"startIntensity\":0,\"endIntensity\":1}"));
    // The none effect's 40 ms must fill slots 0 to 3 at 100 even though its start intensity is
    // 1.5, so the level tops out at 100; it returns 4, the next free slot.
    int end = HapticsManager.generateNoneEffect(none, 0, intensities);
    // Starting at slot 4, the rise must fill slots 4 to 6 with 50, 75 and 100 and return 7.
    end = HapticsManager.generateLinearEffect(rise, end, intensities);
    assertEquals(7, end);
    assertArrayEquals(new int[] {100, 100, 100, 100, 50, 75, 100, 0}, intensities);
  }

  @Test
  public void setLimitLetsThatManyEffectsPlayAtOnce() {
    HapticsManager haptics = new HapticsManager(context);
    // With limit 1 the 30 ms call must not play while the 10 s vibration runs; limit 2 lets it
    // play.
    haptics.setLimit(1);
    haptics.vibrateFor(10000);
    haptics.vibrateFor(30);
    assertEquals(10000, vibrator.getMilliseconds());

    haptics.setLimit(2);
    haptics.vibrateFor(30);
    assertEquals(30, vibrator.getMilliseconds());

    // A limit of -1 is expected to let the call play with no cap.
    haptics.setLimit(-1);
    haptics.vibrateFor(40);
    assertEquals(40, vibrator.getMilliseconds());
  }
}
