/*
 * Turns each command's arguments into a JSON object text for the ECU. Every public overload passes
 * its named arguments to build as alternating key and value pairs, and returns the object's text.
 * The scaled-integer keys carry their scale in the name: X100, X1000, X100000 and X1000000.
 */
package tech.i4m.seederV2_sandalwood;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON commands sent to the ECU. Every command carries its "postID"; the other keys are
 * named as the parameters.
 */
public class MyJsonHandler {

    /**
     * The polling form: the id alone, for example {"postID":n}.
     */
    public static String getJsonString(int postID) {
        return build("postID", postID);
    }

    public static String getJsonString(int postID, int value) {
        return build("postID", postID, "value", value);
    }

    public static String getJsonString(int postID, String value) {
        return build("postID", postID, "value", value);
    }

    public static String getJsonStringProduct(int postID, int productPointer, String value) {
        return build("postID", postID, "productPointer", productPointer, "value", value);
    }

    public static String getJsonStringProduct(int postID, int productPointer, int value) {
        return build("postID", postID, "productPointer", productPointer, "value", value);
    }

    /**
     * Both values arrive already scaled. For example, a cal factor of 0.80 is sent as 80 and an 8
     * kg sample as 800000.
     */
    public static String getJsonStringCalSample(int postID, int productPointer, int calFactorX100, int calSampleKgX100000) {
        return build("postID", postID, "productPointer", productPointer, "calFactorX100", calFactorX100,
                "calSampleKgX100000", calSampleKgX100000);
    }

    /**
     * For example, a 12 ha counter is sent as 12000000, with a factor of 1.2 as 1200.
     */
    public static String getJsonStringCalHectares(int postID, int hectareFactorX1000, int haCounterOneX1000000) {
        return build("postID", postID, "hectareFactorX1000", hectareFactorX1000,
                "haCounterOneX1000000", haCounterOneX1000000);
    }

    public static String getJsonStringWork(int postID, boolean masterPressed, int targetRateKgX100, boolean overlapping) {
        return build("postID", postID, "masterPressed", masterPressed, "targetRateKgX100", targetRateKgX100,
                "overlapping", overlapping);
    }

    // keys and values alternate
    private static String build(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            // Callers must pass an even count. An odd count would index one past the end and throw
            // ArrayIndexOutOfBoundsException, which the catch below does not handle.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                // Every even position must hold a String key. The Integer, Boolean and String
                // values are stored as they are.
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // If a put fails, the pairs already added are kept and that partial object is still
            // returned. This log is not gated by any flag.
            Log.d("console", "error at MyJsonHandler", e);
        }
        return json.toString();
    }
}
