/*
 * Displays GPS diagnostics from JSON readings: latitude, longitude, ground speed, and hardware and
 * software versions. The first reading comes from the "data" argument when the view is created.
 * Later readings arrive as broadcasts with action "diagGpsScreen", which are received only between
 * onStart and onStop. Both paths go through showReadings, which parses the text on the UI thread
 * and updates only the labels whose keys are present. Keys absent from a reading therefore leave
 * earlier values on screen.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public class DiagGpsScreen extends Fragment {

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
    // Only receive broadcasts through the "diagGpsScreen" intent filter
    private IntentFilter filter = new IntentFilter("diagGpsScreen");

    // Standard constructor
    public DiagGpsScreen() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_diag_gps_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This gets called as soon as the fragment view is created.
        super.onViewCreated(view, savedInstanceState);

        // Show the ECU data immediately, from the fragment's arguments
        String jsonString = getArguments().getString("data");
        // An empty or missing argument skips the first draw, and the labels keep their layout
        // defaults until a broadcast arrives.
        if (!TextUtils.isEmpty(jsonString)) {
            showReadings(jsonString);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start the broadcast receiver to listen to the UART stream
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (broadcastReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // and this catch keeps onStop from failing in that case.
                getActivity().unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                Log.d("console", "Error unregistering broadcast receiver");
                e.printStackTrace();
            }
        }
    }

    // Shows the ECU readings from the json string, on the UI thread
    private void showReadings(final String jsonString) {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so the view lookups and updates always happen on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject ecuData = new JSONObject(jsonString);

                    // Latitude
                    if (ecuData.has("gpsLat")) {
                        // getString also coerces numbers to their text, so coordinates sent as
                        // numbers or as strings both display as received.
                        String gpsLat = ecuData.getString("gpsLat");
                        TextView gpsLatView = getView().findViewById(R.id.textViewDiagGpsLat);
                        gpsLatView.setText(gpsLat);
                    }

                    // Longitude
                    if (ecuData.has("gpsLon")) {
                        String gpsLon = ecuData.getString("gpsLon");
                        TextView gpsLonView = getView().findViewById(R.id.textViewDiagGpsLon);
                        gpsLonView.setText(gpsLon);
                    }

                    // Ground Speed
                    if (ecuData.has("gpsSpeedMmPerSec")) {
                        String gpsSpeedMmPerSec = ecuData.getString("gpsSpeedMmPerSec");

                        // An empty speed string skips the update instead of failing in
                        // parseDouble.
                        if (!TextUtils.isEmpty(gpsSpeedMmPerSec)) {
                            double mmpsToKmph = 0.0036;
                            // One mm/s is 0.0036 km/h, so 2500 mm/s becomes 9.0 km/h after "%.1f"
                            // formatting.
                            double gpsSpeedKph = Double.parseDouble(gpsSpeedMmPerSec) * mmpsToKmph;
                            TextView gpsSpeedView = getView().findViewById(R.id.textViewDiagGpsSpeed);
                            gpsSpeedView.setText(String.format(Locale.US, "%.1f", gpsSpeedKph));
                        }
                    }

                    // Hardware version
                    if (ecuData.has("gpsHwVersion")) {
                        String gpsHwVersion = ecuData.getString("gpsHwVersion");
                        TextView gpsHwVersionView = getView().findViewById(R.id.textViewDiagGpsHardware);
                        gpsHwVersionView.setText(gpsHwVersion);
                    }

                    // GPS software version
                    if (ecuData.has("gpsSwVersion")) {
                        String gpsSwVersion = ecuData.getString("gpsSwVersion");
                        TextView gpsSwVersionView = getView().findViewById(R.id.textViewDiagGpsSoftware);
                        gpsSwVersionView.setText(gpsSwVersion);
                    }

                } catch (Exception e) {
                    // Any failure, such as text that is not JSON or a speed that is not a number,
                    // ends this update at that field. Fields already set earlier in the same
                    // reading keep their new values.
                    Log.d("console", "error at showReadings\n" + e);
                }
            }
        });
    }
}
