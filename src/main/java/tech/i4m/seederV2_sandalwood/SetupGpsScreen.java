/*
 * A settings screen for the GPS receiver: it shows whether one is installed and lets the user set
 * a distance in metres. Readings come as JSON from the "data" argument and from broadcasts with
 * action "setupGpsScreen", and showReadings applies them on the UI thread. The controller's
 * "gpsInstalled" flag shows or hides the distance row, and "gpsDistanceMm" fills the distance
 * field in metres. The toggle button and the distance field send commands built by MyJsonHandler
 * to the host activity through dataPasser. The receiver is registered and the inputs wired in
 * onStart, and the receiver is unregistered in onStop.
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
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public class SetupGpsScreen extends Fragment
{
    /**
     * Set in onAttach when the host implements MyFragmentToActivityHandler and cleared in
     * onDetach; both input handlers send through it.
     */
    private MyFragmentToActivityHandler dataPasser;
    /**
     * Passes the "data" extra of each "setupGpsScreen" broadcast to showReadings.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String jsonString = intent.getExtras().getString("data");
            showReadings(jsonString);
        }
    };
    private IntentFilter filter = new IntentFilter("setupGpsScreen");

    public SetupGpsScreen()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_setup_gps_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Null or empty initial data is skipped, leaving the view as inflated until a broadcast
        // arrives.
        String jsonString = getArguments().getString("data");
        if (!TextUtils.isEmpty(jsonString))
        {
            showReadings(jsonString);
        }
    }

    /**
     * Register a BroadCast receiver to listen at runtime to receive live data
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // Updates arrive only between onStart and onStop; initInputs relies on the view created
        // before onStart.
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
                // which is logged here instead of propagating.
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
            // A host without the interface causes a ClassCastException, logged here, and
            // dataPasser stays null.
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
        // View changes are posted through runOnUiThread so the method can be called from any
        // thread.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    JSONObject ecuData = new JSONObject(jsonString);
                    // true shows the distance row; false hides it with GONE, so the row also takes
                    // no layout space.
                    if (ecuData.has("gpsInstalled"))
                    {
                        boolean gpsInstalled = ecuData.getBoolean("gpsInstalled");
                        if (gpsInstalled)
                        {
                            getView().findViewById(R.id.linearLayoutSetupGpsDistance).setVisibility(View.VISIBLE);
                            TextView textViewGpsInstalled = getView().findViewById(R.id.textViewSetupGpsInstalled);
                            textViewGpsInstalled.setText("i4M GPS Receiver is installed");
                        }
                        else
                        {
                            getView().findViewById(R.id.linearLayoutSetupGpsDistance).setVisibility(View.GONE);
                            TextView textViewGpsInstalled = getView().findViewById(R.id.textViewSetupGpsInstalled);
                            textViewGpsInstalled.setText("i4M GPS Receiver is not installed");
                        }
                    }
                    if (ecuData.has("gpsDistanceMm"))
                    {
                        // Millimetres become metres, e.g. 2400 becomes 2.4 and is shown as "2.4";
                        // Locale.US keeps '.' as separator, matching Double.parseDouble when the
                        // value is sent back.
                        double gpsDistanceMetre = ecuData.getDouble("gpsDistanceMm") / 1000;
                        MyEditTextAutoClear etGpsDistance = getView().findViewById(R.id.editTextSetupGpsDistance);
                        // A focused field is left alone so a live reading cannot overwrite what
                        // the user is typing.
                        if (!etGpsDistance.hasFocus())
                            etGpsDistance.setText(String.format(Locale.US, "%.1f", gpsDistanceMetre));
                    }
                } catch (Exception e)
                {
                    // Bad JSON, a wrong value type or a missing view drops the whole reading after
                    // logging it.
                    Log.d("console", "error at showReadings\n" + e);
                }
            }
        });
    }

    private void initInputs()
    {
        Button btnInstalledToggle = getView().findViewById(R.id.buttonSetupGpsInstalledToggle);
        btnInstalledToggle.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The toggle sends a command with no value; the label and row change only when a
                // later reading reports the new "gpsInstalled" state.
                int postID = getContext().getResources().getInteger(R.integer.gpsInstalledToggle);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        MyEditTextAutoClear inputGpsDistance = getView().findViewById(R.id.editTextSetupGpsDistance);
        inputGpsDistance.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                // Only the Done action sends; returning false leaves the action unconsumed, so the
                // TextView's own handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    String text = inputGpsDistance.getText().toString();
                    // An empty field keeps this 0 and so sends 0 mm.
                    double newGpsDistanceMetre = 0;
                    // Text that is no number, such as a lone '.', sends nothing.
                    try {
                        if (!TextUtils.isEmpty(text))
                            newGpsDistanceMetre = Double.parseDouble(text);
                    } catch (NumberFormatException e) {inputGpsDistance.clearFocus(); return false;}

                    // Rounded to the nearest millimetre, e.g. 1.2344 m is sent as 1234 mm.
                    int newGpsDistanceMm = (int) Math.round(1000 * newGpsDistanceMetre);
                    int postID = getContext().getResources().getInteger(R.integer.setGpsDistance);
                    String jsonString = MyJsonHandler.getJsonString(postID, newGpsDistanceMm);
                    dataPasser.communicate(jsonString);

                    // Clearing focus lets showReadings update the field again on the next reading.
                    inputGpsDistance.clearFocus();
                }
                return false;
            }
        });
    }
}
