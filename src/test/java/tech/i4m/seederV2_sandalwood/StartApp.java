/*
 * Stores $ECU_URL as "ecuUrl" in the "prefs" preferences before any activity exists. It then takes
 * the app's real start path: the launcher activity is built by reflection, its Preset button is
 * clicked, and the intent that click started opens WorkScreenPreset.
 */
package tech.i4m.seederV2_sandalwood;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app under Robolectric against the ECU at $ECU_URL, opens the work screen
 * from the launcher and prints what it shows. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the URL is stored before the activities below are
        // built. If ECU_URL is unset, getenv gives null, and putString with null removes the key.
        app.getSharedPreferences("prefs", 0).edit().putString("ecuUrl", System.getenv("ECU_URL")).commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity. setup()
        // takes the activity through create, start and resume.
        Activity choose = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        choose.findViewById(R.id.csPresetBtn).performClick();
        Activity work = Robolectric.buildActivity(WorkScreenPreset.class, shadowOf(choose).getNextStartedActivity()).setup().get();
        EcuTestSupport.ticks(6);
        String[] labels = {"Target rate kg/ha", "Actual rate kg/ha", "Hopper kg", "Hectares", "Fan rpm", "GPS source"};
        // Index i here must match index i of labels, so both arrays keep the same length and
        // order.
        int[] views = {R.id.wspCtrlValText, R.id.wspOutputText, R.id.wspHopperText, R.id.wspHectaresText, R.id.wspFanText, R.id.wspGpsText};
        System.out.println("Work screen, from " + launcher.getComponent().getShortClassName() + " through Preset:");
        for (int i = 0; i < labels.length; i++) {
            // %-18s left-aligns each label in 18 columns so the values line up.
            System.out.println(String.format("  %-18s %s", labels[i], ((TextView) work.findViewById(views[i])).getText()));
        }
    }
}
