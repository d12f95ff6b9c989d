/*
 * Shows a machine's setup values and live ground speed from JSON readings, and sends the user's
 * edits back to the host activity. Readings come first from the fragment argument "data" when the
 * view is built, then from broadcasts with action "setupMachineScreen" while the fragment is
 * started; both paths go through showReadings, which fills the widgets on the main thread. The
 * receiver and all input listeners are set up in onStart, after the view exists, and the receiver
 * is removed in onStop. Each toggle press or keyboard Done on a field builds a message with
 * MyJsonHandler, keyed by an integer resource, and hands it to the activity through dataPasser,
 * which is bound in onAttach and cleared in onDetach.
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
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public class SetupMachineScreen extends Fragment {

    // Data related
    private MyFragmentToActivityHandler dataPasser;
    /**
     * Each matching broadcast carries one JSON reading in its "data" extra and is shown as it
     * arrives, so the widgets track every update while the receiver is registered.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // A missing "data" extra gives null; building the JSONObject from it in showReadings
            // then fails, and that catch logs it.
            String jsonString = i.getExtras().getString("data");
            showReadings(jsonString);
        }
    };
    /**
     * Matches only broadcasts whose action is exactly "setupMachineScreen"; it is paired with the
     * receiver in onStart.
     */
    private IntentFilter filter = new IntentFilter("setupMachineScreen");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to container, because the fragment manager adds the returned
        // view itself.
        return inflater.inflate(R.layout.fragment_setup_machine_screen, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Initial snapshot passed in when the fragment was created. Null or empty text is skipped,
        // so the layout defaults stay until the first broadcast. getArguments() must be non-null,
        // so the fragment has to be created with an arguments bundle.
        String jsonString = getArguments().getString("data");
        if (!TextUtils.isEmpty(jsonString)) showReadings(jsonString);
    }

    @Override
    public void onStart() {
        // Registering here and unregistering in onStop limits live updates to while the fragment
        // is started. initInputs runs on every start and replaces the listeners from the previous
        // start. It relies on getView() being non-null, which holds once onViewCreated has run.
        super.onStart();

        // Turn on broadcast receiver
        getActivity().registerReceiver(broadcastReceiver, filter);

        // Set up inputs
        initInputs();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Turn off broadcast receiver
        try {
            // unregisterReceiver throws if the receiver is not registered with this activity; the
            // catch logs that so stopping the fragment carries on.
            if (broadcastReceiver != null) getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            Log.d("console", "Error unregistering broadcast receiver");
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement MyFragmentToActivityHandler. If the cast fails, the
            // exception is only logged and dataPasser keeps its previous value.
            dataPasser = (MyFragmentToActivityHandler) context;
        } catch (Exception e) {
            Log.d("console", "Error attaching MyFragmentToActivityHandler");
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        // Cleared before detaching so the fragment holds no reference to the activity once it is
        // detached.
        dataPasser = null;
        super.onDetach();
    }

    /**
     * Applies only the known keys present in the JSON, so a partial reading touches only its own
     * widgets. runOnUiThread makes the view work run on the main thread whatever thread calls
     * this. Editable fields that have focus are left alone, so an incoming reading does not
     * overwrite what the user is typing. Any exception, such as malformed JSON, a wrong value type
     * or a missing view, stops the rest of this update.
     */
    private void showReadings(String jsonString) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject ecuData = new JSONObject(jsonString);

                    if (ecuData.has("swathWidthX100")) {
                        // The value arrives in hundredths of a metre: 820 becomes 8.20, shown with
                        // two decimals. Locale.US keeps the decimal separator a '.', which the
                        // field's Double.parseDouble expects when it is sent back.
                        double swathWidth = ecuData.getDouble("swathWidthX100") / 100.0;
                        MyEditTextAutoClear etSwathWidth = getView().findViewById(R.id.editTextSetupMachineSwathWidth);
                        if(!etSwathWidth.hasFocus()) etSwathWidth.setText(String.format(Locale.US, "%.2f", swathWidth));
                    }

                    if (ecuData.has("gpsInstalled")) {
                        // A true flag hides the distance calibration row and false shows it again;
                        // a reading without the key leaves it as it was.
                        if (ecuData.getBoolean("gpsInstalled")) getView().findViewById(R.id.linearLayoutSetupMachineDistanceCal).setVisibility(View.GONE);
                        else getView().findViewById(R.id.linearLayoutSetupMachineDistanceCal).setVisibility(View.VISIBLE);
                    }

                    if (ecuData.has("distancePerPulseMm")) {
                        // Millimetres to metres with three decimals, so 426 shows as 0.426. This
                        // mirrors the millimetre rounding the field applies when it is sent.
                        double distancePerPulseMetre = ecuData.getDouble("distancePerPulseMm") / 1000.0;
                        MyEditTextAutoClear etDistancePerPulse = getView().findViewById(R.id.editTextSetupMachineMetresPerPulse);
                        if(!etDistancePerPulse.hasFocus()) etDistancePerPulse.setText(String.format(Locale.US, "%.3f", distancePerPulseMetre));
                    }

                    // Calculate speed
                    if (ecuData.has("wheelSensorPpsX100") && ecuData.has("distancePerPulseMm")) {
                        double wheelSensorPpsX100 = ecuData.getDouble("wheelSensorPpsX100");
                        double distancePerPulseMm = ecuData.getDouble("distancePerPulseMm");
                        double wheelSensorPps = wheelSensorPpsX100 / 100.0;
                        // Pulses per second times millimetres per pulse gives mm/s. Multiplying by
                        // 0.0036 (÷1000 to m/s, ×3600 to m/h, ÷1000 to km/h) gives km/h. Example:
                        // 1000 hundredths is 10 pulses/s; at 250 mm per pulse that is 2500 mm/s,
                        // and 2500 × 0.0036 = 9.0 km/h. The speed is a plain text view, so it is
                        // written without a focus check.
                        double groundSpeedKph = wheelSensorPps * distancePerPulseMm * 0.0036;
                        // Speed
                        ((TextView) getView().findViewById(R.id.textViewSetupMachineSpeed)).setText(
                                String.format(Locale.US, "%.1f", groundSpeedKph)
                        );
                    }

                    if (ecuData.has("binSensorInstalled")) {
                        // Only the status label changes here. The toggle button sends a request
                        // with no value, and this text follows whatever a later reading reports.
                        if (ecuData.getBoolean("binSensorInstalled")) {
                            ((TextView) getView().findViewById(R.id.textViewSetupMachineBinSensorInstalled)).setText("Bin sensor is installed");
                        } else {
                            ((TextView) getView().findViewById(R.id.textViewSetupMachineBinSensorInstalled)).setText("Bin sensor is not installed");
                        }
                    }

                    if (ecuData.has("fanSensorInstalled")) {
                        // Unlike the bin sensor flag, the fan flag also shows or hides the whole
                        // fan settings row.
                        if (ecuData.getBoolean("fanSensorInstalled")) {
                            ((TextView) getView().findViewById(R.id.textViewSetupMachineFanInstalled)).setText("Fan is installed");
                            getView().findViewById(R.id.linearLayoutSetupMachineFan).setVisibility(View.VISIBLE);
                        } else {
                            ((TextView) getView().findViewById(R.id.textViewSetupMachineFanInstalled)).setText("Fan is not installed");
                            getView().findViewById(R.id.linearLayoutSetupMachineFan).setVisibility(View.GONE);
                        }
                    }

                    // Fan values are whole numbers, shown with %d and parsed back with
                    // Integer.parseInt by their inputs.
                    if (ecuData.has("fanPulsesPerRev")) {
                        int fanPulsesPerRev = ecuData.getInt("fanPulsesPerRev");
                        MyEditTextAutoClear etFanPulses = getView().findViewById(R.id.editTextSetupMachineFanPulses);
                        if(!etFanPulses.hasFocus()) etFanPulses.setText(String.format(Locale.US, "%d", fanPulsesPerRev));
                    }

                    if (ecuData.has("fanLowRpm")) {
                        int fanLowRpm = ecuData.getInt("fanLowRpm");
                        MyEditTextAutoClear etFanLow = getView().findViewById(R.id.editTextSetupMachineFanLow);
                        if(!etFanLow.hasFocus()) etFanLow.setText(String.format(Locale.US, "%d", fanLowRpm));
                    }

                    if (ecuData.has("fanHighRpm")) {
                        int fanHighRpm = ecuData.getInt("fanHighRpm");
                        MyEditTextAutoClear etFanHigh = getView().findViewById(R.id.editTextSetupMachineFanHigh);
                        if(!etFanHigh.hasFocus()) etFanHigh.setText(String.format(Locale.US, "%d", fanHighRpm));
                    }

                    if (ecuData.has("valve1JumpStart")) {
                        // Valve values are read as doubles but shown rounded with %.0f (37.6 shows
                        // as 38), because their inputs parse only integers.
                        double valve1JumpStart = ecuData.getDouble("valve1JumpStart");
                        MyEditTextAutoClear etValve1JumpStart = getView().findViewById(R.id.editTextSetupMachineMeterJumpStart);
                        if(!etValve1JumpStart.hasFocus()) etValve1JumpStart.setText(String.format(Locale.US, "%.0f", valve1JumpStart));
                    }

                    if (ecuData.has("valve1Speed")) {
                        double valve1Speed = ecuData.getDouble("valve1Speed");
                        MyEditTextAutoClear etValve1Speed = getView().findViewById(R.id.editTextSetupMachineMeterSpeed);
                        if(!etValve1Speed.hasFocus()) etValve1Speed.setText(String.format(Locale.US, "%.0f", valve1Speed));
                    }

                    if (ecuData.has("valve1Brake")) {
                        double valve1Brake = ecuData.getDouble("valve1Brake");
                        MyEditTextAutoClear etValve1Brake = getView().findViewById(R.id.editTextSetupMachineMeterDamping);
                        if(!etValve1Brake.hasFocus()) etValve1Brake.setText(String.format(Locale.US, "%.0f", valve1Brake));
                    }

                    if (ecuData.has("valve1TargetSize")) {
                        double valve1TargetSize = ecuData.getDouble("valve1TargetSize");
                        MyEditTextAutoClear etValve1TargetSize = getView().findViewById(R.id.editTextSetupMachineMeterZone);
                        if(!etValve1TargetSize.hasFocus()) etValve1TargetSize.setText(String.format(Locale.US, "%.0f", valve1TargetSize));
                    }
                } catch (Exception e) {
                    // Logs the exception and drops the remaining keys of this reading; widgets
                    // updated earlier in the same reading keep their new values.
                    Log.d("console", "error at showReadings\n" + e);
                }
            }
        });
    }

    /**
     * Wires both toggle buttons, all editable fields and the four help labels. Each field acts
     * only on the keyboard Done action, and every send goes through dataPasser.communicate with a
     * message built by MyJsonHandler from an integer resource ID.
     */
    private void initInputs() {

        // Bin sensor installed toggle
        Button btnBinSensorInstalledToggle = getView().findViewById(R.id.buttonSetupMachineBinSensorInstalledToggle);
        btnBinSensorInstalledToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the resource ID is sent, with no value, so the message carries no explicit
                // state; the label changes only when a later reading reports binSensorInstalled.
                int postID = getContext().getResources().getInteger(R.integer.binSensorInstalledToggle);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        // Fan sensor installed toggle
        Button btnFanSensorInstalledToggle = getView().findViewById(R.id.buttonSetupMachineFanInstalledToggle);
        btnFanSensorInstalledToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as the bin sensor toggle; a later fanSensorInstalled reading
                // updates the label and also the fan row's visibility.
                int postID = getContext().getResources().getInteger(R.integer.fanSensorInstalledToggle);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        // Input for swath width
        final MyEditTextAutoClear inputSwathWidth = getView().findViewById(R.id.editTextSetupMachineSwathWidth);
        inputSwathWidth.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only Done sends; any other action or key event falls through to return false.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Get swath width entered
                    String text = inputSwathWidth.getText().toString();
                    double newSwathWidth = 0;
                    // Text that is no number, such as a lone '.', sends nothing.
                    try {
                        if (!TextUtils.isEmpty(text)) newSwathWidth = Double.parseDouble(text);
                    } catch (NumberFormatException e) {inputSwathWidth.clearFocus(); return false;}
                    // Rounded to the nearest centimetre, so 8.2 m is sent as 820. An empty field
                    // sends 0.
                    int newSwathWidthX100 = (int) Math.round(newSwathWidth * 100.0);

                    // Pass to activity
                    int postID = getContext().getResources().getInteger(R.integer.swathWidth);
                    // The message carries the width in hundredths of a metre, the same unit
                    // showReadings divides by 100.
                    String jsonString = MyJsonHandler.getJsonString(postID, newSwathWidthX100);
                    dataPasser.communicate(jsonString);

                    // Dropping focus lets the next reading that holds swathWidthX100 rewrite this
                    // field, since showReadings skips focused fields. On a parse failure, focus is
                    // cleared but nothing is sent.
                    inputSwathWidth.clearFocus();
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // for it still runs.
                return false;
            }
        });

        // Input for wheel calibration
        final MyEditTextAutoClear inputWheelCal = getView().findViewById(R.id.editTextSetupMachineMetresPerPulse);
        inputWheelCal.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Get wheel calibration metres entered
                    String text = inputWheelCal.getText().toString();
                    double newWheelCalMetre = 0;
                    try {
                        if (!TextUtils.isEmpty(text)) newWheelCalMetre = Double.parseDouble(text);
                    } catch (NumberFormatException e) {inputWheelCal.clearFocus(); return false;}
                    // Metres are rounded to the nearest millimetre, so 0.4257 becomes 426. An
                    // empty field sends 0.
                    int newWheelCalMm = (int) Math.round(newWheelCalMetre * 1000.0);

                    // Pass to activity
                    int postID = getContext().getResources().getInteger(R.integer.wheelCal);
                    // Sent in millimetres, the unit that comes back in readings as
                    // distancePerPulseMm.
                    String jsonString = MyJsonHandler.getJsonString(postID, newWheelCalMm);
                    dataPasser.communicate(jsonString);

                    // Cleared for the same reason as the swath width: a focused field would ignore
                    // incoming distancePerPulseMm readings.
                    inputWheelCal.clearFocus();
                }
                return false;
            }
        });

        // Input for fan pulses per rev
        final MyEditTextAutoClear inputFanPulses = getView().findViewById(R.id.editTextSetupMachineFanPulses);
        inputFanPulses.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Get fan pulses entered
                    String text = inputFanPulses.getText().toString();
                    int newFanPulsesPerRev = 0;
                    // An empty field sends 0. Integer inputs are sent exactly as entered, with no
                    // cap.
                    // Digits too many for an int send nothing.
                    try {
                        if (!TextUtils.isEmpty(text)) newFanPulsesPerRev = Integer.parseInt(text);
                    } catch (NumberFormatException e) {inputFanPulses.clearFocus(); return false;}

                    // Pass to activity
                    int postID = getContext().getResources().getInteger(R.integer.fanPulses);
                    // With no cap, any int the user types is sent, including 0 and negative
                    // values.
                    String jsonString = MyJsonHandler.getJsonString(postID, newFanPulsesPerRev);
                    dataPasser.communicate(jsonString);

                    inputFanPulses.clearFocus();
                }
                return false;
            }
        });

        // Input for fan low rpm
        final MyEditTextAutoClear inputFanRpmLow = getView().findViewById(R.id.editTextSetupMachineFanLow);
        inputFanRpmLow.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Get fan low rpm entered
                    String text = inputFanRpmLow.getText().toString();
                    // Same rules as fan pulses: empty sends 0, and unparsable text sends nothing
                    // and only clears focus.
                    int newFanRpmLow = 0;
                    try {
                        if (!TextUtils.isEmpty(text)) newFanRpmLow = Integer.parseInt(text);
                    } catch (NumberFormatException e) {inputFanRpmLow.clearFocus(); return false;}

                    // Pass to activity
                    int postID = getContext().getResources().getInteger(R.integer.fanRpmLow);
                    String jsonString = MyJsonHandler.getJsonString(postID, newFanRpmLow);
                    dataPasser.communicate(jsonString);

                    inputFanRpmLow.clearFocus();
                }
                return false;
            }
        });

        // Input for fan high rpm
        final MyEditTextAutoClear inputFanRpmHigh = getView().findViewById(R.id.editTextSetupMachineFanHigh);
        inputFanRpmHigh.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Get fan high rpm entered
                    String text = inputFanRpmHigh.getText().toString();
                    int newFanRpmHigh = 0;
                    try {
                        if (!TextUtils.isEmpty(text)) newFanRpmHigh = Integer.parseInt(text);
                    } catch (NumberFormatException e) {inputFanRpmHigh.clearFocus(); return false;}

                    // Pass to activity
                    int postID = getContext().getResources().getInteger(R.integer.fanRpmHigh);
                    // Low and high RPM are sent independently of each other; no ordering between
                    // them is checked here.
                    String jsonString = MyJsonHandler.getJsonString(postID, newFanRpmHigh);
                    dataPasser.communicate(jsonString);

                    inputFanRpmHigh.clearFocus();
                }
                return false;
            }
        });

        // Input for valve jump start
        final MyEditTextAutoClear inputValveJumpStart = getView().findViewById(R.id.editTextSetupMachineMeterJumpStart);
        inputValveJumpStart.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Get valve jump start entered
                    String text = inputValveJumpStart.getText().toString();
                    int newValveJumpStart = 0;
                    // Digits too many for an int are above the cap.
                    try {
                        // Only an upper bound is applied: 250 is sent as 100, an empty field sends
                        // 0, and other ints pass unchanged. Any other unparsable text, such as
                        // "1.5", also becomes 100 through the catch.
                        if (!TextUtils.isEmpty(text)) newValveJumpStart = Integer.parseInt(text);
                    } catch (NumberFormatException e) {newValveJumpStart = 100;}
                    if (newValveJumpStart > 100) newValveJumpStart = 100;

                    // Pass to activity
                    int postID = getContext().getResources().getInteger(R.integer.valveJumpStart);
                    // Sent under the valveJumpStart ID; the value comes back in readings as
                    // valve1JumpStart.
                    String jsonString = MyJsonHandler.getJsonString(postID, newValveJumpStart);
                    dataPasser.communicate(jsonString);

                    inputValveJumpStart.clearFocus();
                }
                return false;
            }
        });

        // Input for valve speed
        final MyEditTextAutoClear inputValveSpeed = getView().findViewById(R.id.editTextSetupMachineMeterSpeed);
        inputValveSpeed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Get valve speed entered
                    String text = inputValveSpeed.getText().toString();
                    int newValveSpeed = 0;
                    try {
                        // Same clamp as jump start: parse failures and values over 100 both send
                        // 100.
                        if (!TextUtils.isEmpty(text)) newValveSpeed = Integer.parseInt(text);
                    } catch (NumberFormatException e) {newValveSpeed = 100;}
                    if (newValveSpeed > 100) newValveSpeed = 100;

                    // Pass to activity
                    int postID = getContext().getResources().getInteger(R.integer.valveSpeed);
                    // Sent under the valveSpeed ID; the value comes back in readings as
                    // valve1Speed.
                    String jsonString = MyJsonHandler.getJsonString(postID, newValveSpeed);
                    dataPasser.communicate(jsonString);

                    inputValveSpeed.clearFocus();
                }
                return false;
            }
        });

        // Input for valve damping
        final MyEditTextAutoClear inputValveDamping = getView().findViewById(R.id.editTextSetupMachineMeterDamping);
        inputValveDamping.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Get valve brake entered
                    String text = inputValveDamping.getText().toString();
                    int newValveDamping = 0;
                    try {
                        // Same clamp as the other valve inputs; values over 100 or unparsable text
                        // send 100.
                        if (!TextUtils.isEmpty(text)) newValveDamping = Integer.parseInt(text);
                    } catch (NumberFormatException e) {newValveDamping = 100;}
                    if (newValveDamping > 100) newValveDamping = 100;

                    // Pass to activity
                    int postID = getContext().getResources().getInteger(R.integer.valveDamping);
                    // Sent under the valveDamping ID, while the value shown back in this field
                    // comes from valve1Brake.
                    String jsonString = MyJsonHandler.getJsonString(postID, newValveDamping);
                    dataPasser.communicate(jsonString);

                    inputValveDamping.clearFocus();
                }
                return false;
            }
        });

        // Input for target zone
        final MyEditTextAutoClear inputValveZone = getView().findViewById(R.id.editTextSetupMachineMeterZone);
        inputValveZone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Get valve target size entered
                    String text = inputValveZone.getText().toString();
                    int newValveZone = 0;
                    try {
                        // Same clamp to 100 as the other valve inputs.
                        if (!TextUtils.isEmpty(text)) newValveZone = Integer.parseInt(text);
                    } catch (NumberFormatException e) {newValveZone = 100;}
                    if (newValveZone > 100) newValveZone = 100;

                    // Pass to activity
                    int postID = getContext().getResources().getInteger(R.integer.valveZone);
                    // Sent under the valveZone ID; readings return it as valve1TargetSize.
                    String jsonString = MyJsonHandler.getJsonString(postID, newValveZone);
                    dataPasser.communicate(jsonString);

                    inputValveZone.clearFocus();
                }
                return false;
            }
        });

        // Tapping the label, not the field, opens its help text. Each of the four labels builds a
        // fresh dialog on every tap and hands it to MyDialogHandler.showDialog.
        getView().findViewById(R.id.textViewSetupMachineMeterJumpStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Increase this to make the meter start up quicker.\n\nAccepted range 1 - 100.");
                MyDialogHandler.showDialog(builder,
                        null,
                        1000,
                        4000,
                        true
                );
            }
        });

        getView().findViewById(R.id.textViewSetupMachineMeterSpeed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("How fast the meter reacts to rate/speed changes.\n\nAccepted range 1 - 100.");
                MyDialogHandler.showDialog(builder,
                        null,
                        1000,
                        4000,
                        true
                );
            }
        });

        getView().findViewById(R.id.textViewSetupMachineMeterDamping).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Increase this to dampen adjustments when it is close to the target rate.\n\nAccepted range 1 - 100.");
                // The damping help passes 5000 in this position, where the other three help labels
                // pass 4000; the remaining arguments match theirs.
                MyDialogHandler.showDialog(builder,
                        null,
                        1000,
                        5000,
                        true
                );

            }
        });

        // Last help label; it needs no state from the inputs above, so wiring order within
        // initInputs does not matter.
        getView().findViewById(R.id.textViewSetupMachineMeterZone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("The area close to the target where adjustment stops.\n\nAccepted range 1 - 100.");
                MyDialogHandler.showDialog(builder,
                        null,
                        1000,
                        4000,
                        true
                );
            }
        });

    }
}
