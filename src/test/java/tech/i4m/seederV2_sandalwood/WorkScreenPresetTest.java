/*
 * Tests WorkScreenPreset against the scripted ECU from EcuTestSupport. Each test sets the reply
 * function and may save settings through settings(). It then opens the screen with open(),
 * advances ticks or waits on view text, and checks views, fields and the JSON the screen posted.
 * open() goes through ChooseScreen's Preset button so the screen gets the app's own intent. It
 * replaces controller each time, so pause() or destroy() acts on the latest screen. Tests pause a
 * screen before opening the next one, so what it saves on pause, such as the selected preset or
 * the coverage file, is there when it reopens.
 */
package tech.i4m.seederV2_sandalwood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WorkScreenPresetTest extends EcuTestSupport {

    /**
     * Reassigned by every open(); later lifecycle calls reach only the most recently opened
     * screen.
     */
    ActivityController<WorkScreenPreset> controller;

    /** Opens the work screen as ChooseScreen's Preset button does. */
    WorkScreenPreset open() {
        Activity choose = Robolectric.buildActivity(ChooseScreen.class).setup().get();
        choose.findViewById(R.id.csPresetBtn).performClick();
        // The intent ChooseScreen started carries whatever extras the real button adds. setup()
        // runs the screen through resume.
        controller = Robolectric.buildActivity(WorkScreenPreset.class, shadowOf(choose).getNextStartedActivity()).setup();
        return controller.get();
    }

    /** Saves the work screen's settings through WorkScreenPresetSettings and leaves it with Back. */
    static Intent settings(String[] presets, boolean autoShutoff, int coverMap) {
        ActivityController<WorkScreenPresetSettings> settings = Robolectric.buildActivity(WorkScreenPresetSettings.class).setup();
        Activity screen = settings.get();
        int[] fields = {R.id.wspsPreset0, R.id.wspsPreset1, R.id.wspsPreset2};
        // presets needs at least three entries; index i goes into the i-th preset field.
        for (int i = 0; i < 3; i++) ((EditText) screen.findViewById(fields[i])).setText(presets[i]);
        ((CheckBox) screen.findViewById(R.id.wspsAutoShutoff)).setChecked(autoShutoff);
        ((EditText) screen.findViewById(R.id.wspsCoverMap)).setText(Integer.toString(coverMap));
        screen.findViewById(R.id.wspsBackBtn).performClick();
        // Takes the settings activity through onPause, as leaving it would, before the caller
        // opens the work screen.
        settings.pause();
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static int image(Activity screen, int id) {
        // Compares icons by the drawable resource they were created from, so results match
        // R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The machine's GPS driving east for 10 replies, then back west over its own coverage, seeding
     * a 50 m swath at 10 kg/ha.
     */
    static String drive(int n) {
        // For n from 0 to 10, east rises from 0 to 10, then falls back, so n = 13 gives 7. Each
        // step moves latitude 0.0000333° and longitude 0.0001°. Locale.US keeps '.' as the decimal
        // point in the JSON whatever the default locale.
        int east = n <= 10 ? n : 20 - n;
        return String.format(Locale.US, "{\"gpsLat\":\"%.7f\",\"gpsLon\":\"%.7f\",\"actualRateKgX100\":1000,"
                + "\"swathWidthX100\":5000,\"gpsDistanceMm\":0}", -43.5 + 0.0000333 * east, 172.6 + 0.0001 * east);
    }

    @Test
    public void ecuSyncPostsTheRateAndShowsTheReadings() throws Exception {
        // Preset "8.2" is expected to be posted as targetRateKgX100 820.
        settings(new String[]{"8.2", "", ""}, true, 0);
        // Expected readings: 1234 shows as "12.3". 123900000 / 100000 = 1239 kg shows as "1230".
        // 2500000 / 1000000 = 2.5 ha. For the fan, 25000 / 100 = 250 pulses/s; divided by 4 pulses
        // per rev this truncates to 62, and 62 × 60 = 3720.
        reply = n -> "{\"actualRateKgX100\":1234,\"countdownKgX100000\":123900000,\"haCounterOneX1000000\":2500000,"
                + "\"fanPulsesPerRev\":4,\"fanSensorPpsX100\":25000,\"fanSensorInstalled\":true}";
        WorkScreenPreset screen = open();
        waitFor(() -> text(screen, R.id.wspOutputText).equals("12.3"));
        assertEquals("1230", text(screen, R.id.wspHopperText));
        assertEquals("2.5", text(screen, R.id.wspHectaresText));
        assertEquals("3720", text(screen, R.id.wspFanText));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wspFanBtn).getVisibility());
        assertEquals(R.drawable.resized_tick, image(screen, R.id.wspComsImage));
        JSONObject work = posted(R.integer.work);
        assertEquals(820, work.getInt("targetRateKgX100"));
        assertFalse(work.getBoolean("masterPressed"));

        // a pause, such as the location permission prompt, doesn't stop the loop
        controller.pause().resume();

        // A large negative countdown must show "Calibrate". An uninstalled fan sensor makes the
        // fan button INVISIBLE, not GONE.
        reply = n -> "{\"countdownKgX100000\":-9999999999,\"fanSensorInstalled\":false}";
        waitFor(() -> text(screen, R.id.wspHopperText).equals("Calibrate"));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.wspFanBtn).getVisibility());

        // With the fake ECU stopped, the comms icon must turn to the cross.
        ecu.shutdown();
        waitFor(() -> image(screen, R.id.wspComsImage) == R.drawable.resized_cross);
    }

    @Test
    public void masterPressIsSentOnceAndTheEcuSetsTheImplementState() throws Exception {
        WorkScreenPreset screen = open();
        ticks(1);
        // Discards the posts made so far, so the count below covers only those after the press.
        drain();
        screen.findViewById(R.id.wspMasterBtn).performClick();
        // The master icon changes at once on the click, before any ECU reply.
        assertEquals(R.drawable.resized_tick, image(screen, R.id.wspMasterIcon));
        reply = n -> "{\"uartRxFlags\":1}";
        ticks(3);
        List<JSONObject> posts = drain();
        // Over three ticks exactly one post carries masterPressed, and it is the first one.
        assertEquals(1, posts.stream().filter(post -> post.optBoolean("masterPressed")).count());
        assertTrue(posts.get(0).getBoolean("masterPressed"));

        // with the implement on, the Hopper button opens nothing
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(R.id.wspHopperBtn).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());

        reply = n -> "{\"uartRxFlags\":0}";
        // When the ECU clears uartRxFlags, the icon returns to the cross and Settings shows again.
        waitFor(() -> image(screen, R.id.wspMasterIcon) == R.drawable.resized_cross);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wspSettingsBtn).getVisibility());
    }

    @Test
    public void alertsShowTheAlertButtonAndItsMessages() throws Exception {
        // 9 sets bits 1 and 8. The toast must list two messages and leave out another alert's
        // message.
        reply = n -> "{\"alerts\":9}";
        WorkScreenPreset screen = open();
        waitFor(() -> screen.findViewById(R.id.wspAlertBtn).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.wspAlertBtn).performClick();
        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast.contains("Fan speed too high / low"));
        assertTrue(toast.contains("Bin low"));
        assertFalse(toast.contains("Output meter is turning"));

        reply = n -> "{\"alerts\":0}";
        waitFor(() -> screen.findViewById(R.id.wspAlertBtn).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void mapFollowsTheMachineGpsAndItsZoomButtons() throws Exception {
        // The permission lets the screen register its tablet GPS listener, which is counted
        // further down.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        reply = WorkScreenPresetTest::drive;
        WorkScreenPreset screen = open();
        waitFor(() -> text(screen, R.id.wspGpsText).equals("Machine"));
        ticks(6);

        screen.findViewById(R.id.wspZoomIncBtn).performClick();
        // One zoom-in from 1 gives 2 and moves both drag offsets to minus half the bitmap size;
        // zooming back to 1 clears them.
        assertEquals(2, screen.zoom);
        assertEquals(-screen.halfBitmapWidth, screen.dragX);
        assertEquals(-screen.halfBitmapHeight, screen.dragY);
        screen.findViewById(R.id.wspZoomDecBtn).performClick();
        assertEquals(1, screen.zoom);
        assertEquals(0, screen.dragX);

        // focus keeps the machine at the bitmap centre, however far it zooms in
        screen.findViewById(R.id.wspZoomFocusBtn).performClick();
        // Zoom doubles per click, so 9 clicks from 1 would give 512; the expected 256 means it
        // stops there. The machine's display position must stay within 1 pixel of the bitmap
        // centre.
        for (int i = 0; i < 9; i++) screen.findViewById(R.id.wspZoomIncBtn).performClick();
        assertEquals(256, screen.zoom);
        assertEquals(screen.halfBitmapWidth, screen.displayShiftsX(screen.machineX), 1);
        assertEquals(screen.halfBitmapHeight, screen.displayShiftsY(screen.machineY), 1);

        screen.findViewById(R.id.wspZoomResetBtn).performClick();
        assertEquals(1, screen.zoom);
        assertEquals(0, screen.dragY);
        ticks(1);
        // Reset clears dragY at once, but dragX is expected to be 0 only after the next tick.
        assertEquals(0, screen.dragX);

        // Zero coordinates from the ECU make the screen fall back to the tablet as GPS source.
        reply = n -> "{\"gpsLat\":\"0\",\"gpsLon\":\"0\"}";
        waitFor(() -> text(screen, R.id.wspGpsText).equals("Tablet"));

        // the tablet's GPS listener goes with the screen
        LocationManager location = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(location).getLocationUpdateListeners().size());
        // Exactly one listener while the screen lives and none after destroy.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void buttonsOpenTheSetupScreensAndSettings() throws Exception {
        int[] buttons = {R.id.wspHopperBtn, R.id.wspHectaresBtn};
        String[] screens = {"setupBinScreen", "setupHectaresScreen"};
        for (int i = 0; i < 2; i++) {
            WorkScreenPreset screen = open();
            screen.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(MachineScreen.class.getName(), intent.getComponent().getClassName());
            // Each setup button opens MachineScreen with the fragment named in fragmentId and
            // finishes the work screen.
            assertEquals(screens[i], intent.getStringExtra("fragmentId"));
            assertTrue(screen.isFinishing());
        }
        WorkScreenPreset screen = open();
        screen.findViewById(R.id.wspSettingsBtn).performClick();
        assertEquals(WorkScreenPresetSettings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen = open();
        screen.findViewById(R.id.wspHomeBtn).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void presetsFromTheSettingsCycleAndTheirRateIsPosted() throws Exception {
        // The intent Back started is the work screen.
        Intent back = settings(new String[]{"5", "12.5", "150"}, true, 0);
        assertEquals(WorkScreenPreset.class.getName(), back.getComponent().getClassName());
        WorkScreenPreset screen = open();
        // The first preset "5" displays as "5.0" and "12.5" as "12.5", while "150" displays
        // without a decimal.
        assertEquals("5.0", text(screen, R.id.wspCtrlValText));
        screen.findViewById(R.id.wspCtrlValBtn).performClick();
        assertEquals("12.5", text(screen, R.id.wspCtrlValText));
        drain();
        ticks(1);
        // 12.5 kg/ha is posted as 1250.
        assertEquals(1250, drain().get(0).getInt("targetRateKgX100"));

        screen.findViewById(R.id.wspCtrlValBtn).performClick();
        assertEquals("150", text(screen, R.id.wspCtrlValText));
        controller.pause();
        // After a pause, a new screen still shows the third preset, and the next click wraps to
        // the first.
        assertEquals("150", text(open(), R.id.wspCtrlValText));
        controller.get().findViewById(R.id.wspCtrlValBtn).performClick();
        assertEquals("5.0", text(controller.get(), R.id.wspCtrlValText));
        controller.pause();

        // a preset that is no number is skipped like an empty one
        settings(new String[]{".", "12.5", ""}, true, 0);
        // The selection was on the first preset. "." is skipped, and the empty third is skipped
        // too, so the screen shows 12.5.
        assertEquals("12.5", text(open(), R.id.wspCtrlValText));
    }

    /** Drives out and back over the coverage; true when the work screen reported overlapping. */
    boolean overlapsOnTheWayBack(boolean autoShutoff) throws Exception {
        settings(new String[]{"10", "", ""}, autoShutoff, 0);
        reply = WorkScreenPresetTest::drive;
        WorkScreenPreset screen = open();
        boolean overlapShown = false;
        // Twenty ticks cover the drive out and back over the first half of the track.
        for (int i = 0; i < 20; i++) {
            ticks(1);
            overlapShown |= text(screen, R.id.wspCtrlValText).equals("Overlap");
        }
        // optInt defaults to 1 so posts without targetRateKgX100 don't count as a cut; a cut is a
        // posted rate of 0.
        boolean rateCut = drain().stream().anyMatch(post -> post.optInt("targetRateKgX100", 1) == 0);
        // "Overlap" on screen and a zero-rate post must occur together.
        assertEquals(overlapShown, rateCut);
        controller.pause();
        return overlapShown;
    }

    @Test
    public void autoShutoffOffNeverReportsOverlapping() throws Exception {
        assertTrue(overlapsOnTheWayBack(true));
        // delete() is true only if the file existed, which proves the first run saved map 0.
        // Removing it also lets the second run start without coverage.
        assertTrue(new File(controller.get().getFilesDir(), "presetsCoverMap0").delete());
        assertFalse(overlapsOnTheWayBack(false));
    }

    @Test
    public void losingTheMachineFixOverCoveredGroundEndsTheOverlap() throws Exception {
        settings(new String[]{"10", "", ""}, true, 0);
        reply = WorkScreenPresetTest::drive;
        WorkScreenPreset screen = open();
        waitFor(() -> text(screen, R.id.wspCtrlValText).equals("Overlap"));
        reply = n -> "{\"gpsLat\":\"0\",\"gpsLon\":\"0\"}";
        waitFor(() -> text(screen, R.id.wspGpsText).equals("Tablet"));
        // One tick after the fix is lost, the target text must return to the preset.
        ticks(1);
        assertEquals("10.0", text(screen, R.id.wspCtrlValText));
        drain();
        // A fresh post after draining must clear overlapping and restore 1000.
        ticks(1);
        JSONObject work = posted(R.integer.work);
        assertFalse(work.getBoolean("overlapping"));
        assertEquals(1000, work.getInt("targetRateKgX100"));
    }

    @Test
    public void coverageIsSavedPerMapReadBackAndDeleted() throws Exception {
        // Cover map 2 saves to "presetsCoverMap2".
        settings(new String[]{"10", "", ""}, true, 2);
        reply = WorkScreenPresetTest::drive;
        WorkScreenPreset screen = open();
        ticks(8);
        controller.pause();
        File file = new File(screen.getFilesDir(), "presetsCoverMap2");
        assertTrue(file.exists());
        int logged = screen.logCoverPtr;
        assertTrue(logged > 3);

        // An empty reply gives the reopened screen no new position, so its state comes from the
        // file. logCoverPtr is expected to be one past the saved count, with the saved rate of
        // 10.0 at index logged.
        reply = n -> "{}";
        WorkScreenPreset reopened = open();
        assertEquals(logged + 1, reopened.logCoverPtr);
        assertEquals(screen.firstLat, reopened.firstLat, 0);
        assertEquals(10.0, reopened.coverVal[logged], 0);
        controller.pause();

        Activity settings = Robolectric.buildActivity(WorkScreenPresetSettings.class).setup().get();
        assertEquals("2", text(settings, R.id.wspsCoverMap));
        // The delete button removes the file for the map shown, 2.
        settings.findViewById(R.id.wspsDeleteCoverageBtn).performClick();
        assertFalse(file.exists());
        // a map number too long for an int keeps the saved one
        ((EditText) settings.findViewById(R.id.wspsCoverMap)).setText("99999999999");
        settings.findViewById(R.id.wspsDeleteCoverageBtn).performClick();
        // 99999999999 exceeds Integer.MAX_VALUE (2147483647), so the stored pointer stays 2.
        assertEquals(2, prefs().getInt("presetsCoverMapPointer", 0));
    }
}
