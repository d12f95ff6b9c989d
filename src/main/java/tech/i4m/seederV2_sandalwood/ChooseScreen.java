/*
 * Offers two working modes, each on its own screen. Both choices first store the boolean
 * "usingPresets" in the private "prefs" store: false for maps and true for presets. They then
 * start MapsScreen or WorkScreenPreset and finish this activity, while the home button only
 * finishes. The navigation bar is hidden in onCreate and again 100 ms after each onResume.
 */
package tech.i4m.seederV2_sandalwood;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class ChooseScreen extends AppCompatActivity {

    /**
     * This is fixed at false, so the catch blocks below log nothing unless it is changed.
     */
    private static boolean logging = false;
    Handler handler = new Handler();  // Handler for scheduling hide navigation bar task

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_screen);
        hideNavBar();

        Button homeBtn = findViewById(R.id.csHomeBtn);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button mapsBtn = findViewById(R.id.csMapsBtn);
        mapsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setPresets(false);
                Intent startIntent = new Intent(getApplicationContext(), MapsScreen.class);
                startActivity(startIntent);
                // Finishing after startActivity drops this chooser from the back stack, so Back
                // from the next screen does not return here.
                finish();
            }
        });

        Button presetBtn = findViewById(R.id.csPresetBtn);
        presetBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setPresets(true);
                Intent startIntent = new Intent(getApplicationContext(), WorkScreenPreset.class);
                startActivity(startIntent);
                finish();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Hide the nav bar after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This reapplies the flags every time the activity returns to the foreground. The
                // Handler was created along with the activity, so this Runnable runs on the main
                // thread.
                hideNavBar();
            }
        }, 100);
    }

    void setPresets(boolean state) {
        try {
            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("usingPresets", state);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a later read in this process sees the new value.
            editor.apply();
        } catch (Exception e) {
            if (logging) Log.d("console", "error at setPresets", e);
        }
    }

    // Method to hide the navigation bar
    public void hideNavBar() {
        try {
            // IMMERSIVE_STICKY lets a swipe show the bars briefly, after which they hide again
            // without this method being called.
            getWindow().getDecorView().setSystemUiVisibility(  // Hide navigation bar when app is active
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at hideNavBar", e);
        }
    }
}
