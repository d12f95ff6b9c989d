/*
 * A settings screen for the controller's hectare counter and for a total distance stored on the
 * tablet. Controller readings arrive as JSON from the "data" argument and from broadcasts with
 * action "setupHectaresScreen". They are scaled down into hectareCounter and hectareFactor, and
 * entering a new hectare value sends a new counter and a factor rescaled from those two fields.
 * The total distance and its calibration factor live in PrefsManager: they are read in
 * onViewCreated, and the zero button and the distance field write them back. Commands reach the
 * host activity through dataPasser, and the receiver is registered and the inputs wired in
 * onStart, then unregistered in onStop.
 */
package tech.i4m.seederV2_sandalwood;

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
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public class SetupHectaresScreen extends Fragment
{
    private MyFragmentToActivityHandler dataPasser;
    /**
     * Passes the "data" extra of each "setupHectaresScreen" broadcast to showReadings.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String jsonString = intent.getExtras().getString("data");
            showReadings(jsonString);
        }
    };
    private IntentFilter filter = new IntentFilter("setupHectaresScreen");

    /**
     * Hectares from the last reading; it stays 0 until one arrives, which blocks the factor
     * rescaling in initInputs.
     */
    private double hectareCounter = 0;
    /**
     * Controller factor from the last reading, scaled down by 1000; 0 until a reading carries it,
     * which also blocks rescaling.
     */
    private double hectareFactor = 0;

    /**
     * Stored total distance in kilometres, loaded from PrefsManager in onViewCreated and rewritten
     * by the zero button and the distance field.
     */
    private double totalDistanceTravelledInKilometres = 0;
    /**
     * Starts at 1 and is replaced by the stored value in onViewCreated.
     */
    private double totalDistanceTravelledCalibrationFactor = 1;

    public SetupHectaresScreen()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_setup_hectares_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        String jsonString = getArguments().getString("data");
        if (!TextUtils.isEmpty(jsonString))
        {
            showReadings(jsonString);
        }
        // These are read here rather than in showReadings because they come from local
        // preferences, not from controller readings.
        totalDistanceTravelledInKilometres = PrefsManager.getTotalDistanceTravelled(getContext());
        totalDistanceTravelledCalibrationFactor = PrefsManager.getTotalDistanceCalibrationFactor(getContext());
        // onViewCreated runs on the UI thread, so the posted block runs at once and fills the
        // field with the loaded distance.
        getActivity().runOnUiThread(() ->
        {
            try
            {
                EditText etTotalDistance = getView().findViewById(R.id.editTextSetupHectaresTotalDistance);
                etTotalDistance.setText(String.format(Locale.US, "%.1f", totalDistanceTravelledInKilometres));
            }
            catch (Exception e)
            {
                Log.d("console", "error at onViewCreated\n" + e);
            }
        });
    }

    /**
     * Register a BroadCast receiver to listen at runtime to receive live data
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // initInputs can use getView() here because onStart follows onViewCreated.
        getActivity().registerReceiver(broadcastReceiver, filter);
        initInputs();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (broadcastReceiver != null)
        {
            try
            {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is logged here.
                getActivity().unregisterReceiver(broadcastReceiver);
            } catch (Exception e)
            {
                Log.d("console", "Error unregistering broadcast receiver");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // A host without MyFragmentToActivityHandler causes a ClassCastException, logged here,
            // and dataPasser stays null.
            dataPasser = (MyFragmentToActivityHandler) context;
        } catch (Exception e)
        {
            Log.d("console", "Error attaching MyFragmentToActivityHandler");
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach()
    {
        dataPasser = null;
        super.onDetach();
    }

    private void showReadings(String jsonString)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    JSONObject ecuData = new JSONObject(jsonString);
                    if (ecuData.has("haCounterOneX1000000"))
                    {
                        double haCounterOneX1000000 = ecuData.getDouble("haCounterOneX1000000");
                        // The controller sends millionths of a hectare, e.g. 12345678 becomes
                        // 12.345678 ha and is shown as "12.3".
                        hectareCounter = haCounterOneX1000000 / 1000000;
                        EditText etHectares = getView().findViewById(R.id.editTextSetupHectares);
                        // A focused field is not overwritten, so typing is not replaced by a live
                        // reading.
                        if (!etHectares.hasFocus())
                            etHectares.setText(String.format(Locale.US, "%.1f", hectareCounter));
                    }
                    if (ecuData.has("hectareFactorX1000"))
                    {
                        double hectareFactorX1000 = ecuData.getDouble("hectareFactorX1000");
                        // Sent in thousandths, e.g. 1050 becomes a factor of 1.05; it is stored
                        // without being shown.
                        hectareFactor = hectareFactorX1000 / 1000;
                    }
                }
                catch (Exception e)
                {
                    Log.d("console", "error at showReadings\n" + e);
                }
            }
        });
    }

    private void initInputs()
    {
        Button btnZero = getView().findViewById(R.id.buttonSetupHectaresZero);
        btnZero.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Zeroing sends a command with no value; the field changes only when the next
                // reading reports the new counter.
                int postID = getContext().getResources().getInteger(R.integer.zeroHectares);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }

        });
        MyEditTextAutoClear inputCal = getView().findViewById(R.id.editTextSetupHectares);
        inputCal.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    String text = inputCal.getText().toString();
                    if (!TextUtils.isEmpty(text))
                    {
                        double newHectares;
                        // Text that is no number, such as a lone '.', sends nothing.
                        try {newHectares = Double.parseDouble(text);}
                        catch (NumberFormatException e) {inputCal.clearFocus(); return false;}
                        // Millionths again, e.g. 12.5 ha becomes 12500000; the cast drops any
                        // further fraction.
                        int newHectareCounterX1000000 = (int) (1000000 * newHectares);
                        int newHectareFactorX1000 = 1000;
                        // The factor is scaled by the ratio of entered to counted hectares. For
                        // example, counter 10 ha, factor 1.0 and entry 12 give 12 / 10 * 1.0 *
                        // 1000 = 1200. When any of the three is 0, the factor sent is 1000, that
                        // is 1.0.
                        if (newHectares != 0 && hectareCounter != 0 && hectareFactor != 0)
                            newHectareFactorX1000 = (int) (newHectares / hectareCounter * hectareFactor * 1000);

                        int postID = getContext().getResources().getInteger(R.integer.calHectaresOne);
                        // The factor is passed before the counter, both in their scaled integer
                        // form.
                        String jsonString = MyJsonHandler.getJsonStringCalHectares(postID,
                                newHectareFactorX1000,
                                newHectareCounterX1000000);
                        dataPasser.communicate(jsonString);
                    }
                    // Focus is cleared even for empty text, so live readings can refill the field.
                    inputCal.clearFocus();
                }
                return false;
            }
        });
        Button btnZeroTotalDistance = getView().findViewById(R.id.buttonSetupHectaresZeroTotalDistance);
        btnZeroTotalDistance.setOnClickListener((View v) -> {
            // The zero is written first and then read back, so the field shows exactly what
            // PrefsManager holds.
            PrefsManager.putTotalDistanceTravelled(getContext(), 0.0);
            totalDistanceTravelledInKilometres = PrefsManager.getTotalDistanceTravelled(getContext());
            EditText totalDistanceEditText = getView().findViewById(R.id.editTextSetupHectaresTotalDistance);
            getActivity().runOnUiThread(() -> totalDistanceEditText.setText(String.format(Locale.US, "%.1f", totalDistanceTravelledInKilometres)));
        });
        MyEditTextAutoClear inputCalTotalDistance = getView().findViewById(R.id.editTextSetupHectaresTotalDistance);
        inputCalTotalDistance.setOnEditorActionListener((TextView textView, int actionId, KeyEvent keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                String text = inputCalTotalDistance.getText().toString();
                if (!TextUtils.isEmpty(text))
                {
                    double newTotalDistance;
                    // Text that is no number, such as a lone '.', is refused like 0 below.
                    try {newTotalDistance = Double.parseDouble(text);}
                    catch (NumberFormatException e) {newTotalDistance = 0;}
                    // The stored factor is scaled by the ratio of entered to stored distance. For
                    // example, 200 km stored, factor 1.0 and entry 210 give a factor of 1.05 and a
                    // stored distance of 210 km. A zero entry, a zero stored distance or a zero
                    // factor changes nothing.
                    if (newTotalDistance != 0 && totalDistanceTravelledInKilometres != 0 && totalDistanceTravelledCalibrationFactor != 0)
                    {
                        double newCalibrationFactor = newTotalDistance / totalDistanceTravelledInKilometres * totalDistanceTravelledCalibrationFactor;
                        totalDistanceTravelledCalibrationFactor = newCalibrationFactor;
                        PrefsManager.putTotalDistanceCalibrationFactor(getContext(), totalDistanceTravelledCalibrationFactor);
                        totalDistanceTravelledInKilometres = newTotalDistance;
                        PrefsManager.putTotalDistanceTravelled(getContext(), totalDistanceTravelledInKilometres);
                    }
                }
                inputCalTotalDistance.clearFocus();
                // The field is always reset to the stored distance, so a refused entry is replaced
                // by the value that was kept.
                getActivity().runOnUiThread(() -> inputCalTotalDistance.setText(String.format(Locale.US, "%.1f", totalDistanceTravelledInKilometres)));
            }
            return false;
        });
    }
}
