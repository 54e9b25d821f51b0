/*
 * Reads the five fields of one vibration effect from a JSON object into immutable public fields.
 */
package com.seltevel.haptics;

import org.json.JSONException;
import org.json.JSONObject;

// One effect of playEffect's JSON array: times in ms, intensities 0..1
public class UnityVibrationEffect
{
    public final int duration;
    public final int delay;
    public final int pattern;
    public final double startIntensity;
    public final double endIntensity;

    /**
     * A key that is absent or not convertible throws JSONException, so a partial object yields no
     * effect; values are not range-checked, and an intensity of 1.5 is kept as 1.5.
     */
    public UnityVibrationEffect(JSONObject object) throws JSONException
    {
        duration = object.getInt("duration");
        delay = object.getInt("delay");
        pattern = object.getInt("pattern");
        startIntensity = object.getDouble("startIntensity");
        endIntensity = object.getDouble("endIntensity");
    }
}
