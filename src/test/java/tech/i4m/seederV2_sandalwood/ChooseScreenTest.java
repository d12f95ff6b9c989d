/*
 * Robolectric tests of the launcher screen and of MapsScreen. launch starts ChooseScreen from the
 * app's own launcher intent. The tests then click its buttons and inspect the "prefs" file, the
 * next started activity and whether the activity is finishing.
 */
package tech.i4m.seederV2_sandalwood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChooseScreenTest {

    /**
     * Uses the launcher intent the package manager reports, so the activity under test is the one
     * started from the home screen. setup runs the activity through create, start and resume.
     */
    private Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(ChooseScreen.class, launcher).setup().get();
    }

    @Test
    public void launcherIsChooseScreenWithThreeButtons() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the launcher intent names ChooseScreen before any clicks are made.
        assertEquals(ChooseScreen.class.getName(), launcher.getComponent().getClassName());
        Activity activity = launch();
        assertEquals("Home", ((Button) activity.findViewById(R.id.csHomeBtn)).getText().toString());
        assertEquals("Maps", ((Button) activity.findViewById(R.id.csMapsBtn)).getText().toString());
        assertEquals("Preset", ((Button) activity.findViewById(R.id.csPresetBtn)).getText().toString());
    }

    @Test
    public void presetAndMapsStoreTheModeAndOpenTheirScreen() {
        Activity activity = launch();
        activity.findViewById(R.id.csPresetBtn).performClick();
        // The default here is false, so this passes only if Preset actually stored true.
        assertTrue(activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("usingPresets", false));
        assertEquals(WorkScreenPreset.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The chooser finishes itself after opening the work screen.
        assertTrue(activity.isFinishing());

        // A fresh launch is needed because the first activity is finishing. The "prefs" file
        // persists within the test, so Maps must overwrite the true stored by Preset.
        activity = launch();
        activity.findViewById(R.id.csMapsBtn).performClick();
        // The default here is true, so this passes only if Maps stored false.
        assertFalse(activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("usingPresets", true));
        assertEquals(MapsScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeFinishesAndMapsScreenHomeCloses() {
        Activity activity = launch();
        activity.findViewById(R.id.csHomeBtn).performClick();
        assertTrue(activity.isFinishing());
        // Home only finishes the chooser and starts no other screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // MapsScreen is built without an intent, since it reads no extras.
        Activity maps = Robolectric.buildActivity(MapsScreen.class).setup().get();
        maps.findViewById(R.id.msHomeBtn).performClick();
        assertTrue(maps.isFinishing());
    }
}
