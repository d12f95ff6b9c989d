/*
 * Keeps one setup, product or diagnostics fragment in the container at a time, chosen by a string
 * id that comes from the launching intent or from a menu button's resource name. Polling starts in
 * onResume and stops in onPause, through the pageOpen flag and the removal of the handler's
 * pending posts. The fragments and the poll loop all send through communicate. Its replies come
 * back on the UI thread, where they update lastReply and are broadcast under the current
 * fragmentId. showFragment also hands lastReply to each new fragment as its "data" argument.
 */
package tech.i4m.seederV2_sandalwood;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Hosts the setup, product and diagnostics screens. It polls the ECU every 450 ms, posts the shown
 * screen's commands at once, and broadcasts every reply under the shown screen's action.
 */
public class MachineScreen extends AppCompatActivity implements MyFragmentToActivityHandler {

    /**
     * Only gates the debug log in communicate's catch, so with it false a request that can't be
     * built fails without a trace.
     */
    private static boolean logging = false;
    /**
     * Each entry's resource entry name must match a case label in showFragment. For example, the
     * button setupGpsScreen yields "setupGpsScreen" and so SetupGpsScreen. The setupBinScreen
     * button matches no case and reaches the default.
     */
    private static final int[] menuButtons = {R.id.setupBinScreen, R.id.setupHectaresScreen,
            R.id.setupMachineScreen, R.id.setupGpsScreen, R.id.setupDeviceScreen, R.id.productScreen,
            R.id.diagOutputScreen, R.id.diagGpsScreen};

    /**
     * Written only by onResume and onPause and read by processLoop, so a loop post that is already
     * queued stops itself once the screen is paused.
     */
    private boolean pageOpen = false;
    private OkHttpClient client = new OkHttpClient();
    Handler loopHandler = new Handler();
    String fragmentId;
    /**
     * Empty until the first reply arrives, so a fragment shown before then gets "" as its data. It
     * is only read and written on the UI thread.
     */
    String lastReply = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_screen);

        // each menu button's id names the screen it shows
        for (int id : menuButtons) {
            // The id comes from the clicked view, so one listener serves every menu button.
            findViewById(id).setOnClickListener(v -> showFragment(getResources().getResourceEntryName(v.getId())));
        }
        findViewById(R.id.machineBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default is true, so before any mode has been stored, Back opens
                // WorkScreenPreset.
                boolean usingPresets = getSharedPreferences("prefs", MODE_PRIVATE).getBoolean("usingPresets", true);
                startActivity(new Intent(getApplicationContext(), usingPresets ? WorkScreenPreset.class : MapsScreen.class));
                // Finishing keeps this screen out of the back stack once the work screen is open
                // again.
                finish();
            }
        });

        // The launching intent must carry a "fragmentId" extra, because a switch on a null String
        // throws NullPointerException.
        showFragment(getIntent().getStringExtra("fragmentId"));
    }

    @Override
    public void onResume() {
        super.onResume();
        pageOpen = true;
        // Each resume starts a new chain of polls, and onPause removes the pending one, so only
        // one chain runs at a time.
        processLoop();
    }

    @Override
    public void onPause() {
        super.onPause();
        pageOpen = false;
        // Drops the queued processLoop post; without this the loop would post once more and only
        // then stop at the pageOpen check.
        loopHandler.removeCallbacksAndMessages(null);
    }

    void showFragment(String id) {
        Fragment fragment;
        // Any id that matches no case, "setupBinScreen" included, shows SetupBinScreen.
        switch (id) {
            case "setupHectaresScreen": fragment = new SetupHectaresScreen(); break;
            case "setupMachineScreen": fragment = new SetupMachineScreen(); break;
            case "setupGpsScreen": fragment = new SetupGpsScreen(); break;
            case "setupDeviceScreen": fragment = new SetupDeviceScreen(); break;
            case "productScreen": fragment = new ProductScreen(); break;
            case "diagOutputScreen": fragment = new DiagOutputScreen(); break;
            case "diagGpsScreen": fragment = new DiagGpsScreen(); break;
            default: fragment = new SetupBinScreen();
        }
        // Set before the transaction, so the next reply is already broadcast under the new
        // screen's action.
        fragmentId = id;
        Bundle args = new Bundle();
        // Gives the new fragment the latest reading at once, instead of a blank screen until the
        // next poll returns.
        args.putString("data", lastReply);
        fragment.setArguments(args);
        // replace removes the previous fragment. commit is asynchronous, so the new fragment
        // appears on a later pass of the main loop.
        getSupportFragmentManager().beginTransaction().replace(R.id.machineFragmentContainer, fragment).commit();
    }

    void processLoop() {
        if (!pageOpen) return;
        // The poll command carries only its postID, for example {"postID":n} for the machine id n.
        communicate(MyJsonHandler.getJsonString(getResources().getInteger(R.integer.machine)));
        // Reschedules as soon as the request is enqueued rather than when the reply arrives, so
        // polls go out 450 ms apart and a slow reply can overlap the next poll.
        loopHandler.postDelayed(this::processLoop, 450);
    }

    @Override
    public void communicate(String jsonString) {
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);
            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url(PrefsManager.getEcuUrl(this))
                    .post(body)
                    .build();
            // enqueue runs the request on OkHttp's own threads, so both callbacks run off the UI
            // thread.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // There is no retry; a failed poll is simply replaced by the next tick, but a
                    // failed fragment command is not sent again.
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.body() != null) {
                        // The body is read in full here, on the network thread, before the hop to
                        // the UI thread.
                        String reply = response.body().string();
                        // fragmentId is read when the reply is delivered, not when the request was
                        // sent. A reply to a poll sent before a menu switch therefore goes to the
                        // new screen's action.
                        runOnUiThread(() -> {
                            lastReply = reply;
                            sendBroadcast(new Intent(fragmentId).putExtra("data", reply));
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures in building the request, such as an unusable "ecuUrl" setting. The
            // command is then dropped.
            if (logging) Log.d("console", "error at communicate", e);
        }
    }
}
