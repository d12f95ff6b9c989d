package tech.i4m.seederV2_sandalwood;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import java.util.Locale;

/**
 * Edits the hopper countdown and quick-fill amounts held in PrefsManager. Broadcasts with the
 * "setupBinScreen" action are received, but showReadings ignores them.
 */
public class SetupBinScreen extends Fragment {


    // data passer
    private MyFragmentToActivityHandler dataPasser;

    // broadcast
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // extract the data
            String jsonString = intent.getExtras().getString("data");

            // display the data
            showReadings(jsonString);

        }
    };
    private IntentFilter filter = new IntentFilter("setupBinScreen");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup_bin_screen, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // allow super class to onViewCreated
        super.onViewCreated(view, savedInstanceState);

        // update ui
        updateUi();

    }

    // register / unregister broadcast receiver and init inputs on fragment start / stop
    @Override
    public void onStart() {

        // allow super class to start
        super.onStart();

        // register the broadcast receiver
        getActivity().registerReceiver(broadcastReceiver, filter);

        // init inputs
        initInputs();

    }
    @Override
    public void onStop() {

        // allow super class to stop
        super.onStop();

        // unregister the broadcast receiver
        if (broadcastReceiver != null) {
            try {
                getActivity().unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                Log.d("console","Error unregistering broadcast receiver");
                e.printStackTrace();
            }
        }

    }

    // attach and detach data passer
    @Override
    public void onAttach(Context context) {

        // allow super class to attach
        super.onAttach(context);

        // attach data passer
        try {
            dataPasser = (MyFragmentToActivityHandler) context;
        } catch (Exception e) {
            Log.d("console","Error attaching MyFragmentToActivityHandler");
            e.printStackTrace();
        }

    }
    @Override
    public void onDetach() {

        // detach data passer
        dataPasser = null;

        // allow super class to detach
        super.onDetach();

    }

    // handle displaying readings
    private void showReadings(final String jsonString) {}

    // handle inputs
    private void initInputs() {

        // init button quick fill
        Button btnQuickFill = getView().findViewById(R.id.buttonSetupBinQuickFill);
        // Quick fill resets the hopper countdown to the saved quick-fill amount, then refreshes
        // the field.
        btnQuickFill.setOnClickListener(v -> {

            // copy quick fill to hopper
            double quickFillKg = PrefsManager.getQuickFillKg(getContext());
            PrefsManager.putCountdownKg(getContext(), quickFillKg);

            // update ui
            updateUi();

        });

        // init edit text set hopper
        MyEditTextAutoClear inputSetHopperKg = getView().findViewById(R.id.editTextSetupBinSetKg);
        inputSetHopperKg.setOnEditorActionListener((textView, actionId, keyEvent) -> {

            // check value entered
            if (actionId == EditorInfo.IME_ACTION_DONE) {

                // Non-numeric text throws, and the exception is ignored. In that case prefs and
                // the field stay as they were, and empty text changes nothing.
                try {

                    // get value from text box
                    String text = inputSetHopperKg.getText().toString();
                    if (!TextUtils.isEmpty(text)) {

                        // set full hopper and quick fill
                        double newCountdownKg = Double.parseDouble(text);
                        // A typed amount sets both values, so later Quick Fill taps restore this
                        // same amount.
                        PrefsManager.putCountdownKg(getContext(), newCountdownKg);
                        PrefsManager.putQuickFillKg(getContext(), newCountdownKg);

                        // update ui
                        updateUi();

                    }

                } catch (Exception e) {

                }

                // clear focus
                inputSetHopperKg.clearFocus();

            }

            // return false
            return false;
        });

    }

    // update Ui
    private void updateUi() {

        // The value is read from prefs before posting to the UI thread. The view is looked up
        // inside the runnable.
        double countdownKg = PrefsManager.getCountdownKg(getContext());
        getActivity().runOnUiThread(() -> {

            // edit text set kg
            MyEditTextAutoClear etHopperKg = getView().findViewById(R.id.editTextSetupBinSetKg);
            // Locale.US keeps a dot decimal separator, so the shown value parses back with
            // Double.parseDouble.
            etHopperKg.setText(String.format(Locale.US, "%.2f", (countdownKg)));

        });

    }

}
