/*
 * Runs a machine work screen that sends a preset target rate to an ECU over HTTP and paints the
 * ground it has covered on a map built from GPS fixes. After setup in onCreate, processLoop runs
 * as a repeating tick on the UI thread. Each tick picks machine or tablet GPS, converts the fix to
 * grid units, redraws the background, the machine marker and the coverage, and logs a new
 * rear-edge entry. It then tests for overlap, chooses the rate to send and posts it, and that post
 * schedules the next tick 450 ms later. ECU replies arrive on a network thread and update
 * readings, alerts and the implement state, with view changes passed through runOnUiThread.
 * Coverage lives in parallel arrays indexed by logCoverPtr; onCreate loads them from a per-map
 * JSON file and onPause saves them, and most fields are shared by these steps, so each step relies
 * on the ones before it in the tick.
 */
package tech.i4m.seederV2_sandalwood;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkScreenPreset extends AppCompatActivity {

    /**
     * Gates every debug log in the class; all of them are written under the "console" tag.
     */
    private static boolean logging                        = true;
    /**
     * These flags are static, so they outlive one screen and are shared by any instance in the
     * same process; onCreate resets each of them so a new screen starts clean.
     */
    private static boolean pageOpen                       = false;
    private static boolean comsOnline                     = false;
    /**
     * Set by the master button and carried in the next ECU request only; syncWithEcu clears it as
     * soon as that request is built.
     */
    private static boolean masterPressed                  = false;
    /**
     * Local view of whether the implement is working. The master button flips it, and any ECU
     * reply that reports a different state overwrites it. While it is true, the hopper and
     * hectares links and panning are blocked.
     */
    private static boolean implementOn                    = false;
    /**
     * When true, every tick recentres the view on the machine. A pan or the zoom reset turns it
     * off; the focus button or starting the implement turns it on.
     */
    private static boolean focusOnMachine                 = false;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int gpsPermissionFlag            = 101;

    private LocationManager locationManager;
    private LocationListener locationListener;
    private GestureDetector mGestureDetector;
    /**
     * Holds only the pending processLoop tick, so removeCallbacksAndMessages(null) on it cancels
     * the loop without touching the delayed toasts queued on delayHandler.
     */
    Handler loopHandler                                   = new Handler();
    Handler delayHandler                                  = new Handler();
    Point point                                           = new Point();
    /**
     * Last tap position, halved to bitmap pixels by gestureHandler.
     */
    int tapX                                              = 0;
    int tapY                                              = 0;
    Toast toast;

    /* ----- Rate Setup ----- */
    Double txCtrlVal                                      = 0.0;
    /**
     * ctrlVal is the chosen preset; txCtrlVal, above, is the value actually sent, which
     * refreshCtrlVal sets to 0.0 while overlapping.
     */
    Double ctrlVal                                        = 0.0;
    /**
     * Parsed preset rates in stored order, holding 1 to 3 entries after initPreset; presetPointer
     * indexes the active one and is saved under "presetPointer".
     */
    ArrayList<Double> presets                             = new ArrayList<>();
    int presetPointer                                     = 0;

    /* ----- Drawing Setup ----- */
    ImageView mMapView, mCoverageView, mMachineView;
    /**
     * onCreate sets the bitmap size to half the real screen size on each axis; the half values are
     * the bitmap centre used by zoom and focus.
     */
    int bitmapWidth, bitmapHeight, halfBitmapWidth, halfBitmapHeight;
    /**
     * One Canvas and one Paint are shared by the drawing methods. Each method points the canvas at
     * its own bitmap and sets paint style and colour before drawing, because whatever the last
     * user left carries over.
     */
    Canvas canvas                                         = new Canvas();
    Paint mPaint                                          = new Paint();
    Path path                                             = new Path();

    /* ----- Grid Setup ----- */
    double metresToGrid                                   = 0.2;
    /**
     * One degree of latitude or longitude becomes 0.2 × 111320 = 22264 grid units before the
     * longitude factor; metresToGrid also turns ECU lengths in metres into grid units.
     */
    double scaleToGrid                                    = metresToGrid * 111320.0;
    /**
     * Cosine of the origin latitude, applied to longitude only; it stays 1.0 until logCoverage or
     * a loaded file sets it. At latitude 60 it is 0.5, halving east-west distances.
     */
    double sphereToFlat                                   = 1.0;

    /* ----- Coverage Setup ----- */
    double[] cover1y                                      = new double[360000];
    /**
     * Parallel coverage log. Entry i holds the two ends of the rear edge in grid units (1 is the
     * left end, 2 the right) and the ECU rate there. A nonzero rate closes a painted strip from
     * entry i-1, and 0.0 marks a gap. The five arrays take 5 × 360000 × 8 = 14.4 million bytes.
     */
    double[] cover1x                                      = new double[360000];
    double[] cover2y                                      = new double[360000];
    double[] cover2x                                      = new double[360000];
    double[] coverVal                                     = new double[360000];
    /**
     * Index of the newest log entry, not a count; it is 0 when only the starting entry exists.
     */
    int logCoverPtr                                       = 0;
    /**
     * Loaded from the "autoShutoff" preference by getPrefs, defaulting to true.
     */
    boolean autoShutoff;
    Bitmap coverageBitmap;
    /**
     * Anchor queues trail the machine. The pre queues hold quarter-step points along the path. The
     * short pair passes points into the averaging queue once they are 0.9 machine lengths back,
     * and the long pair yields longAnchor once a point is 1.7 lengths back. Each counter mirrors
     * its queue's size.
     */
    ArrayDeque<Double> fifoPreShortAnchorX                = new ArrayDeque<>();
    ArrayDeque<Double> fifoPreShortAnchorY                = new ArrayDeque<>();
    int fifoPreShortAnchorCounter                         = 0;
    double shortAnchorX                                   = 0.0;
    double shortAnchorY                                   = 0.0;
    /**
     * The last four short anchors at most, with running sums for their mean.
     */
    ArrayDeque<Double> fifoAveShortAnchorX                = new ArrayDeque<>();
    ArrayDeque<Double> fifoAveShortAnchorY                = new ArrayDeque<>();
    int fifoAveShortAnchorCounter                         = 0;
    double sumShortAnchorX                                = 0.0;
    double sumShortAnchorY                                = 0.0;
    ArrayDeque<Double> fifoPreLongAnchorX                 = new ArrayDeque<>();
    ArrayDeque<Double> fifoPreLongAnchorY                 = new ArrayDeque<>();
    int fifoPreLongAnchorCounter                          = 0;
    double longAnchorX                                    = 0.0;
    double longAnchorY                                    = 0.0;
    /**
     * Angle constants in radians for the heading tests in logCoverage.
     */
    double pi                                             = 3.14159265359;
    double halfPi                                         = 1.5707963268;
    double twoPi                                          = 6.28318530718;
    double oneAndHalfPi                                   = 4.71238898038;
    /**
     * ECU-reported swath width and the length used to place the rear edge behind the GPS point,
     * both in metres; both stay zero until a reply carries them.
     */
    double coverWidthM                                    = 0.0;
    double machineLengthM                                 = 0.0;
    /**
     * Heading of the previous logged move in radians, in [0, 2pi), used to detect reversals.
     */
    double lastHeading                                    = 0.0;
    /**
     * True forces the next logged move to start a fresh strip. It is set at start, on lost fixes
     * and on turns of more than a right angle.
     */
    boolean newSwath                                      = true;

    /* ----- GPS Setup ----- */
    double tabLat, tabLon;
    /**
     * Previous tick's grid position, used for the movement vector in logCoverage.
     */
    double lastMachineX, lastMachineY;
    Bitmap machineBitmap;
    /**
     * zoom is a power of two from 1 to 256; dragX and dragY are the pixel offset applied after
     * zooming.
     */
    int zoom                                              = 1;
    int dragX                                             = 0;
    int dragY                                             = 0;
    /**
     * machineLat and machineLon copy whichever source getGps picked; drawMachine and
     * focusOnMachine treat 0.0 in either one as no fix.
     */
    double machineLon                                     = 0.0;
    double machineLat                                     = 0.0;
    double lastMachineLat                                 = 0.0;
    double lastMachineLon                                 = 0.0;
    double machineX                                       = 0.0;
    double machineY                                       = 0.0;
    Bitmap gridBitmap;
    /**
     * Becomes true after the first logged move and stays true, enabling the implement lines in
     * drawCoverage.
     */
    boolean drawImplement;
    /**
     * Grid origin: grid coordinates are offsets from this fix.
     */
    double firstLat                                       = 0.0;
    double firstLon                                       = 0.0;
    /**
     * shiftToGrid moves the origin to the bitmap centre; it is computed once per screen, as soon
     * as the origin is known.
     */
    boolean initShiftToGrid                               = true;
    double shiftToGridX                                   = 0.0;
    double shiftToGridY                                   = 0.0;
    /**
     * True while ECU coordinates are in use; coverage is logged, drawn and overlap-checked only in
     * this mode.
     */
    boolean usingMachineGps                               = false;
    boolean overlapping                                   = false;

    /* ----- ECU readings ----- */
    boolean ecuImplementOn                                  = false;
    boolean showFanRpm                                      = true;
    int ecuFanRpm                                           = 0;
    int ecuHopperKg                                         = 0;
    double ecuActualRate                                    = 0.0;
    double ecuHectares                                      = 0.0;
    double ecuLat                                           = 0.0;
    double ecuLon                                           = 0.0;
    /**
     * One flag per alert bit, 0 to 6; they keep their last values when a reply lacks "alerts".
     */
    boolean alert0                                          = false;
    boolean alert1                                          = false;
    boolean alert2                                          = false;
    boolean alert3                                          = false;
    boolean alert4                                          = false;
    boolean alert5                                          = false;
    boolean alert6                                          = false;
    private String alertString                            = "";
    /**
     * Counts down replies between alert sounds.
     */
    int soundCounter                                        = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_screen_preset);
        hideNavBar();

        // Static flags persist between instances, so they are reset here together with the map
        // state before any tick runs.
        pageOpen                                            = true;
        comsOnline                                          = false;
        masterPressed                                       = false;
        implementOn                                         = false;
        focusOnMachine                                      = false;
        tabLat                                              = 0.0;
        tabLon                                              = 0.0;
        zoom                                                = 1;
        dragX                                               = 0;
        dragY                                               = 0;
        machineLat                                          = 0.0;
        machineLon                                          = 0.0;
        lastMachineLat                                      = 0.0;
        lastMachineLon                                      = 0.0;
        machineX                                            = 0.0;
        machineY                                            = 0.0;
        lastMachineX                                        = 0.0;
        lastMachineY                                        = 0.0;
        drawImplement                                       = false;
        firstLat                                            = 0.0;
        firstLon                                            = 0.0;
        initShiftToGrid                                     = true;
        shiftToGridX                                        = 0.0;
        shiftToGridY                                        = 0.0;
        usingMachineGps                                     = false;
        overlapping                                         = false;
        autoShutoff                                         = true;   // will be overwritten by saved setting

        /* ----- Find map shapes ----- */
        mMapView                                            = findViewById(R.id.wspMapView);
        mCoverageView                                       = findViewById(R.id.wspCoverageView);
        mMachineView                                        = findViewById(R.id.wspMachineView);


        /* ----- get screen dimensions ----- */
        Display display                                     = getWindowManager().getDefaultDisplay();
        // getRealSize includes the system bars, so the bitmaps cover the whole display at half
        // resolution: a 1920×1200 display gives 960×600 bitmaps with centre 480, 300.
        display.getRealSize(point);
        bitmapWidth                                         = point.x / 2;
        bitmapHeight                                        = point.y / 2;
        halfBitmapWidth                                     = bitmapWidth / 2;
        halfBitmapHeight                                    = bitmapHeight / 2;

        findViewById(R.id.wspHomeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.wspHopperBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving for a setup screen is allowed only while the implement is off; finish
                // closes this screen, and onPause saves coverage on the way out.
                if (!implementOn) {
                    Intent startIntent                      = new Intent(getApplicationContext(), MachineScreen.class);
                    startIntent.putExtra("fragmentId", "setupBinScreen");
                    startActivity(startIntent);
                    finish();
                }
            }
        });
        findViewById(R.id.wspHectaresBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!implementOn) {
                    Intent startIntent                      = new Intent(getApplicationContext(), MachineScreen.class);
                    startIntent.putExtra("fragmentId", "setupHectaresScreen");
                    startActivity(startIntent);
                    finish();
                }
            }
        });
        // Settings can be reached only while its button is visible, which is while the implement
        // is off.
        findViewById(R.id.wspSettingsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent              = new Intent(getApplicationContext(), WorkScreenPresetSettings.class);
                startActivity(startIntent);
                finish();
            }
        });
        findViewById(R.id.wspMasterBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling the pending tick and running processLoop at once sends the toggled
                // press without waiting; processLoop schedules the next tick itself.
                loopHandler.removeCallbacksAndMessages(null);
                masterPressed           = true;
                implementOn             = !implementOn;
                // Starting work hides zoom reset, focus and settings, dims home and locks the view
                // onto the machine.
                if (implementOn) {
                    ((ImageView) findViewById(R.id.wspMasterIcon)).setImageResource(R.drawable.resized_tick);
                    findViewById(R.id.wspHomeIcon).setAlpha(0.2f);
                    findViewById(R.id.wspHomeText).setAlpha(0.2f);
                    findViewById(R.id.wspZoomResetBtn).setVisibility(Button.INVISIBLE);
                    findViewById(R.id.wspZoomFocusBtn).setVisibility(Button.INVISIBLE);
                    findViewById(R.id.wspSettingsBtn).setVisibility(Button.INVISIBLE);
                    focusOnMachine      = true;
                }
                else {
                    ((ImageView) findViewById(R.id.wspMasterIcon)).setImageResource(R.drawable.resized_cross);
                    findViewById(R.id.wspHomeIcon).setAlpha(1.0f);
                    findViewById(R.id.wspHomeText).setAlpha(1.0f);
                    findViewById(R.id.wspZoomResetBtn).setVisibility(Button.VISIBLE);
                    findViewById(R.id.wspZoomFocusBtn).setVisibility(Button.VISIBLE);
                    findViewById(R.id.wspSettingsBtn).setVisibility(Button.VISIBLE);
                }
                processLoop();
            }
        });
        findViewById(R.id.wspCtrlValBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextPreset();
            }
        });
        findViewById(R.id.wspZoomIncBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Doubling zoom keeps the grid point under the bitmap centre fixed. With
                // halfBitmapWidth 480 and dragX 0 the centre shows grid x 480; afterwards dragX is
                // -480, and -480 + 480 × 2 = 480 again.
                if (zoom == 256) {return;}
                zoom                                        *= 2;
                dragX                                       = -(halfBitmapWidth - dragX) * 2 + halfBitmapWidth;
                dragY                                       = -(halfBitmapHeight - dragY) * 2 + halfBitmapHeight;
                if (focusOnMachine) {focusOnMachine();}
                drawGrid();
                drawMachine();
                drawCoverage();
            }
        });
        findViewById(R.id.wspZoomDecBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Halving uses the same fixed-centre rule with integer division.
                if (zoom == 1) {return;}
                zoom                                        /= 2;
                dragX                                       = -(halfBitmapWidth - dragX) / 2 + halfBitmapWidth;
                dragY                                       = -(halfBitmapHeight - dragY) / 2 + halfBitmapHeight;
                if (focusOnMachine) {focusOnMachine();}
                drawGrid();
                drawMachine();
                drawCoverage();
            }
        });
        findViewById(R.id.wspZoomResetBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back to zoom 1 with no drag and no auto-follow, which puts the grid origin at
                // the bitmap centre.
                focusOnMachine      = false;
                zoom                = 1;
                dragX               = 0;
                dragY               = 0;
                drawGrid();
                drawMachine();
                drawCoverage();
            }
        });
        findViewById(R.id.wspZoomFocusBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                focusOnMachine      = true;
                focusOnMachine();
                drawGrid();
                drawMachine();
                drawCoverage();
            }
        });
        findViewById(R.id.wspAlertBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the alert text that showAlerts built from the last reply.
                toastMessage(alertString);
            }
        });

        // Order matters here. Preferences come before the first tick and bitmaps before any draw.
        // The coverage file loads before logCoverage could move the origin, and the presets load
        // before refreshCtrlVal reads them. Because initTabletGps comes last, the first tick sees
        // tablet coordinates of 0.0.
        getPrefs();
        setupDrawing();
        readCoverFile();
        initPreset();
        processLoop();
        initTabletGps();
        toastMessage("No map - Using preset rates");
        // Two delayed toasts extend the message at 3.5 s and 7 s, each replacing the last one;
        // onPause drops them if the screen leaves first.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toastMessage("No map - Using preset rates\n\nTap SET for your next preset");
            }
        },3500);
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toastMessage("No map - Using preset rates\n\nTap SET for your next preset\n\nCoverage is disabled when using Tablet GPS");
            }
        },7000);

        // Touches reach this detector through onTouchEvent, which feeds gestureHandler.
        mGestureDetector                    = new GestureDetector(this, new WorkScreenPreset.gestureHandler());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pause stops the loop, so each resume starts it again.
        pageOpen                                    = true;
        restartProcessLoop();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideNavBar();
            }
        },100);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing pageOpen stops restartProcessLoop from scheduling again, even when a late ECU
        // reply runs processLoop; coverage is saved on every pause.
        pageOpen                                    = false;
        loopHandler.removeCallbacksAndMessages(null);
        delayHandler.removeCallbacksAndMessages(null);
        if (toast != null) {
            toast.cancel();
        }
        writeCoverFile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tablet GPS listener goes with the screen.
        if (locationManager != null) {locationManager.removeUpdates(locationListener);}
    }

    /**
     * Immersive sticky mode hides the status and navigation bars; a swipe shows them briefly and
     * they hide again.
     */
    public void hideNavBar() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at hideNavBar", e);}
        }
    }

    public void toastMessage(String messageString) {
        try {
            // Cancelling first makes each message replace the one on screen instead of queueing
            // after it.
            if (toast != null) {
                toast.cancel();
            }
            toast                                   = Toast.makeText(getApplicationContext(), messageString, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 30);
            View toastView                          = toast.getView();
            toastView.setBackgroundColor(Color.argb(140, 255, 255, 255));
            toastView.setPadding(60,50,60,50);
            TextView toastText                      = toastView.findViewById(android.R.id.message);
            toastText.setShadowLayer(0,0,0,0);
            toastText.setTextColor(Color.rgb(80, 80, 80));
            toastText.setTextSize(30);
            toastText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            toast.show();
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at toastMessage", e);}
        }
    }

    void getPrefs() {
        try {
            // Only the auto shutoff setting is read here; initPreset reads the presets.
            SharedPreferences prefs                         = getSharedPreferences("prefs", MODE_PRIVATE);
            autoShutoff                = prefs.getBoolean("autoShutoff", true);
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at getPrefs", e);}
        }
    }

    /**
     * Keeps at most one pending tick: any queued tick is removed before the next is posted 450 ms
     * ahead. Each syncWithEcu ends here, including on error, which is what keeps the loop running.
     */
    public void restartProcessLoop() {
        try {
            if (pageOpen) {
                loopHandler.removeCallbacksAndMessages(null);
                loopHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processLoop();
                    }
                }, 450);
            }
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at restartProcessLoop", e);}
        }
    }

    /**
     * The order carries data. getGps sets the grid position used by focus and drawing. logCoverage
     * may move the origin and adds the entry drawCoverage paints. checkOverlap reads the freshly
     * painted coverage bitmap, refreshCtrlVal uses its result, and syncWithEcu sends it and
     * schedules the next tick.
     */
    public void processLoop() {
        try {
            getGps();
            if (focusOnMachine) {
                focusOnMachine();
            }
            drawGrid();
            drawMachine();
            logCoverage();
            drawCoverage();
            checkOverlap();
            refreshCtrlVal();
            syncWithEcu();
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at processLoop",e);}
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // watch for tap and scroll
        try {
            Thread.sleep(50);
            // Every touch is consumed and handed to the gesture detector after a 50 ms pause.
            mGestureDetector.onTouchEvent(event);
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at onTouchEvent", e);}
        }
        return true;
    }

    public void initTabletGps() {
        try {
            // Without permission it only asks, and onRequestPermissionsResult calls back here once
            // the user grants it. Fixes arrive at most every 500 ms with no distance limit; they
            // only store tabLat and tabLon, which getGps reads on the next tick.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, gpsPermissionFlag);
            }
            else {
                locationManager                 = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        tabLat                  = location.getLatitude();
                        tabLon                  = location.getLongitude();
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {}

                    @Override
                    public void onProviderEnabled(String provider) {}

                    @Override
                    public void onProviderDisabled(String provider) {}
                };
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
            }
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at initTabletGps", e);}
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestFlag, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a grant of this request restarts setup. A refusal leaves tablet coordinates at 0.0,
        // so no marker is drawn unless the ECU sends a fix.
        if (requestFlag == gpsPermissionFlag) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initTabletGps();
            }
        }
    }

    public void getGps() {
        try {
            // The previous fix is kept first so logCoverage can compare this tick's fix with the
            // last one.
            lastMachineLat              = machineLat;
            lastMachineLon              = machineLon;
            // Any nonzero ECU coordinate selects machine GPS, and both at 0.0 fall back to the
            // tablet. A failed ECU link zeroes them, so losing the link also switches back.
            if (usingMachineGps) {
                if ((ecuLat == 0.0) && (ecuLon == 0.0)) {
                    usingMachineGps         = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.wspGpsText)).setText("Tablet");
                        }
                    });
                }
            }
            else {
                if ((ecuLat != 0.0) || (ecuLon != 0.0)) {
                    usingMachineGps         = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.wspGpsText)).setText("Machine");
                        }
                    });
                }
            }

            if (usingMachineGps) {
                machineLat                  = ecuLat;
                machineLon                  = ecuLon;
            }
            else {
                machineLat                  = tabLat;
                machineLon                  = tabLon;
            }
            // With origin latitude -33.0 and a fix at -32.999, latToGrid gives 0.001 × 22264 =
            // 22.264, and adding a shift of 300 gives machineY 322.264.
            lastMachineX                    = machineX;
            lastMachineY                    = machineY;
            machineX                        = lonToGrid(machineLon);
            machineY                        = latToGrid(machineLat);
            // The origin is zero until logCoverage or a loaded file sets it, so the shift is fixed
            // on the first tick after that. Since lonToGrid(firstLon) is 0, the shift equals the
            // bitmap centre.
            if (initShiftToGrid) {
                if ((firstLon != 0.0) || (firstLat != 0.0)) {
                    shiftToGridX            = -this.lonToGrid(firstLon) + halfBitmapWidth;
                    shiftToGridY            = -this.latToGrid(firstLat) + halfBitmapHeight;
                    initShiftToGrid         = false;
                }
            }
            machineX                        += shiftToGridX;
            machineY                        += shiftToGridY;
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at getGps", e);}
        }
    }

    public void focusOnMachine() {
        try {
            // Skips when either coordinate is exactly 0.0. The offsets make
            // displayShiftsX(machineX) equal halfBitmapWidth and displayShiftsY(machineY) equal
            // halfBitmapHeight at the current zoom, which puts the machine at the bitmap centre.
            if ((machineLat == 0.0) || (machineLon == 0.0)) {return;}
            dragX                       = (int) -(machineX * zoom) + halfBitmapWidth;
            dragY                       = (int) ((-bitmapHeight + machineY) * zoom) + halfBitmapHeight;
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at focusOnMachine", e);}
        }
    }

    public void checkOverlap() {
        try {
            // With auto shutoff off, overlap is never reported, so the preset rate is always sent.
            // Under tablet GPS there is no coverage to test, so overlap is cleared too, as when the
            // machine's fix or the ECU link is lost over covered ground.
            if (!autoShutoff || !usingMachineGps) {
                overlapping             = false;
                return;
            }
            int x, y;
            // Machine position in bitmap pixels at the current zoom and drag.
            x                       = (int) displayShiftsX(machineX);
            y                       = (int) displayShiftsY(machineY);
            int pad = 2;
            // Near or past the bitmap edge a sample would fall outside the bitmap, so the previous
            // overlap result is kept.
            if (x <= pad)                       {return;}
            if (x + pad >= bitmapWidth)         {return;}
            if (y <= pad)                       {return;}
            if (y + pad >= bitmapHeight)        {return;}
            // Overlap needs all four samples, 2 pixels right, left, below and above the machine,
            // to be non-transparent. The bitmap starts fully transparent (pixel 0), so any blank
            // sample clears overlap. At zoom 4 those 2 pixels span half a grid unit.
            if (coverageBitmap.getPixel(x + pad, y) == 0)       {overlapping = false; return;}
            if (coverageBitmap.getPixel(x - pad, y) == 0)       {overlapping = false; return;}
            if (coverageBitmap.getPixel(x, y + pad) == 0)       {overlapping = false; return;}
            if (coverageBitmap.getPixel(x, y - pad) == 0)       {overlapping = false; return;}
            overlapping             = true;
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at checkOverlap", e);}
        }
    }

    public void refreshCtrlVal() {
        try {
            // Overlap sends a zero target and shows "Overlap" in place of the rate; otherwise the
            // preset is sent and shown.
            if (overlapping) {
                txCtrlVal           = 0.0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.wspCtrlValText)).setText("Overlap");
                    }
                });
            }
            else {
                txCtrlVal           = ctrlVal;
                displayPreset();
            }
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at refreshCtrlVal", e);}
        }
    }

    public void initPreset() {
        try {
            SharedPreferences prefs                         = getSharedPreferences("prefs", MODE_PRIVATE);
            String presetArr[]                              = {
                    prefs.getString("preset0", ""),
                    prefs.getString("preset1", ""),
                    prefs.getString("preset2", "")};
            presetPointer                                   = prefs.getInt("presetPointer", 0);
            for (String presetStr : presetArr) {
                // Empty slots, and text that is no number such as a lone '.', are skipped, so the
                // list holds 1 to 3 values. With none set, a single 0.0 is used.
                if (presetStr.length() > 0) {
                    try {
                        Double preset                       = Double.parseDouble(presetStr);
                        presets.add(preset);
                    }
                    catch (NumberFormatException ignored) {}
                }
            }
            if (presets.size() < 1) {
                presets.add(0.0);
            }
            // For example, preset0 "8.2", preset1 "" and preset2 "12" give [8.2, 12.0]; a saved
            // pointer of 2 is then past the end and resets to 0.
            if (presetPointer >= presets.size()) {
                presetPointer                               = 0;
            }
            ctrlVal                                         = presets.get(presetPointer);
            displayPreset();
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at initPreset", e);}
        }
    }

    public void nextPreset() {
        try {
            // Wraps around: with three presets, pointer 2 goes to 0. initPreset adds 0.0 when no
            // preset parses, which keeps the list non-empty.
            presetPointer                                   = (presetPointer + 1) % presets.size();
            ctrlVal                                         = presets.get(presetPointer);
            displayPreset();

            SharedPreferences prefs             = getSharedPreferences("prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor     = prefs.edit();
            // apply saves the pointer asynchronously, so the same preset is active the next time
            // initPreset runs.
            editor.putInt("presetPointer", presetPointer);
            editor.apply();
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at nextPreset", e);}
        }
    }

    void displayPreset() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DecimalFormat formatter;
                // Below 100 there is always at least one decimal: 8 shows "8.0" and 8.256 shows
                // "8.26". From 100 up, decimals appear only when present: 150 shows "150" and
                // 150.5 shows "150.5".
                if (ctrlVal < 100.0) {
                    formatter                           = new DecimalFormat("0.0#");
                }
                else {
                    formatter                           = new DecimalFormat("0.##");
                }
                ((TextView) findViewById(R.id.wspCtrlValText)).setText(formatter.format(ctrlVal));
            }
        });
    }

    public void setupDrawing() {
        try {
            // New ARGB_8888 bitmaps are fully transparent. Each draw method recycles its bitmap,
            // so these first ones must exist before any drawGrid, drawMachine or drawCoverage
            // call.
            gridBitmap                  = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            coverageBitmap              = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            machineBitmap               = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at setupDrawing", e);}
        }
    }

    public void drawGrid() {
        try {
            // Every call replaces the grid bitmap with a fresh decode of the same background
            // image; the background does not follow zoom or drag.
            gridBitmap.recycle();
            gridBitmap                  = BitmapFactory.decodeResource(this.getResources(), R.drawable.background_wsp);
            canvas.drawBitmap(gridBitmap,0.0f,0.0f,mPaint);
            mMapView.setImageBitmap(gridBitmap);
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at drawGrid", e);}
        }
    }

    public double lonToGrid(double val){
        // Longitude to grid x, scaled by sphereToFlat so that east-west units match north-south
        // ones.
        return ((val - firstLon) * scaleToGrid) * sphereToFlat;
    }

    public double latToGrid(double val) {
        return (val - firstLat) * scaleToGrid;
    }

    public float displayShiftsX(double val) {
        // Grid x to bitmap pixel: scale by zoom, then add the drag offset.
        return (float) (dragX + (val * zoom));
    }

    public float displayShiftsY(double val) {
        // Flipped around bitmapHeight because pixel rows grow downward while grid y grows north.
        // With bitmapHeight 600, zoom 2 and dragY -300, grid y 400 maps to -300 + (600 - 400) × 2
        // = 100.
        return (float) ((dragY + ((bitmapHeight - (val)) * zoom)));
    }

    public void drawMachine() {
        try {
            // Without a fix it returns before recycling, so the old marker bitmap stays on screen.
            if ((machineLat == 0.0) || (machineLon == 0.0)) {
                return;
            }
            // A fresh transparent bitmap clears the old marker.
            machineBitmap.recycle();
            machineBitmap                               = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(machineBitmap);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAntiAlias(true);
            float x                                     = displayShiftsX(machineX);
            float y                                     = displayShiftsY(machineY);
            // Circles of radius 12, 10 and 3 pixels give a 2-pixel black outline, a white disc and
            // a black centre dot.
            mPaint.setColor(Color.rgb(0, 0, 0));
            canvas.drawCircle(x, y, 12, mPaint);
            mPaint.setColor(Color.rgb(255, 255, 255));
            canvas.drawCircle(x, y, 10, mPaint);
            mPaint.setColor(Color.rgb(0, 0, 0));
            canvas.drawCircle(x, y, 3, mPaint);
            mPaint.setAntiAlias(false);
            mMachineView.setAlpha(1.0f);
            mMachineView.setImageBitmap(machineBitmap);
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at drawMachine", e);}
        }
    }

    public void logCoverage() {
        try {
            // While the log holds only its starting entry, the origin follows the current fix from
            // either source and the longitude factor is recomputed, so a new map starts wherever
            // the machine first is. A loaded file with more entries keeps its saved origin.
            if (logCoverPtr == 0) {
                firstLat        = machineLat;
                firstLon        = machineLon;
                sphereToFlat    = Math.cos(Math.toRadians(firstLat));
            }
            if (!usingMachineGps) {return;}
            // A lost or missing fix breaks the strip, so no segment is drawn across the gap.
            if ((machineLat == 0.0) && (machineLon == 0.0)) {
                newSwath        = true;
                return;
            }
            if ((lastMachineLon == 0.0) && (lastMachineLat == 0.0)) {
                newSwath        = true;
                return;
            }
            // A zero move gives no direction (atan2 of 0, 0 returns 0, east), so the tick is
            // skipped.
            if ((machineLat == lastMachineLat) && (machineLon == lastMachineLon)) {return;}
            drawImplement       = true;
            // The toast repeats every tick past 358000 entries. Past 359990 logging stops, leaving
            // room in the 360000-entry arrays for the one-slot increment below.
            if (logCoverPtr > 358000) {
                toastMessage("Coverage file too large, please delete coverage");
            }
            if (logCoverPtr > 359990) {return;}
            double movedX, movedY, machineHeading, machineLengthGrid, halfWidthGrid, deltaX, deltaY, deltaSwathX, deltaSwathY,
                    centerRearX, centerRearY, rightEdgeX, rightEdgeY, leftEdgeX, leftEdgeY, distanceToOldestPoint,
                    headingToAnchorPoint, aveAnchorX, aveAnchorY, anchorDeltaX, anchorDeltaY, swathAngle;
            movedX          = machineX - lastMachineX;
            movedY          = machineY - lastMachineY;
            // Heading in radians from grid east, counter-clockwise, normalised to [0, 2pi): due
            // north gives pi/2 and due west gives pi.
            machineHeading  = Math.atan2(movedY, movedX);
            if (machineHeading < 0.0) {machineHeading += twoPi;}
            // Each branch flags a new strip when the heading has turned more than a right angle
            // from the last move, either way round; the branches differ only in how they handle
            // the wrap at 0 and 2pi. For example, lastHeading 0.2 and a new heading of 3.3 fall
            // between 1.77 and 4.91, so newSwath is set.
            if (lastHeading < halfPi) {
                if ((machineHeading > (lastHeading + halfPi)) && (machineHeading < (lastHeading + oneAndHalfPi))) {
                    newSwath = true;
                }
            }
            else if (lastHeading < pi) {
                if ((machineHeading > (lastHeading + halfPi)) || (machineHeading < (lastHeading - halfPi))) {
                    newSwath = true;
                }
            }
            else if (lastHeading < oneAndHalfPi) {
                if ((machineHeading > (lastHeading + halfPi)) || (machineHeading < (lastHeading - halfPi))) {
                    newSwath = true;
                }
            }
            else {
                if ((machineHeading < (lastHeading - halfPi)) && (machineHeading > (lastHeading - oneAndHalfPi))) {
                    newSwath = true;
                }
            }
            lastHeading         = machineHeading;
            // For example, machineLengthM 6 and coverWidthM 12 give 1.2 grid units of length and
            // 1.2 of half width.
            machineLengthGrid   = machineLengthM * metresToGrid;
            halfWidthGrid       = ((coverWidthM * metresToGrid) * 0.5);
            if (!newSwath) {
                // Quarter-step points along the last move feed both queues, so the anchors advance
                // in quarter-move steps. A move from (100, 50) to (104, 50) adds x values 101,
                // 102, 103 and 104.
                deltaX                          = machineX - lastMachineX;
                deltaY                          = machineY - lastMachineY;
                fifoPreShortAnchorX.add(lastMachineX + (deltaX * 0.25));
                fifoPreShortAnchorY.add(lastMachineY + (deltaY * 0.25));
                fifoPreShortAnchorX.add(lastMachineX + (deltaX * 0.5));
                fifoPreShortAnchorY.add(lastMachineY + (deltaY * 0.5));
                fifoPreShortAnchorX.add(lastMachineX + (deltaX * 0.75));
                fifoPreShortAnchorY.add(lastMachineY + (deltaY * 0.75));
                fifoPreShortAnchorX.add(machineX);
                fifoPreShortAnchorY.add(machineY);
                fifoPreShortAnchorCounter       += 4;

                fifoPreLongAnchorX.add(lastMachineX + (deltaX * 0.25));
                fifoPreLongAnchorY.add(lastMachineY + (0.25 * deltaY));
                fifoPreLongAnchorX.add(lastMachineX + (deltaX * 0.5));
                fifoPreLongAnchorY.add(lastMachineY + (0.5 * deltaY));
                fifoPreLongAnchorX.add(lastMachineX + (deltaX * 0.75));
                fifoPreLongAnchorY.add(lastMachineY + (0.75 * deltaY));
                fifoPreLongAnchorX.add(machineX);
                fifoPreLongAnchorY.add(machineY);
                fifoPreLongAnchorCounter        += 4;

                // Points at least 0.9 machine lengths back pass into the averaging queue, oldest
                // first. The queue keeps only four, and each dropped point is subtracted from the
                // sums so the mean stays current.
                while (fifoPreShortAnchorCounter > 0) {
                    distanceToOldestPoint       = Math.hypot(machineX - fifoPreShortAnchorX.getFirst(),
                            machineY - fifoPreShortAnchorY.getFirst());
                    if (distanceToOldestPoint >= (0.9 * machineLengthGrid)) {
                        shortAnchorX                = fifoPreShortAnchorX.removeFirst();
                        shortAnchorY                = fifoPreShortAnchorY.removeFirst();
                        fifoPreShortAnchorCounter   --;

                        fifoAveShortAnchorX.add(shortAnchorX);
                        fifoAveShortAnchorY.add(shortAnchorY);
                        fifoAveShortAnchorCounter   ++;
                        sumShortAnchorX             += shortAnchorX;
                        sumShortAnchorY             += shortAnchorY;
                        if (fifoAveShortAnchorCounter > 4) {
                            sumShortAnchorX             -= fifoAveShortAnchorX.removeFirst();
                            sumShortAnchorY             -= fifoAveShortAnchorY.removeFirst();
                            fifoAveShortAnchorCounter   --;
                        }
                    }
                    else {
                        break;
                    }
                }

                // The last point at least 1.7 machine lengths back becomes longAnchor, the
                // reference for the swath direction.
                while (fifoPreLongAnchorCounter > 0) {
                    distanceToOldestPoint   = Math.hypot(machineX - fifoPreLongAnchorX.getFirst(),
                            machineY - fifoPreLongAnchorY.getFirst());
                    if (distanceToOldestPoint >= (1.7 * machineLengthGrid)) {
                        longAnchorX             = fifoPreLongAnchorX.removeFirst();
                        longAnchorY             = fifoPreLongAnchorY.removeFirst();
                        fifoPreLongAnchorCounter--;
                    }
                    else {
                        break;
                    }
                }

                // Before any short anchor exists the previous position stands in, so the rear sits
                // straight behind the last move.
                if (fifoAveShortAnchorCounter == 0) {
                    aveAnchorX      = lastMachineX;
                    aveAnchorY      = lastMachineY;
                }
                else {
                    aveAnchorX      = sumShortAnchorX / fifoAveShortAnchorCounter;
                    aveAnchorY      = sumShortAnchorY / fifoAveShortAnchorCounter;
                }
                // The rear centre sits one machine length from the GPS point toward the mean short
                // anchor, so on a curve it follows the path rather than the current heading.
                anchorDeltaX                = aveAnchorX - machineX;
                anchorDeltaY                = aveAnchorY - machineY;
                headingToAnchorPoint        = Math.atan2(anchorDeltaY, anchorDeltaX);
                if (headingToAnchorPoint < 0.0) {headingToAnchorPoint += twoPi;}
                centerRearX                 = machineX + (Math.cos(headingToAnchorPoint) * machineLengthGrid);
                centerRearY                 = machineY + (Math.sin(headingToAnchorPoint) * machineLengthGrid);
                // The rear edge is drawn across the line toward the long anchor. Heading east with
                // the anchor due west, swathAngle is pi; with rear centre (100, 50) and half width
                // 1.2 the right end is (100, 48.8), to the south, and the left end is (100, 51.2).
                deltaSwathX                 = longAnchorX - machineX;
                deltaSwathY                 = longAnchorY - machineY;
                swathAngle                  = Math.atan2(deltaSwathY, deltaSwathX);
                if (swathAngle < 0.0) {swathAngle += twoPi;}
                rightEdgeX                  = centerRearX - (Math.sin(swathAngle) * halfWidthGrid);
                rightEdgeY                  = centerRearY + (Math.cos(swathAngle) * halfWidthGrid);
                leftEdgeX                   = centerRearX + (centerRearX - rightEdgeX);
                leftEdgeY                   = centerRearY + (centerRearY - rightEdgeY);

                // At zero ECU rate on top of a zero entry, that entry is overwritten, so a gap
                // stays one moving entry. Otherwise an entry holding the rate is appended, and
                // when the rate has just fallen to zero this appended 0.0 closes the last painted
                // strip. Zero entries therefore only ever follow nonzero ones.
                if ((ecuActualRate == 0.0) && (coverVal[logCoverPtr] == 0.0)) {
                    cover1x[logCoverPtr]    = leftEdgeX;
                    cover1y[logCoverPtr]    = leftEdgeY;
                    cover2x[logCoverPtr]    = rightEdgeX;
                    cover2y[logCoverPtr]    = rightEdgeY;
                }
                else {
                    logCoverPtr             ++;
                    cover1x[logCoverPtr]    = leftEdgeX;
                    cover1y[logCoverPtr]    = leftEdgeY;
                    cover2x[logCoverPtr]    = rightEdgeX;
                    cover2y[logCoverPtr]    = rightEdgeY;
                    coverVal[logCoverPtr]   = ecuActualRate;
                }
            }
            else {
                // A new strip clears every anchor queue and restarts the anchors one machine
                // length behind the machine along its heading; getGps overwrites lastMachineX and
                // lastMachineY again on the next tick.
                fifoPreShortAnchorX.clear();
                fifoPreShortAnchorY.clear();
                fifoPreShortAnchorCounter   = 0;
                fifoPreLongAnchorX.clear();
                fifoPreLongAnchorY.clear();
                fifoPreLongAnchorCounter    = 0;
                fifoAveShortAnchorX.clear();
                fifoAveShortAnchorY.clear();
                fifoAveShortAnchorCounter   = 0;
                sumShortAnchorX             = 0.0;
                sumShortAnchorY             = 0.0;
                lastMachineX                = machineX - (Math.cos(machineHeading) * machineLengthGrid);
                lastMachineY                = machineY - (Math.sin(machineHeading) * machineLengthGrid);
                shortAnchorX                = lastMachineX;
                shortAnchorY                = lastMachineY;
                longAnchorX                 = lastMachineX;
                longAnchorY                 = lastMachineY;
                // The rear edge lies across the heading: heading east (0) puts the right end half
                // a width south of the rear point, as in the normal branch.
                rightEdgeX                  = lastMachineX + (Math.sin(machineHeading) * halfWidthGrid);
                rightEdgeY                  = lastMachineY - (Math.cos(machineHeading) * halfWidthGrid);
                leftEdgeX                   = lastMachineX + (lastMachineX - rightEdgeX);
                leftEdgeY                   = lastMachineY + (lastMachineY - rightEdgeY);

                // A 0.0 entry starts the strip, so no quad joins it to the end of the previous
                // strip; it either overwrites a zero entry or follows a nonzero one.
                if (coverVal[logCoverPtr] == 0.0) {
                    cover1x[logCoverPtr]    = leftEdgeX;
                    cover1y[logCoverPtr]    = leftEdgeY;
                    cover2x[logCoverPtr]    = rightEdgeX;
                    cover2y[logCoverPtr]    = rightEdgeY;
                }
                else {
                    logCoverPtr             ++;
                    cover1x[logCoverPtr]    = leftEdgeX;
                    cover1y[logCoverPtr]    = leftEdgeY;
                    cover2x[logCoverPtr]    = rightEdgeX;
                    cover2y[logCoverPtr]    = rightEdgeY;
                    coverVal[logCoverPtr]   = 0.0;
                }
                // Cleared only here, so the first move after any break always takes this branch.
                newSwath = false;
            }
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at logCoverage", e);}
        }
    }

    public void drawCoverage() {
        try {
            // Each call repaints the whole log from entry 1 on a fresh transparent bitmap at the
            // current zoom and drag, so the work grows with the log.
            coverageBitmap.recycle();
            coverageBitmap                                  = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(coverageBitmap);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.argb(127, 0, 180, 255));

            // Under tablet GPS an empty bitmap is shown.
            if (!usingMachineGps) {
                mCoverageView.setImageBitmap(coverageBitmap);
                return;
            }

            int drawCoverPtr                                = 1;
            while (drawCoverPtr <= logCoverPtr) {
                // A nonzero rate at entry i fills the quad between the rear edges of entries i-1
                // and i; zero entries leave a gap.
                if (coverVal[drawCoverPtr] != 0.0) {
                    path.moveTo(displayShiftsX(cover2x[drawCoverPtr-1]),
                            displayShiftsY(cover2y[drawCoverPtr-1]));
                    path.lineTo(displayShiftsX(cover1x[drawCoverPtr-1]),
                            displayShiftsY(cover1y[drawCoverPtr-1]));
                    path.lineTo(displayShiftsX(cover1x[drawCoverPtr]),
                            displayShiftsY(cover1y[drawCoverPtr]));
                    path.lineTo(displayShiftsX(cover2x[drawCoverPtr]),
                            displayShiftsY(cover2y[drawCoverPtr]));
                    canvas.drawPath(path,mPaint);
                    path.reset();
                }
                drawCoverPtr                                ++;
            }
            // After the loop drawCoverPtr is logCoverPtr + 1, so index drawCoverPtr - 1 is the
            // newest entry. Its rear edge is drawn as a black line, and a second line joins that
            // edge's centre to the machine.
            if (drawImplement) {
                mPaint.setColor(Color.rgb(0, 0, 0));
                float p1x                               = displayShiftsX(cover1x[drawCoverPtr-1]);
                float p1y                               = displayShiftsY(cover1y[drawCoverPtr-1]);
                float p2x                               = displayShiftsX(cover2x[drawCoverPtr-1]);
                float p2y                               = displayShiftsY(cover2y[drawCoverPtr-1]);
                canvas.drawLine(p1x, p1y, p2x, p2y,mPaint);

                float centerX       = ((p1x + p2x) * 0.5f);
                float centerY       = ((p1y + p2y) * 0.5f);
                float x             = displayShiftsX(machineX);
                float y             = displayShiftsY(machineY);
                canvas.drawLine(centerX, centerY, x, y, mPaint);
            }
            mCoverageView.setImageBitmap(coverageBitmap);
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at drawCoverage", e);}
        }
    }

    public void readCoverFile() {
        try {
            // The slot in the "presetsCoverMapPointer" preference picks the file: slot 2 reads
            // presetsCoverMap2 from app storage. A missing file throws before anything is stored,
            // so the log starts with only entry 0.
            int activeMapId             = getSharedPreferences("prefs", MODE_PRIVATE).getInt("presetsCoverMapPointer", 0);
            String coverMapName         = "presetsCoverMap" + activeMapId;
            FileInputStream fis         = openFileInput(coverMapName);
            int stringLength            = fis.available();
            byte[] buffer               = new byte[stringLength];
            fis.read(buffer);
            fis.close();
            String fileString           = new String(buffer, "UTF-8");
            JSONObject jsonObj          = new JSONObject(fileString);
            JSONArray points            = jsonObj.getJSONArray("segmentData");
            JSONArray segmentData;
            int i;
            // Each element is [x1, y1, x2, y2, rate] in grid units. The element count minus one
            // becomes logCoverPtr, and the saved origin and factor restore the grid these
            // coordinates were made in.
            for (i = 0; i < points.length(); i++) {
                segmentData             = points.getJSONArray(i);
                cover1x[i]              = segmentData.getDouble(0);
                cover1y[i]              = segmentData.getDouble(1);
                cover2x[i]              = segmentData.getDouble(2);
                cover2y[i]              = segmentData.getDouble(3);
                coverVal[i]             = segmentData.getDouble(4);
            }
            logCoverPtr                 = i - 1;
            firstLat                    = jsonObj.getDouble("firstLat");
            firstLon                    = jsonObj.getDouble("firstLon");
            sphereToFlat                = jsonObj.getDouble("sphereToFlat");
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at readCoverFile", e);}
        }
    }

    public void writeCoverFile() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray points            = new JSONArray();
            // The origin and longitude factor are saved with the entries, because grid coordinates
            // only mean something relative to them.
            jsonObject.put("firstLat", firstLat);
            jsonObject.put("firstLon", firstLon);
            jsonObject.put("sphereToFlat", sphereToFlat);

            boolean morePoints;
            JSONArray point;
            morePoints                  = true;
            int ptr                     = 0;
            // Writes entries from 0 until one with rate 0.0 is followed by another 0.0. Zeros are
            // only appended after nonzero entries and slots past the log stay 0.0, so the stop is
            // at the last entry or, when that is nonzero, at the blank slot after it. Rates [0, 5,
            // 5, 0] and [0, 5, 5] both write four entries.
            while (morePoints) {
                point                   = new JSONArray();
                point.put(cover1x[ptr]);
                point.put(cover1y[ptr]);
                point.put(cover2x[ptr]);
                point.put(cover2y[ptr]);
                point.put(coverVal[ptr]);
                points.put(point);

                if ((coverVal[ptr] == 0.0) && (coverVal[ptr + 1] == 0.0)){
                    morePoints          = false;
                }
                ptr                     ++;
            }
            jsonObject.put("segmentData", points);

            // Same slot and file name as readCoverFile; openFileOutput with MODE_PRIVATE replaces
            // the file.
            int activeMapId             = getSharedPreferences("prefs", MODE_PRIVATE).getInt("presetsCoverMapPointer", 0);
            String coverMapName         = "presetsCoverMap" + activeMapId;
            String fileContents         = jsonObject.toString();
            FileOutputStream outputStream = openFileOutput(coverMapName, Context.MODE_PRIVATE);
            outputStream.write(fileContents.getBytes());
            outputStream.close();
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at writeCoverFile", e);}
        }
    }

    public void syncWithEcu() {
        try {
            OkHttpClient client                         = new OkHttpClient();
            // Posts to the URL from PrefsManager.getEcuUrl. MyJsonHandler builds the body from the
            // id in the integer resource work, the master press, the rate in hundredths and the
            // overlap flag.
            String postUrl                              = PrefsManager.getEcuUrl(this);
            int postID                                  = getResources().getInteger(R.integer.work);

            // The rate is sent as an integer in hundredths, rounded to the nearest. For example,
            // 8.2 becomes 820.
            int targetRateX100                          = (int) Math.round(txCtrlVal * 100.0);
            String jsonString                           = MyJsonHandler.getJsonStringWork(postID, masterPressed, targetRateX100, overlapping);

            MediaType JSON                              = MediaType.parse("application/json; charset=utf-8");
            RequestBody body                            = RequestBody.create(JSON, jsonString);
            Request request                             = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url(postUrl)
                    .post(body)
                    .build();
            // Cleared once the request exists, so a press travels in this one request only,
            // whatever its outcome.
            masterPressed                               = false;

            // These callbacks run on an OkHttp thread, so view updates go through runOnUiThread.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    // Only the change from online to offline acts here. It zeroes the ECU
                    // coordinates, which makes the next getGps fall back to tablet GPS and stops
                    // coverage logging.
                    if (comsOnline) {
                        comsOnline                      = false;
                        ecuLat                          = 0.0;
                        ecuLon                          = 0.0;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView) findViewById(R.id.wspComsImage)).setImageResource(R.drawable.resized_cross);
                            }
                        });
                    }
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!comsOnline) {
                        comsOnline                      = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView) findViewById(R.id.wspComsImage)).setImageResource(R.drawable.resized_tick);
                            }
                        });
                    }
                    // The body string is read once and handed to both parsers, which each build
                    // their own JSONObject.
                    if (response.body() != null) {
                        String responseStr          = response.body().string();
                        showReadings(responseStr);
                        showAlerts(responseStr);
                    }
                }
            });
            // The next tick is scheduled as soon as the request is queued, not when its reply
            // arrives, so replies may land after later ticks have started.
            restartProcessLoop();
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at syncWithEcu", e);}
            // Rescheduling on error as well keeps the loop alive.
            restartProcessLoop();
        }
    }

    void showReadings(String responseStr) {
        try {
            JSONObject ecuData                  = new JSONObject(responseStr);
            // Bit 0 of uartRxFlags is the implement state the ECU reports.
            if (ecuData.has("uartRxFlags")) {
                int flags                       = ecuData.getInt("uartRxFlags");
                ecuImplementOn                  = (flags & 0x1) == 0x1;
            }
            // Every field is optional, and a missing one leaves the previous value. Scaled
            // integers are divided back: actualRateKgX100 825 gives 8.25.
            if (ecuData.has("actualRateKgX100")) {
                ecuActualRate                   = ecuData.getDouble("actualRateKgX100");
                ecuActualRate                   = ecuActualRate / 100.0;
            }
            if (ecuData.has("countdownKgX100000")) {
                // Read as a long: readings below -90000 kg lie past the int range.
                // Kilograms, then down to a multiple of 10 using integer division. For example,
                // 123900000 gives 1239 and then 1230.
                ecuHopperKg                     = (int) (ecuData.getLong("countdownKgX100000") / 100000);
                ecuHopperKg                     = Math.round(ecuHopperKg / 10) * 10;
            }
            if (ecuData.has("fanSensorInstalled")) {
                showFanRpm                      = ecuData.getBoolean("fanSensorInstalled");
            }
            // Uses integer arithmetic: fanSensorPpsX100 6000 gives 60 pulses per second, and with
            // 4 pulses per revolution 60 / 4 × 60 = 900 rpm. A zero pulse count leaves the last
            // rpm in place.
            if (ecuData.has("fanPulsesPerRev") && ecuData.has("fanSensorPpsX100")) {
                int fanPulsesPerRev             = ecuData.getInt("fanPulsesPerRev");
                int fanSensorPps                = ecuData.getInt("fanSensorPpsX100") / 100;
                if (fanPulsesPerRev > 0) {
                    ecuFanRpm                   = fanSensorPps / fanPulsesPerRev * 60;
                }
            }
            // For example, haCounterOneX1000000 2500000 is 2.5 ha, swathWidthX100 1200 is 12 m and
            // gpsDistanceMm 6000 is 6 m.
            if (ecuData.has("haCounterOneX1000000")) {
                ecuHectares                     = ecuData.getDouble("haCounterOneX1000000");
                ecuHectares                     = ecuHectares / 1000000.0;
            }
            if (ecuData.has("swathWidthX100")) {
                coverWidthM                     = ecuData.getDouble("swathWidthX100");
                coverWidthM                     = coverWidthM / 100.0;
            }
            if (ecuData.has("gpsDistanceMm")) {
                machineLengthM                  = ecuData.getDouble("gpsDistanceMm");
                machineLengthM                  = machineLengthM / 1000.0;
            }
            // Coordinates arrive as strings, and text that does not parse keeps the previous
            // value.
            if (ecuData.has("gpsLat")) {
                String str                      = ecuData.getString("gpsLat");
                try {
                    ecuLat                      = Double.parseDouble(str);
                }
                catch (Exception ignored) {}
            }
            if (ecuData.has("gpsLon")) {
                String str                      = ecuData.getString("gpsLon");
                try {
                    ecuLon                      = Double.parseDouble(str);
                }
                catch (Exception ignored) {}
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.wspFanText)).setText(Integer.toString(ecuFanRpm));
                    // Rates under 100 show one decimal, so 8.24 shows as "8.2"; larger ones show
                    // none. Hectares under 0.1 show "0".
                    if (ecuActualRate < 100.0) {
                        ((TextView) findViewById(R.id.wspOutputText)).setText(String.format(Locale.US, "%.1f", ecuActualRate));
                    }
                    else {
                        ((TextView) findViewById(R.id.wspOutputText)).setText(String.format(Locale.US, "%.0f", ecuActualRate));
                    }
                    if (ecuHopperKg < -90000) {
                        ((TextView) findViewById(R.id.wspHopperText)).setText("Calibrate");
                    }
                    else {
                        ((TextView) findViewById(R.id.wspHopperText)).setText(Integer.toString(ecuHopperKg));
                    }
                    if (ecuHectares < 0.1) {
                        ((TextView) findViewById(R.id.wspHectaresText)).setText("0");
                    }
                    else {
                        ((TextView) findViewById(R.id.wspHectaresText)).setText(String.format(Locale.US, "%.1f", ecuHectares));
                    }

                    if (showFanRpm) {
                        findViewById(R.id.wspFanBtn).setVisibility(Button.VISIBLE);
                    }
                    else {
                        findViewById(R.id.wspFanBtn).setVisibility(Button.INVISIBLE);
                    }
                    // The ECU's implement state wins: when it differs from the screen, the master
                    // button's view changes are applied and a tick runs at once. masterPressed is
                    // not set, so that tick sends no press.
                    if (implementOn != ecuImplementOn) {
                        implementOn = ecuImplementOn;
                        loopHandler.removeCallbacksAndMessages(null);
                        if (implementOn) {
                            ((ImageView) findViewById(R.id.wspMasterIcon)).setImageResource(R.drawable.resized_tick);
                            findViewById(R.id.wspHomeIcon).setAlpha(0.2f);
                            findViewById(R.id.wspHomeText).setAlpha(0.2f);
                            findViewById(R.id.wspZoomResetBtn).setVisibility(Button.INVISIBLE);
                            findViewById(R.id.wspZoomFocusBtn).setVisibility(Button.INVISIBLE);
                            findViewById(R.id.wspSettingsBtn).setVisibility(Button.INVISIBLE);
                            focusOnMachine              = true;
                        }
                        else {
                            ((ImageView) findViewById(R.id.wspMasterIcon)).setImageResource(R.drawable.resized_cross);
                            findViewById(R.id.wspHomeIcon).setAlpha(1.0f);
                            findViewById(R.id.wspHomeText).setAlpha(1.0f);
                            findViewById(R.id.wspZoomResetBtn).setVisibility(Button.VISIBLE);
                            findViewById(R.id.wspZoomFocusBtn).setVisibility(Button.VISIBLE);
                            findViewById(R.id.wspSettingsBtn).setVisibility(Button.VISIBLE);
                        }
                        processLoop();
                    }
                }
            });
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at showReadings");}
        }
    }

    void showAlerts(String responseStr) {
        try {
            JSONObject ecuData                  = new JSONObject(responseStr);
            if (ecuData.has("alerts")) {
                int alerts                      = ecuData.getInt("alerts");
                // Bits 0 to 6 of alerts each set one flag; a reply without the field keeps the old
                // flags.
                alert0                          = ((alerts) & 0x1) == 0x1;
                alert1                          = ((alerts >>> 1) & 0x1) == 0x1;
                alert2                          = ((alerts >>> 2) & 0x1) == 0x1;
                alert3                          = ((alerts >>> 3) & 0x1) == 0x1;
                alert4                          = ((alerts >>> 4) & 0x1) == 0x1;
                alert5                          = ((alerts >>> 5) & 0x1) == 0x1;
                alert6                          = ((alerts >>> 6) & 0x1) == 0x1;
            }
            if (alert0 || alert1 || alert2 || alert3 || alert4 || alert5 || alert6) {
                alertString                     = "";
                // Only flags 0 to 3 add text, and each line is padded with blank lines for the
                // toast.
                if (alert0) {alertString        += "\nFan speed too high / low\n";}
                if (alert1) {alertString        += "\nOutput meter is turning\n";}
                if (alert2) {alertString        += "\nOutput rate not matching the target rate\n";}
                if (alert3) {alertString        += "\nBin low\n";}

                // The sound plays on the first reply with an alert and then every fifth reply
                // while alerts persist. After it plays the counter is set to 5 and stepped to 4,
                // and it reaches 0 again five replies later.
                if (soundCounter == 0) {
                    Uri notification            = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone sound              = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    sound.play();
                    soundCounter                = 5;
                }
                soundCounter                    --;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.wspAlertBtn).setVisibility(Button.VISIBLE);
                    }
                });
            }
            else {
                if (findViewById(R.id.wspAlertBtn).getVisibility() == Button.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.wspAlertBtn).setVisibility(Button.INVISIBLE);
                        }
                    });
                }
                // Reset to 0 so the next alert sounds at once.
                soundCounter                    = 0;
            }
        }
        catch (Exception e) {
            if (logging) {Log.d("console","error at showAlerts");}
        }
    }

    /**
     * Gesture callbacks for the detector that onTouchEvent feeds.
     */
    private class gestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Halved to match the half-resolution bitmaps.
            tapX                    = (int) e.getX() / 2;
            tapY                    = (int) e.getY() / 2;
            return super.onSingleTapUp(e);
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Panning is locked while the implement is on. Otherwise it stops auto-follow and
            // moves the drag offset: at zoom 1 by half the scroll distance, at higher zoom by the
            // full distance, truncated into the int fields.
            if (!implementOn) {
                focusOnMachine              = false;
                if (zoom > 1) {
                    dragX                   -= distanceX;
                    dragY                   -= distanceY;
                }
                else {
                    dragX                   -= distanceX / 2;
                    dragY                   -= distanceY / 2;
                }
                drawGrid();
                drawMachine();
                drawCoverage();
            }
            return true;
        }
    }
}
