/*
 * Loads the stored values into the screen's fields in onCreate and writes them all back in
 * savePrefs. savePrefs runs on every pause, including the one caused by Back's finish, and also
 * before coverage is deleted, so the file that is deleted matches the map number on screen.
 */
package tech.i4m.seederV2_sandalwood;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Edits the prefs that WorkScreenPreset reads: the three preset rates (empty = unused), auto
 * shutoff and the active coverage map. They are saved whenever this screen pauses.
 */
public class WorkScreenPresetSettings extends AppCompatActivity {

    /**
     * Position i pairs with the key "preset" + i, so the three fields map to preset0, preset1 and
     * preset2.
     */
    private static final int[] presetFields = {R.id.wspsPreset0, R.id.wspsPreset1, R.id.wspsPreset2};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_screen_preset_settings);

        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // A preset that was never stored shows as an empty field.
        for (int i = 0; i < presetFields.length; i++) {
            ((EditText) findViewById(presetFields[i])).setText(prefs.getString("preset" + i, ""));
        }
        ((CheckBox) findViewById(R.id.wspsAutoShutoff)).setChecked(prefs.getBoolean("autoShutoff", true));
        ((EditText) findViewById(R.id.wspsCoverMap)).setText(Integer.toString(prefs.getInt("presetsCoverMapPointer", 0)));

        findViewById(R.id.wspsDeleteCoverageBtn).setOnClickListener(v -> {
            // Saving first makes the getInt below return the map number now typed, because apply
            // has already updated the in-memory values.
            savePrefs();
            // For example, map number 2 deletes "presetsCoverMap2". The toast is shown whether or
            // not such a file existed.
            deleteFile("presetsCoverMap" + prefs.getInt("presetsCoverMapPointer", 0));
            Toast.makeText(getApplicationContext(), "Coverage deleted", Toast.LENGTH_LONG).show();
        });
        // The work screen finished itself when it opened this one.
        findViewById(R.id.wspsBackBtn).setOnClickListener(v -> {
            startActivity(new Intent(getApplicationContext(), WorkScreenPreset.class));
            finish();
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Back calls finish, which pauses this screen, so edits are saved on that path too.
        savePrefs();
    }

    void savePrefs() {
        // Every value goes through one editor, so they are applied together by the single apply at
        // the end.
        SharedPreferences.Editor editor = getSharedPreferences("prefs", MODE_PRIVATE).edit();
        for (int i = 0; i < presetFields.length; i++) {
            editor.putString("preset" + i, ((EditText) findViewById(presetFields[i])).getText().toString());
        }
        editor.putBoolean("autoShutoff", ((CheckBox) findViewById(R.id.wspsAutoShutoff)).isChecked());
        String coverMap = ((EditText) findViewById(R.id.wspsCoverMap)).getText().toString();
        // Digits too many for an int keep the saved map.
        try {
            // Empty text stores map 0; for example, "" stores 0 and "3" stores 3. If parseInt
            // throws, only this put is skipped and the other edits are still applied.
            editor.putInt("presetsCoverMapPointer", TextUtils.isEmpty(coverMap) ? 0 : Integer.parseInt(coverMap));
        } catch (NumberFormatException ignored) {}
        editor.apply();
    }
}
