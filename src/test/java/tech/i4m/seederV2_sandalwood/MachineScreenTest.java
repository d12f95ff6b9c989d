/*
 * Drives MachineScreen end to end against the mock ECU from EcuTestSupport. open sets the reply
 * and starts the screen on one fragment, then waits until a reply has reached lastReply. enter
 * types text and fires Done, as the keyboard would. posted then reads the server's request queue,
 * skipping polls, until it finds a command with the wanted id. Each test checks how replies are
 * shown in the views and what each edit posts, with scaled integers such as 8.2 posted as 820.
 */
package tech.i4m.seederV2_sandalwood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MachineScreenTest extends EcuTestSupport {

    /**
     * Kept so that a test can pause the activity, as pollingStopsOnPause does.
     */
    ActivityController<MachineScreen> controller;

    /** Opens MachineScreen as the work screen's buttons do, and waits for the ECU's first reply. */
    MachineScreen open(String fragmentId, String ecuReply) throws Exception {
        // Every request, polls and commands alike, gets this same reply.
        reply = n -> ecuReply;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MachineScreen.class).putExtra("fragmentId", fragmentId);
        // setup runs through onResume, so polling has already started when it returns.
        controller = Robolectric.buildActivity(MachineScreen.class, intent).setup();
        MachineScreen screen = controller.get();
        // lastReply is set on the UI thread in the same step as the broadcast, so once it is
        // non-empty the fragment has been sent a reply.
        waitFor(() -> !screen.lastReply.isEmpty());
        return screen;
    }

    static String text(MachineScreen screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Types into an input and presses Done. */
    static void enter(MachineScreen screen, int id, String text) {
        EditText input = screen.findViewById(id);
        input.setText(text);
        // Fires the field's editor action with Done, as the keyboard's Done key would.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    static AlertDialog dialog() {
        // The most recently created AlertDialog, as tracked by Robolectric.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void binSetupStoresTheAmountAndQuickFillRestoresIt() throws Exception {
        MachineScreen screen = open("setupBinScreen", "{}");
        enter(screen, R.id.editTextSetupBinSetKg, "250.5");
        // The field is reformatted to two decimals, while the stored quick-fill amount is 250.5.
        assertEquals("250.50", text(screen, R.id.editTextSetupBinSetKg));
        assertEquals(250.5, PrefsManager.getQuickFillKg(screen), 0);

        // Sets the countdown to 3.25, so Quick Fill must visibly reset it to the quick-fill amount
        // of 250.5.
        PrefsManager.putCountdownKg(screen, 3.25);
        screen.findViewById(R.id.buttonSetupBinQuickFill).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(250.5, PrefsManager.getCountdownKg(screen), 0);
        assertEquals("250.50", text(screen, R.id.editTextSetupBinSetKg));

        // "lots" is not a number, so both stored amounts stay at 250.5.
        enter(screen, R.id.editTextSetupBinSetKg, "lots");
        assertEquals(250.5, PrefsManager.getCountdownKg(screen), 0);
        assertEquals(250.5, PrefsManager.getQuickFillKg(screen), 0);
    }

    @Test
    public void hectaresSetupCalibratesTheCounterAndTheTotalDistance() throws Exception {
        // Stored before the screen opens, so the total-distance field starts at "100.0".
        PrefsManager.putTotalDistanceTravelled(RuntimeEnvironment.getApplication(), 100);
        // A counter of 10000000 at the X1000000 scale shows as "10.0" hectares.
        MachineScreen screen = open("setupHectaresScreen", "{\"haCounterOneX1000000\":10000000,\"hectareFactorX1000\":1000}");
        waitFor(() -> text(screen, R.id.editTextSetupHectares).equals("10.0"));

        // text that is no number sends nothing
        enter(screen, R.id.editTextSetupHectares, ".");
        // With the ECU reporting 10 ha at factor 1000, entering 12 expects factor 1200 (1000 × 12
        // / 10) and counter 12000000.
        enter(screen, R.id.editTextSetupHectares, "12");
        // posted skips the polls that arrive in between until the calibration command shows up.
        JSONObject cal = posted(R.integer.calHectaresOne);
        assertEquals(1200, cal.getInt("hectareFactorX1000"));
        assertEquals(12000000, cal.getInt("haCounterOneX1000000"));
        screen.findViewById(R.id.buttonSetupHectaresZero).performClick();
        posted(R.integer.zeroHectares);

        assertEquals("100.0", text(screen, R.id.editTextSetupHectaresTotalDistance));
        // Entering 110 against a recorded 100 gives a factor of 1.1 (110 / 100) and stores 110 as
        // the distance.
        enter(screen, R.id.editTextSetupHectaresTotalDistance, "110");
        assertEquals(1.1, PrefsManager.getTotalDistanceCalibrationFactor(screen), 1e-12);
        assertEquals(110, PrefsManager.getTotalDistanceTravelled(screen), 0);
        // "." is refused, and the field returns to the stored "110.0".
        enter(screen, R.id.editTextSetupHectaresTotalDistance, ".");
        assertEquals("110.0", text(screen, R.id.editTextSetupHectaresTotalDistance));

        screen.findViewById(R.id.buttonSetupHectaresZeroTotalDistance).performClick();
        assertEquals("0.0", text(screen, R.id.editTextSetupHectaresTotalDistance));
        // with no distance recorded, a new total can't calibrate and is refused
        enter(screen, R.id.editTextSetupHectaresTotalDistance, "50");
        assertEquals("0.0", text(screen, R.id.editTextSetupHectaresTotalDistance));
        assertEquals(0, PrefsManager.getTotalDistanceTravelled(screen), 0);
        assertEquals(1.1, PrefsManager.getTotalDistanceCalibrationFactor(screen), 1e-12);
    }

    @Test
    public void machineSetupShowsReadingsAndPostsSettings() throws Exception {
        MachineScreen screen = open("setupMachineScreen",
                "{\"swathWidthX100\":1250,\"fanSensorInstalled\":false,\"gpsInstalled\":true,\"binSensorInstalled\":true}");
        // swathWidthX100 1250 shows as "12.50" metres.
        waitFor(() -> text(screen, R.id.editTextSetupMachineSwathWidth).equals("12.50"));
        // This reply says the fan sensor is absent and GPS is installed; the fan and
        // distance-calibration rows are expected to be hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayoutSetupMachineFan).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayoutSetupMachineDistanceCal).getVisibility());
        assertEquals("Bin sensor is installed", text(screen, R.id.textViewSetupMachineBinSensorInstalled));

        // text that is no number, or too long for an int, sends nothing; a capped input sends its cap
        enter(screen, R.id.editTextSetupMachineSwathWidth, ".");
        // 8.2 is posted as 820, at the X100 scale.
        enter(screen, R.id.editTextSetupMachineSwathWidth, "8.2");
        assertEquals(820, posted(R.integer.swathWidth).getInt("value"));
        enter(screen, R.id.editTextSetupMachineMetresPerPulse, ".");
        // 1.001 is posted as 1001, three decimals scaled by 1000.
        enter(screen, R.id.editTextSetupMachineMetresPerPulse, "1.001");
        assertEquals(1001, posted(R.integer.wheelCal).getInt("value"));
        // 99999999999 exceeds the int maximum of 2147483647, so nothing is posted, and the next
        // fanPulses post is the 4.
        enter(screen, R.id.editTextSetupMachineFanPulses, "99999999999");
        enter(screen, R.id.editTextSetupMachineFanPulses, "4");
        assertEquals(4, posted(R.integer.fanPulses).getInt("value"));
        enter(screen, R.id.editTextSetupMachineFanLow, "1000");
        assertEquals(1000, posted(R.integer.fanRpmLow).getInt("value"));
        enter(screen, R.id.editTextSetupMachineFanHigh, "3000");
        assertEquals(3000, posted(R.integer.fanRpmHigh).getInt("value"));
        enter(screen, R.id.editTextSetupMachineMeterJumpStart, "99999999999");
        // An over-long jump-start value is posted as the cap of 100 rather than being dropped.
        assertEquals(100, posted(R.integer.valveJumpStart).getInt("value"));
        enter(screen, R.id.editTextSetupMachineMeterSpeed, "55");
        assertEquals(55, posted(R.integer.valveSpeed).getInt("value"));
        enter(screen, R.id.editTextSetupMachineMeterDamping, "101");
        // 101 is posted as the cap of 100.
        assertEquals(100, posted(R.integer.valveDamping).getInt("value"));
        enter(screen, R.id.editTextSetupMachineMeterZone, "7");
        assertEquals(7, posted(R.integer.valveZone).getInt("value"));
        screen.findViewById(R.id.buttonSetupMachineBinSensorInstalledToggle).performClick();
        // The toggles carry no value to check; the test only requires that each command arrives.
        posted(R.integer.binSensorInstalledToggle);
        screen.findViewById(R.id.buttonSetupMachineFanInstalledToggle).performClick();
        posted(R.integer.fanSensorInstalledToggle);
    }

    @Test
    public void aFocusedInputKeepsItsTextUntilBackClosesTheKeyboard() throws Exception {
        MachineScreen screen = open("setupMachineScreen", "{\"swathWidthX100\":1250}");
        EditText swath = screen.findViewById(R.id.editTextSetupMachineSwathWidth);
        waitFor(() -> swath.getText().toString().equals("12.50"));
        // A focused field ignores incoming readings, so the typed "9" must survive the polls.
        swath.requestFocus();
        swath.setText("9");
        // Two ticks each bring a poll reply of 1250, and neither overwrites the focused text.
        ticks(2);
        assertEquals("9", swath.getText().toString());

        swath.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The focus is cleared only on the key-up event, so both halves of the Back press are
        // dispatched.
        swath.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(swath.hasFocus());
        ticks(2);
        // Once focus is gone, the next replies show "12.50" again.
        assertEquals("12.50", swath.getText().toString());
    }

    @Test
    public void gpsSetupFollowsTheEcuAndPostsTheDistanceInMillimetres() throws Exception {
        MachineScreen screen = open("setupGpsScreen", "{\"gpsInstalled\":true,\"gpsDistanceMm\":2500}");
        waitFor(() -> text(screen, R.id.textViewSetupGpsInstalled).equals("i4M GPS Receiver is installed"));
        // gpsDistanceMm 2500 shows as "2.5" metres.
        assertEquals("2.5", text(screen, R.id.editTextSetupGpsDistance));
        screen.findViewById(R.id.buttonSetupGpsInstalledToggle).performClick();
        posted(R.integer.gpsInstalledToggle);
        enter(screen, R.id.editTextSetupGpsDistance, ".");
        enter(screen, R.id.editTextSetupGpsDistance, "1.001");
        // 1.001 m is posted as 1001 mm.
        assertEquals(1001, posted(R.integer.setGpsDistance).getInt("value"));

        // The reply changes while the test is running; the field is volatile, so the server's
        // thread sees the new lambda.
        reply = n -> "{\"gpsInstalled\":false}";
        waitFor(() -> text(screen, R.id.textViewSetupGpsInstalled).equals("i4M GPS Receiver is not installed"));
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayoutSetupGpsDistance).getVisibility());
    }

    @Test
    public void deviceSetupShowsTheNetworkAndSavesTheChosenName() throws Exception {
        MachineScreen screen = open("setupDeviceScreen", "{\"networkName\":\"MACHINE WIFI 2\"}");
        waitFor(() -> text(screen, R.id.textViewSetupDeviceSsid).equals("MACHINE WIFI 2"));
        ((Spinner) screen.findViewById(R.id.spinnerSetupDeviceSsid)).setSelection(2);
        screen.findViewById(R.id.buttonSetupDeviceSaveSsid).performClick();
        assertEquals("MACHINE WIFI 3", posted(R.integer.setNetworkName).getString("value"));
        screen.findViewById(R.id.buttonSetupDeviceReset).performClick();
        posted(R.integer.resetController);
    }

    /**
     * productPointer 1 picks "Barley" and cal 200, which shows as "2.00". A calSampleKgX100000 of
     * 2000000 shows as "20.00" kg.
     */
    static final String PRODUCTS = "{\"productPointer\":1,\"storedProducts\":[\"Wheat\",\"Barley\",\"Oats\"],"
            + "\"storedCals\":[150,200,250],\"calSampleKgX100000\":2000000,\"swathWidthX100\":1200}";

    @Test
    public void productScreenShowsTheActiveProductAndPostsItsEdits() throws Exception {
        MachineScreen screen = open("productScreen", PRODUCTS);
        waitFor(() -> text(screen, R.id.editTextProductName).equals("Barley"));
        assertEquals("2.00", text(screen, R.id.editTextProductCalFactor));
        assertEquals("20.00", text(screen, R.id.editTextProductCalSample));

        screen.findViewById(R.id.buttonProductSelect).performClick();
        // Choosing list item 2 posts 2 as the new product pointer.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(2, posted(R.integer.productPointer).getInt("value"));

        enter(screen, R.id.editTextProductName, "Rye");
        JSONObject name = posted(R.integer.productName);
        // Every reply still reports pointer 1, so the name edit carries 1 rather than the 2 just
        // chosen.
        assertEquals(1, name.getInt("productPointer"));
        assertEquals("Rye", name.getString("value"));
        // After 200 ms the screen is also expected to post the swath width, using the reply's
        // 1200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1200, posted(R.integer.swathWidth).getInt("value"));

        enter(screen, R.id.editTextProductCalFactor, ".");
        enter(screen, R.id.editTextProductCalFactor, "2.3");
        // 2.3 is posted as 230.
        assertEquals(230, posted(R.integer.productCalFactor).getInt("value"));

        // 8 kg dispensed against a 20 kg sample scales cal 2.00 to 0.80
        enter(screen, R.id.editTextProductCalSample, ".");
        enter(screen, R.id.editTextProductCalSample, "8");
        JSONObject sample = posted(R.integer.setCalSample);
        // The factor is 200 × 8 / 20 = 80, and the 8 kg sample is posted as 800000 at the X100000
        // scale.
        assertEquals(80, sample.getInt("calFactorX100"));
        assertEquals(800000, sample.getInt("calSampleKgX100000"));
    }

    @Test
    public void newSampleRunsTheMeterThroughItsDialogs() throws Exception {
        MachineScreen screen = open("productScreen", PRODUCTS);
        screen.findViewById(R.id.buttonProductNewSample).performClick();
        // Pressing New Sample posts zeroCalSample before its first dialog is confirmed.
        posted(R.integer.zeroCalSample);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog command = dialog();
        ((EditText) shadowOf(command).getView()).setText("150");
        command.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The entered 150 is posted as the cap of 100.
        assertEquals(100, posted(R.integer.setManualValveCommand).getInt("value"));

        AlertDialog stop = dialog();
        assertTrue(stop.isShowing());
        // The stop dialog can't be cancelled, so the meter only stops through its button, which
        // posts cancelHydTests.
        assertFalse(shadowOf(stop).isCancelable());
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        posted(R.integer.cancelHydTests);

        // a help dialog closes itself after its time
        screen.findViewById(R.id.textViewProductCalFactor).performClick();
        AlertDialog help = dialog();
        assertTrue(help.isShowing());
        // Advancing main-looper time by 4000 ms is enough for the help dialog's auto-close to
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertFalse(help.isShowing());
    }

    @Test
    public void outputDiagnosticsShowReadingsAndPostTests() throws Exception {
        MachineScreen screen = open("diagOutputScreen", "{\"targetRateKgX100\":1250,\"meterSensorPpsX100\":1400,"
                + "\"gpsInstalled\":false,\"wheelSensorPpsX100\":1500,\"distancePerPulseMm\":200,\"uartRxFlags\":1}");
        // targetRateKgX100 1250 shows as "12.50", and meterSensorPpsX100 1400 shows as "14.00".
        waitFor(() -> text(screen, R.id.textViewDiagOutputTargetRate).equals("12.50"));
        assertEquals("14.00", text(screen, R.id.textViewDiagOutputMeterPulses));
        assertEquals("60.0", text(screen, R.id.textViewDiagOutputMeterRevs));
        // Ground speed: 15.00 pulses/s × 200 mm = 3000 mm/s = 3.0 m/s, which × 3.6 gives 10.8
        // km/h.
        assertEquals("10.8", text(screen, R.id.textViewDiagOutputGroundSpeed));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tableRowDiagOutputGroundSpeed).getVisibility());
        // Without GPS, the ground-speed row is shown and the GPS-speed row is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.tableRowDiagOutputGpsSpeed).getVisibility());
        ImageButton master = screen.findViewById(R.id.buttonDiagOutputMasterToggle);
        assertEquals(R.drawable.resized_tick, shadowOf(master.getDrawable()).getCreatedFromResId());

        // gpsSpeedMmPerSec comes as a string here. 2500 mm/s × 3.6 / 1000 gives the "9.0" km/h
        // asserted below.
        reply = n -> "{\"gpsInstalled\":true,\"gpsSpeedMmPerSec\":\"2500\"}";
        waitFor(() -> screen.findViewById(R.id.tableRowDiagOutputGpsSpeed).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.tableRowDiagOutputWheelPulses).getVisibility());
        assertEquals("9.0", text(screen, R.id.textViewDiagOutputGpsSpeed));

        master.performClick();
        posted(R.integer.masterToggle);
        enter(screen, R.id.editTextDiagOutputTargetRate, ".");
        enter(screen, R.id.editTextDiagOutputTargetRate, "8.2");
        assertEquals(820, posted(R.integer.setTargetRate).getInt("value"));
        enter(screen, R.id.editTextDiagOutputSimGroundSpeed, "99999999999");
        // Both an out-of-range entry and 80 post 13888, so entries above the cap post the cap.
        assertEquals(13888, posted(R.integer.setManualGroundSpeed).getInt("value"));
        enter(screen, R.id.editTextDiagOutputSimGroundSpeed, "80");
        assertEquals(13888, posted(R.integer.setManualGroundSpeed).getInt("value"));
        enter(screen, R.id.editTextDiagOutputManualCommand, "120");
        // The manual command of 120 is posted as the cap of 100.
        assertEquals(100, posted(R.integer.setManualValveCommand).getInt("value"));
        screen.findViewById(R.id.buttonDiagOutputCancel).performClick();
        posted(R.integer.cancelHydTests);

        // leaving the screen cancels the tests too
        screen.findViewById(R.id.diagGpsScreen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Switching to another screen through the menu posts cancelHydTests as well.
        posted(R.integer.cancelHydTests);
    }

    @Test
    public void gpsDiagnosticsShowTheReceiver() throws Exception {
        MachineScreen screen = open("diagGpsScreen", "{\"gpsLat\":\"-43.5\",\"gpsLon\":\"172.6\","
                + "\"gpsSpeedMmPerSec\":\"2500\",\"gpsHwVersion\":\"H1\",\"gpsSwVersion\":\"S2\"}");
        // The position and version strings are shown as sent, and a speed of 2500 mm/s shows as
        // "9.0".
        waitFor(() -> text(screen, R.id.textViewDiagGpsSpeed).equals("9.0"));
        assertEquals("-43.5", text(screen, R.id.textViewDiagGpsLat));
        assertEquals("172.6", text(screen, R.id.textViewDiagGpsLon));
        assertEquals("H1", text(screen, R.id.textViewDiagGpsHardware));
        assertEquals("S2", text(screen, R.id.textViewDiagGpsSoftware));
    }

    @Test
    public void theMenuShowsAScreenWithTheLastReplyAtOnce() throws Exception {
        MachineScreen screen = open("setupBinScreen", "{\"networkName\":\"MACHINE WIFI 4\"}");
        screen.findViewById(R.id.setupDeviceScreen).performClick();
        // The fragment commit is asynchronous, so pending transactions are run before the view is
        // read. The device screen's text then comes from lastReply, not from a new poll.
        screen.getSupportFragmentManager().executePendingTransactions();
        assertEquals("MACHINE WIFI 4", text(screen, R.id.textViewSetupDeviceSsid));
    }

    @Test
    public void pollingStopsOnPause() throws Exception {
        open("setupBinScreen", "{}");
        // Two ticks let polling run. After the pause, one tick lets any request in flight finish,
        // and the count must then stay flat over three more ticks.
        ticks(2);
        controller.pause();
        ticks(1);
        int count = ecu.getRequestCount();
        ticks(3);
        assertEquals(count, ecu.getRequestCount());
    }

    @Test
    public void backReopensTheWorkScreenTheUserCameFrom() throws Exception {
        // With usingPresets true, Back must open WorkScreenPreset.
        prefs().edit().putBoolean("usingPresets", true).commit();
        MachineScreen screen = open("setupBinScreen", "{}");
        screen.findViewById(R.id.machineBackBtn).performClick();
        assertEquals(WorkScreenPreset.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        prefs().edit().putBoolean("usingPresets", false).commit();
        // The first screen is finishing, so a new one is opened. open replaces controller, and the
        // test now uses the new screen's Back.
        screen = open("setupBinScreen", "{}");
        screen.findViewById(R.id.machineBackBtn).performClick();
        assertEquals(MapsScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
