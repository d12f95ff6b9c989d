/*
 * A settings screen that shows which network name the machine controller uses, lets the user pick
 * a new one, and can send a reset command. Readings arrive as a JSON string, first from the
 * fragment's "data" argument and then from broadcasts with the action "setupDeviceScreen". Each
 * reading goes through showReadings on the UI thread. Button presses get a command number from
 * integer resources and build JSON through MyJsonHandler. That JSON goes to the host activity
 * through dataPasser, so the host must implement MyFragmentToActivityHandler. The receiver is
 * registered and the inputs are wired in onStart, after the view exists, and the receiver is
 * unregistered in onStop.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SetupDeviceScreen extends Fragment
{
    /**
     * Gates only the debug log in the catch of showDialogAutoClose; every other log call in this
     * class runs regardless.
     */
    private static boolean logging = false;
    /**
     * Set in onAttach only when the host context implements the interface, and cleared in
     * onDetach; every click handler calls communicate on it.
     */
    private MyFragmentToActivityHandler dataPasser;
    /**
     * Reads the "data" string extra of each matching broadcast and hands it to showReadings, the
     * same path the initial argument takes.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String jsonString = intent.getExtras().getString("data");
            showReadings(jsonString);
        }
    };
    /**
     * Only intents whose action is exactly "setupDeviceScreen" reach the receiver, so senders must
     * use this action string.
     */
    private IntentFilter filter = new IntentFilter("setupDeviceScreen");
    /**
     * The spinner entries in display order; the text of the chosen entry is sent unchanged as the
     * new network name.
     */
    private String[] networkNames = new String[]{
            "MACHINE WIFI 1",
            "MACHINE WIFI 2",
            "MACHINE WIFI 3",
            "MACHINE WIFI 4",
            "MACHINE WIFI 5",
            "RECOVERY MODE"
    };

    Toast toast;
    int secretCounter = 0;



    public SetupDeviceScreen()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_setup_device_screen, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // TextUtils.isEmpty is true for both null and "", so a fragment created without readings
        // waits for the first broadcast.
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
        // Registering here and unregistering in onStop limits live updates to the time the screen
        // is started; initInputs can use getView() because onStart follows onViewCreated.
        getActivity().registerReceiver(broadcastReceiver, filter);
        initInputs();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (broadcastReceiver != null)
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch logs it so the stop still completes.
            try
            {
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
            // A host that does not implement the interface throws ClassCastException here, which
            // is logged and leaves dataPasser null.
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
        // Dropping the reference keeps the fragment from holding the detached activity.
        dataPasser = null;
        super.onDetach();
    }

    /**
     * Shows a top-aligned message dialog with 30 sp text and dismisses it after timeMs
     * milliseconds, e.g. 3500 keeps it up for 3.5 s; any exception is swallowed and logged only
     * when logging is true.
     */
    public void showDialogAutoClose(String text, int timeMs)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(text);
            AlertDialog dialog = builder.create();
            dialog.getWindow().setGravity(Gravity.TOP);
            dialog.show();

            // The message view exists only after show(), so this lookup must come after it.
            TextView textView = dialog.findViewById(android.R.id.message);
            textView.setTextSize(30);

            // Automatically close dialog
            final Timer tmr = new Timer();
            tmr.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    dialog.dismiss();
                    // The timer runs a single task, so cancelling it after the dismiss ends its
                    // background thread.
                    tmr.cancel();
                }
            }, timeMs);
        } catch (Exception e)
        {
            if (logging)
                Log.d("console", "error at showDialogAutoClose", e);
        }
    }

    private void showReadings(String jsonString)
    {
        // View changes are posted through runOnUiThread so callers on any thread can use this
        // method.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Only the "networkName" key is read and other keys are ignored; bad JSON or a
                    // missing view is logged and the reading dropped.
                    JSONObject ecuData = new JSONObject(jsonString);
                    if (ecuData.has("networkName"))
                    {
                        String networkName = ecuData.getString("networkName");
                        TextView ssid = getView().findViewById(R.id.textViewSetupDeviceSsid);
                        ssid.setText(networkName);
                    }
                } catch (Exception e)
                {
                    Log.d("console", "error at showReadings\n" + e);
                }
            }
        });
    }

    private void initInputs()
    {
        Button btnReset = getView().findViewById(R.id.buttonSetupDeviceReset);
        btnReset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The command number comes from an integer resource, and the reset command carries
                // no value.
                int postID = getContext().getResources().getInteger(R.integer.resetController);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);

                // The dialog appears as soon as the command is handed over; it does not wait for
                // any reply.
                showDialogAutoClose("Resetting\n\nController and Wifi will reboot", 3500);
            }

        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_style, networkNames);
        Spinner spinner = getActivity().findViewById(R.id.spinnerSetupDeviceSsid);
        spinner.setAdapter(adapter);

        Button btnSaveSsid = getView().findViewById(R.id.buttonSetupDeviceSaveSsid);
        btnSaveSsid.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The selected entry's text, e.g. "MACHINE WIFI 3", goes out as the value of the
                // network-name command.
                String text = spinner.getSelectedItem().toString();
                int postID = getContext().getResources().getInteger(R.integer.setNetworkName);
                String jsonString = MyJsonHandler.getJsonString(postID, text);
                dataPasser.communicate(jsonString);

                showDialogAutoClose("Saving\n\nConnect this tablet to the new network name", 3500);
            }
        });

        // Tapping the network-name label shows a help dialog through MyDialogHandler with the
        // arguments given here.
        getView().findViewById(R.id.textViewSetupDeviceNetworkName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Each machine must use a different network name.\n\nSelect a name from the dropdown list then tap SAVE, device will reboot.\n\nIf GPS installed, check it is connected before changing networks.");
                MyDialogHandler.showDialog(builder, null, 1000, 10000, true);
            }
        });

    }

}
