/*
 * Shows a diagnostics page for the seeding output and lets the user drive hydraulics tests from
 * it. The page covers target and actual rates, wheel and meter pulse rates, meter RPM, hectare
 * factor, and wheel or GPS ground speed. JSON readings come first from the fragment's "data"
 * argument and then from broadcasts with action "diagOutputScreen" while the fragment is started.
 * showReadings parses each reading on the UI thread, fills the labels, and refreshes the input
 * fields that are not focused. The input listeners set up in initInputs build commands with
 * MyJsonHandler.getJsonString, using post IDs from integer resources. They pass each command to
 * the host activity through dataPasser, which onAttach takes from the context. Stopping the
 * fragment unregisters the receiver and sends the same cancel-tests command as the Cancel button.
 */
package tech.i4m.seederV2_sandalwood;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public class DiagOutputScreen extends Fragment {

    // Variable to receive intents that contain json data
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast on this action is expected to carry the JSON text in its "data"
            // extra.
            String jsonString = intent.getExtras().getString("data");  // Grab the data out of the intent
            showReadings(jsonString);   // Pass the json string to this fragment's method
        }
    };
    // Only receive broadcasts through the "diagOutputScreen" intent filter
    private IntentFilter filter = new IntentFilter("diagOutputScreen");

    // Object for communicating back to this fragment's parent activity
    private MyFragmentToActivityHandler dataPasser;

    // Standard constructor
    public DiagOutputScreen() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_diag_output_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This gets called as soon as the fragment view is created.
        super.onViewCreated(view, savedInstanceState);

        // Show the ECU data immediately, from the fragment's arguments
        String jsonString = getArguments().getString("data");
        // An empty or missing argument skips the first draw until a broadcast arrives.
        if (!TextUtils.isEmpty(jsonString)) {
            showReadings(jsonString);
        }
    }

    @Override
    public void onStart() {
        // The receiver is registered here and removed in onStop, so readings update only while the
        // fragment is started. initInputs also runs on every start; each set call replaces the
        // listener from the previous start rather than adding another.
        super.onStart();

        // Start the broadcast receiver to listen to the UART stream
        getActivity().registerReceiver(broadcastReceiver, filter);

        // Setup callbacks for the input elements
        initInputs();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (broadcastReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // and this catch keeps the rest of onStop running.
                getActivity().unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                Log.d("console", "Error unregistering broadcast receiver");
                e.printStackTrace();
            }
        }

        // Send command over UART to cancel hyd tests.
        int postID = getContext().getResources().getInteger(R.integer.cancelHydTests);
        String jsonString = MyJsonHandler.getJsonString(postID);
        // onStop always runs before onDetach, so at this point dataPasser still holds whatever
        // onAttach assigned.
        dataPasser.communicate(jsonString);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement MyFragmentToActivityHandler makes this cast throw
            // ClassCastException. The exception is logged and dataPasser stays null. Every command
            // in this fragment is sent through this reference.
            dataPasser = (MyFragmentToActivityHandler) context;
        } catch (Exception e) {
            Log.d("console", "Error attaching MyFragmentToActivityHandler");
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        // Clearing the reference drops the link to the host activity once the fragment is
        // detached.
        dataPasser = null;
        super.onDetach();
    }

    // Shows the ECU readings from the json string, on the UI thread
    private void showReadings(final String jsonString) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each key is optional, so keys absent from a reading leave their views
                    // unchanged.
                    JSONObject ecuData = new JSONObject(jsonString);

                    // Target application rate
                    if (ecuData.has("targetRateKgX100")) {
                        double targetRateKg = ecuData.getDouble("targetRateKgX100");
                        // Rates arrive as integers scaled by 100, so 12345 is shown as 123.45.
                        targetRateKg = targetRateKg / 100.0;
                        TextView targetRateView = getView().findViewById(R.id.textViewDiagOutputTargetRate);
                        targetRateView.setText(String.format(Locale.US, "%.2f", targetRateKg));
                    }

                    // Wheel pulses per second (wheel sensor)
                    if (ecuData.has("wheelSensorPpsX100")) {
                        double wheelSensorPpsX100 = ecuData.getDouble("wheelSensorPpsX100");
                        // Pulse rates also arrive scaled by 100, so 2150 is shown as 21.50 pulses
                        // per second.
                        double wheelSensorPps = 0.01 * wheelSensorPpsX100;
                        TextView wheelSensorView = getView().findViewById(R.id.textViewDiagOutputWheelPulses);
                        wheelSensorView.setText(String.format(Locale.US, "%.2f", wheelSensorPps));
                    }

                    // Hectare factor
                    if (ecuData.has("hectareFactorX1000")) {
                        double hectareFactorX1000 = ecuData.getDouble("hectareFactorX1000");
                        // The factor is scaled by 1000, so 2500 is shown as 2.5 with one decimal.
                        double hectareFactor = hectareFactorX1000 / 1000.0;
                        TextView hectareFactorView = getView().findViewById(R.id.textViewDiagOutputHaFactor);
                        hectareFactorView.setText(String.format(Locale.US, "%.1f", hectareFactor));
                    }

                    // Target meter speed
                    if (ecuData.has("targetMeterSpdPpsX100")) {
                        double targetMeterSpdPpsX100 = ecuData.getDouble("targetMeterSpdPpsX100");
                        double targetMeterSpdPps = 0.01 * targetMeterSpdPpsX100;
                        TextView targetMeterSpdView = getView().findViewById(R.id.textViewDiagOutputMeterTargetPps);
                        targetMeterSpdView.setText(String.format(Locale.US, "%.2f", targetMeterSpdPps));
                    }

                    // Meter pulses per second
                    if (ecuData.has("meterSensorPpsX100")) {
                        double meterSensorPpsX100 = ecuData.getDouble("meterSensorPpsX100");
                        double meterSensorPps = 0.01 * meterSensorPpsX100;
                        TextView meterSensorView = getView().findViewById(R.id.textViewDiagOutputMeterPulses);
                        meterSensorView.setText(String.format(Locale.US, "%.2f", meterSensorPps));

                        // Also calculate the meter RPM based on pulses per second
                        final double PULSES_PER_REVOLUTION = 14.0;
                        final double SECONDS_PER_MINUTE = 60.0;
                        // RPM is pulses per second divided by 14 pulses per revolution, then
                        // multiplied by 60. For example, 21.00 pps gives 1.5 Hz, which is 90.0
                        // rpm.
                        double meterHz = meterSensorPps / PULSES_PER_REVOLUTION;
                        double meterRpm = meterHz * SECONDS_PER_MINUTE;
                        TextView meterRpmView = getView().findViewById(R.id.textViewDiagOutputMeterRevs);
                        meterRpmView.setText(String.format(Locale.US, "%.1f", meterRpm));
                    }

                    // GPS installed
                    if (ecuData.has("gpsInstalled")) {
                        boolean gpsInstalled = ecuData.getBoolean("gpsInstalled");
                        // Only one speed source is shown at a time. With GPS installed, the GPS
                        // speed row is shown; otherwise the wheel pulses and wheel-based ground
                        // speed rows are shown.
                        if (gpsInstalled) {
                            // Hide the wheel sensor pulses and ground speed rows, show GPS calculated speed
                            getView().findViewById(R.id.tableRowDiagOutputWheelPulses).setVisibility(View.GONE);
                            getView().findViewById(R.id.tableRowDiagOutputGroundSpeed).setVisibility(View.GONE);
                            getView().findViewById(R.id.tableRowDiagOutputGpsSpeed).setVisibility(View.VISIBLE);
                        } else {
                            // Show the wheel sensor pulses and ground speed rows, hide GPS calculated speed
                            getView().findViewById(R.id.tableRowDiagOutputWheelPulses).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.tableRowDiagOutputGroundSpeed).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.tableRowDiagOutputGpsSpeed).setVisibility(View.GONE);
                        }
                    }

                    // GPS ground speed
                    if (ecuData.has("gpsSpeedMmPerSec")) {
                        String gpsSpeedMmPerSec = ecuData.getString("gpsSpeedMmPerSec");

                        // An empty speed string skips the update instead of failing in
                        // parseDouble.
                        if (!TextUtils.isEmpty(gpsSpeedMmPerSec)) {
                            double mmpsToKmph = 0.0036;
                            double gpsSpeedKph = Double.parseDouble(gpsSpeedMmPerSec) * mmpsToKmph;
                            TextView gpsSpeedView = getView().findViewById(R.id.textViewDiagOutputGpsSpeed);
                            gpsSpeedView.setText(String.format(Locale.US, "%.1f", gpsSpeedKph));
                        }
                    }

                    // Ground speed
                    if (ecuData.has("wheelSensorPpsX100") && ecuData.has("distancePerPulseMm")) {
                        // Both keys must arrive in the same reading. The pulse rate alone updates
                        // only the pulse row above.
                        double wheelSensorPpsX100 = ecuData.getDouble("wheelSensorPpsX100");
                        double distancePerPulseMm = ecuData.getDouble("distancePerPulseMm");
                        double wheelSensorPps = 0.01 * wheelSensorPpsX100;
                        double mmpsToKmph = 0.0036;
                        // Speed in mm/s is pulses per second times millimetres per pulse, then
                        // multiplied by 0.0036 for km/h. For example, 10.00 pps at 250 mm per
                        // pulse is 2500 mm/s, shown as 9.0.
                        double groundSpeedKph = wheelSensorPps * distancePerPulseMm * mmpsToKmph;
                        TextView groundSpeedView = getView().findViewById(R.id.textViewDiagOutputGroundSpeed);
                        groundSpeedView.setText(String.format(Locale.US, "%.1f", groundSpeedKph));
                    }

                    // Actual application rate
                    if (ecuData.has("actualRateKgX100")) {
                        double actualRateKg = ecuData.getDouble("actualRateKgX100");
                        actualRateKg = actualRateKg / 100.0;
                        TextView actualRateView = getView().findViewById(R.id.textViewDiagOutputActualRate);
                        // The actual rate is shown with one decimal, while the target rate above
                        // uses two.
                        actualRateView.setText(String.format(Locale.US, "%.1f", actualRateKg));
                    }

                    // Rx Flags
                    if (ecuData.has("uartRxFlags")) {
                        int flags = ecuData.getInt("uartRxFlags");
                        final int MASTERTOGGLE = 1 << 0;
                        boolean masterOn = false;
                        // Bit 0 of the flags reports the master toggle. Flags 5 (binary 101) has
                        // bit 0 set and shows the tick; flags 4 (binary 100) shows the cross.
                        if ((flags & MASTERTOGGLE) == MASTERTOGGLE) {
                            masterOn = true;
                        }
                        ImageButton btnMasterToggle = getView().findViewById(R.id.buttonDiagOutputMasterToggle);
                        if (masterOn) {
                            btnMasterToggle.setImageResource(R.drawable.resized_tick);
                        } else {
                            btnMasterToggle.setImageResource(R.drawable.resized_cross);
                        }
                    }


                    // Update the inputs for each hydraulics test, based on data received from UART

                    // Target rate
                    if (ecuData.has("targetRateKgX100")) {
                        double targetRateKg = ecuData.getDouble("targetRateKgX100");
                        targetRateKg = targetRateKg / 100.0;
                        MyEditTextAutoClear etTargetRate = getView().findViewById(R.id.editTextDiagOutputTargetRate);
                        // A field the user is editing keeps their text, because incoming readings
                        // only overwrite fields without focus. Each DONE handler in initInputs
                        // clears focus so the next reading can refresh its field.
                        if (!etTargetRate.hasFocus()) {
                            etTargetRate.setText(String.format(Locale.US, "%.2f", targetRateKg));
                        }
                    }

                    // Simulated ground speed
                    if (ecuData.has("manualGroundSpeedMmPerSec")) {
                        double manualGroundSpeedMmPerSec = ecuData.getDouble("manualGroundSpeedMmPerSec");
                        // Convert mm per second to km per hour
                        double manualGroundSpeedKmPerHour = manualGroundSpeedMmPerSec * 0.0036;
                        MyEditTextAutoClear etManualGroundSpeed = getView().findViewById(R.id.editTextDiagOutputSimGroundSpeed);
                        if (!etManualGroundSpeed.hasFocus()) {
                            // The speed is formatted as whole km/h, so 5555 mm/s is 19.998 km/h
                            // and displays as 20.
                            etManualGroundSpeed.setText(String.format(Locale.US, "%.0f", manualGroundSpeedKmPerHour));
                        }
                    }

                    // Manual valve command
                    if (ecuData.has("manualMeterCommand")) {
                        int manualMeterCommand = ecuData.getInt("manualMeterCommand");
                        MyEditTextAutoClear etManualMeterCommand = getView().findViewById(R.id.editTextDiagOutputManualCommand);
                        if (!etManualMeterCommand.hasFocus()) {
                            etManualMeterCommand.setText(String.format(Locale.US, "%d", manualMeterCommand));
                        }
                    }

                } catch (Exception e) {
                    // Any parse or lookup failure ends this update at that field. Views already
                    // set from this reading keep their new values.
                    Log.d("console", "error at showReadings\n" + e);
                }
            }
        });
    }

    // Method to setup the input elements of this fragment
    private void initInputs() {

        // Master toggle
        ImageButton btnMasterToggle = getView().findViewById(R.id.buttonDiagOutputMasterToggle);
        // Each press sends the masterToggle command with no value. The tick or cross changes only
        // when a later reading reports the new state of bit 0.
        btnMasterToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int postID = getContext().getResources().getInteger(R.integer.masterToggle);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        // Target application rate
        final MyEditTextAutoClear inputTargetRate = getView().findViewById(R.id.editTextDiagOutputTargetRate);
        inputTargetRate.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the DONE action sends a command; other editor actions fall straight through
                // to return false.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String text = inputTargetRate.getText().toString();
                    double newTargetRate = 0.0;
                    // Empty text sends a rate of 0.
                    if (!TextUtils.isEmpty(text)) {
                        // Text that is no number, such as a lone '.', sends nothing.
                        try {
                            // The parsed rate is rounded after scaling. For example, 0.128 becomes
                            // 12.8 and then 13, where a plain int cast would give 12.
                            newTargetRate = Double.parseDouble(text);
                        } catch (NumberFormatException e) {inputTargetRate.clearFocus(); return false;}
                    }
                    // The rate from the input element gets multiplied by 100 before being converted to an integer to send over UART
                    final int newTargetRateX100 = (int) Math.round(100.0 * newTargetRate);
                    int postID = getContext().getResources().getInteger(R.integer.setTargetRate);
                    String jsonString = MyJsonHandler.getJsonString(postID, newTargetRateX100);
                    dataPasser.communicate(jsonString);
                    inputTargetRate.clearFocus();  // Remove focus
                }
                // Returning false leaves the action unconsumed, so the editor's default DONE
                // handling, such as closing the keyboard, still runs.
                return false;
            }
        });

        // Simulated ground speed
        final MyEditTextAutoClear inputSimGroundSpeed = getView().findViewById(R.id.editTextDiagOutputSimGroundSpeed);
        inputSimGroundSpeed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String text = inputSimGroundSpeed.getText().toString();
                    // Empty text sends 0 km/h.
                    int newSimGroundSpeedKmph = 0;
                    if (!TextUtils.isEmpty(text)) {
                        // Digits too many for an int are above the cap.
                        try {
                            // Any other text that is not an integer also lands in the catch and
                            // becomes 50.
                            newSimGroundSpeedKmph = Integer.parseInt(text);
                        } catch (NumberFormatException e) {newSimGroundSpeedKmph = 50;}
                    }
                    // Maximum of 50 km/h
                    if (newSimGroundSpeedKmph > 50) newSimGroundSpeedKmph = 50;
                    // One kilometre per hour is 1000000 mm per 3600 seconds
                    // Here we are multiplying by 1000000 before dividing by 3600 to minimise rounding error when using integers
                    // The result is ground speed in mmps, to be sent over UART
                    final int newSimGroundSpeedMmps = 1000000 * newSimGroundSpeedKmph / 3600;
                    // The integer division above truncates: 20 km/h gives 20000000 / 3600 = 5555
                    // mm/s. The 50 km/h cap keeps the product at no more than 50000000, well
                    // inside the int range.
                    int postID = getContext().getResources().getInteger(R.integer.setManualGroundSpeed);
                    String jsonString = MyJsonHandler.getJsonString(postID, newSimGroundSpeedMmps);
                    dataPasser.communicate(jsonString);
                    inputSimGroundSpeed.clearFocus();  // Remove focus
                }
                return false;
            }
        });

        // Manual valve command
        final MyEditTextAutoClear inputManualCommand = getView().findViewById(R.id.editTextDiagOutputManualCommand);
        inputManualCommand.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String text = inputManualCommand.getText().toString();
                    // Empty text sends a command of 0.
                    int newManualCommand = 0;
                    if (!TextUtils.isEmpty(text)) {
                        try {
                            // Text that is not an int, including digits too long for one, is
                            // treated as 100, the same as the cap below.
                            newManualCommand = Integer.parseInt(text);
                        } catch (NumberFormatException e) {newManualCommand = 100;}
                    }
                    // Cap the command at 100 before sending over UART
                    if (newManualCommand > 100) newManualCommand = 100;
                    int postID = getContext().getResources().getInteger(R.integer.setManualValveCommand);
                    String jsonString = MyJsonHandler.getJsonString(postID, newManualCommand);
                    dataPasser.communicate(jsonString);
                    inputManualCommand.clearFocus();  // Remove focus
                }
                return false;
            }
        });

        // Cancel button
        Button btnCancel = getView().findViewById(R.id.buttonDiagOutputCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int postID = getContext().getResources().getInteger(R.integer.cancelHydTests);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        // Simulate ground speed explanation dialog box
        getView().findViewById(R.id.textViewDiagOutputSimGroundSpeed).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Tapping the label, not the input field, opens this explanation.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Overrides the real ground speed.\n\n" +
                        "Accepted range 0 - 50km/h.");
                MyDialogHandler.showDialog(builder, null, 1000, 4000, true);
            }
        });

        // Manual valve command explanation dialog box
        getView().findViewById(R.id.textViewDiagOutputManualCommand).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Overrides everything.\n\n" +
                        "Accepted range 0 - 100.");
                MyDialogHandler.showDialog(builder, null, 1000, 4000, true);
            }
        });

    }

}
