package tech.i4m.seederV2_sandalwood;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the active product's name, calibration factor and last calibration sample. It takes JSON
 * from broadcasts with the "productScreen" action (or from the "data" argument) and sends edits
 * through dataPasser as JSON strings.
 */
public class ProductScreen extends Fragment {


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
    /**
     * Only broadcasts with this action reach the receiver. The JSON text must be in the "data"
     * string extra.
     */
    private IntentFilter filter = new IntentFilter("productScreen");

    // init dynamic memory
    private ArrayList<String> storedProducts = new ArrayList<>();
    /**
     * Each value is the calibration factor times 100 and is shown divided by 100. For example, 250
     * is displayed as 2.50.
     */
    private ArrayList<Double> storedCals = new ArrayList<>();
    /**
     * Index into both storedProducts and storedCals. It stays 0 until a message carries
     * "productPointer".
     */
    private int productPointer = 0;
    /**
     * Sample mass in kg times 100000. For example, 1250000 is 12.50 kg. A value of 0 disables
     * recalculation from a new sample.
     */
    private double calSampleKgX100000 = 0;
    /**
     * Swath width times 100. It is never shown here, only stored and re-sent after name and cal
     * factor edits.
     */
    private int swathWidthX100 = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_screen, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // allow super class to onViewCreated
        super.onViewCreated(view, savedInstanceState);

        // display any data passed upon instantiation
        String jsonString = getArguments().getString("data");
        // A null or empty argument is skipped, so the fields stay blank until the first broadcast.
        if (!TextUtils.isEmpty(jsonString)) {
            showReadings(jsonString);
        }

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

        // send message to cancel hydraulic test run
        int postID = getContext().getResources().getInteger(R.integer.cancelHydTests);
        String jsonString = MyJsonHandler.getJsonString(postID);
        dataPasser.communicate(jsonString);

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
    private void showReadings(final String jsonString) {

        // run on ui thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any failure is logged and the rest of this message is dropped. This covers bad
                // JSON, a pointer outside a list, or a missing view. Fields already set by then
                // keep their new values.
                try {

                    // build json object from json string
                    JSONObject ecuData = new JSONObject(jsonString);

                    // initialise booleans
                    boolean forceDisplayUpdate = false;

                    // check if product pointer was passed
                    if (ecuData.has("productPointer")){

                        // catch any change in ecu data
                        int newProductPointer = ecuData.getInt("productPointer");
                        // productPointer is read before the other keys so that a product change
                        // overwrites every field in the same message. Without a change, a focused
                        // field keeps the text the user is typing.
                        if (!(newProductPointer == productPointer)) {
                            productPointer = newProductPointer;
                            forceDisplayUpdate = true;
                        }

                    }

                    // check if stored products was passed
                    if (ecuData.has("storedProducts")){

                        // clear dynamic memory
                        storedProducts.clear();

                        // extract json array
                        JSONArray productsJson = ecuData.getJSONArray("storedProducts");

                        // populate dynamic memory from json array
                        int count = productsJson.length();
                        for(int i=0;i<count;i++) {
                            String product = productsJson.getString(i);
                            storedProducts.add(product);
                        }

                        // get active product
                        String activeProduct = storedProducts.get(productPointer);

                        // display data
                        MyEditTextAutoClear etProductName = getView().findViewById(R.id.editTextProductName);
                        if ((forceDisplayUpdate) || (!etProductName.hasFocus())) {
                            etProductName.setText(activeProduct);
                        }

                    }

                    // check if stored cals was passed
                    if (ecuData.has("storedCals")){

                        // clear dynamic memory
                        storedCals.clear();

                        // extract json array
                        JSONArray calsJson = ecuData.getJSONArray("storedCals");

                        // populate dynamic memory from json array
                        int count = calsJson.length();
                        for(int i=0;i<count;i++) {
                            double cal = calsJson.getDouble(i);
                            storedCals.add(cal);
                        }

                        // get active cal
                        double activeCal = storedCals.get(productPointer);
                        // The stored value is times 100. For example, 200 becomes 2.00.
                        activeCal /= 100;

                        // display data
                        MyEditTextAutoClear etCal = getView().findViewById(R.id.editTextProductCalFactor);
                        if ((forceDisplayUpdate) || (!etCal.hasFocus())) {
                            // Locale.US keeps a dot decimal separator, so the text parses with
                            // Double.parseDouble when the user edits it.
                            etCal.setText(String.format(Locale.US, "%.2f", activeCal));
                        }

                    }

                    // check if cal sample was passed
                    if (ecuData.has("calSampleKgX100000")){

                        calSampleKgX100000 = ecuData.getDouble("calSampleKgX100000");

                        // display data
                        MyEditTextAutoClear etCalSample = getView().findViewById(R.id.editTextProductCalSample);
                        if ((forceDisplayUpdate) || (!etCalSample.hasFocus())) {
                            // For example, 1250000 / 100000 displays as 12.50.
                            etCalSample.setText(String.format(Locale.US, "%.2f", (calSampleKgX100000 / 100000)));
                        }

                    }

                    // check if swath width was passed
                    if (ecuData.has("swathWidthX100")){

                        swathWidthX100 = ecuData.getInt("swathWidthX100");

                    }

                } catch (Exception e) {
                    Log.d("console","error at showReadings\n" + e);
                }
            }
        });

    }

    // handle inputs
    private void initInputs() {

        // init button product select
        Button btnProductSelect = getView().findViewById(R.id.buttonProductSelect);
        btnProductSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // open product select dialog
                productSelect();

            }
        });

        // init edit text product name
        MyEditTextAutoClear etProductName = getView().findViewById(R.id.editTextProductName);
        // Done sends the whole field text as the name of the product at productPointer. Returning
        // false lets the default Done handling run.
        etProductName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // check value entered
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // send message: set product name
                    String newProductName = etProductName.getText().toString();
                    int postID = getContext().getResources().getInteger(R.integer.productName);
                    String jsonString = MyJsonHandler.getJsonStringProduct(postID, productPointer, newProductName);
                    dataPasser.communicate(jsonString);

                    // clear focus
                    etProductName.clearFocus();

                    // send the width command after a short delay
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The last received swath width is re-sent 200 ms after the name. Failures are
                    // swallowed, such as getContext() returning null once the fragment has
                    // detached.
                    handler.postDelayed(() -> {
                        try {

                            // send message: set width
                            int widthID = getContext().getResources().getInteger(R.integer.swathWidth);
                            String setWidthCommand = MyJsonHandler.getJsonString(widthID, swathWidthX100);
                            dataPasser.communicate(setWidthCommand);

                        } catch (Exception e) {}
                    }, 200);

                }

                // return false
                return false;
            }
        });

        // init edit text product cal factor
        MyEditTextAutoClear etCalFactor = getView().findViewById(R.id.editTextProductCalFactor);
        etCalFactor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // check value entered
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // get new cal factor
                    String text = etCalFactor.getText().toString();
                    double newCalFactor = 0;
                    // Text that is no number, such as a lone '.', sends nothing.
                    try {
                        if (!TextUtils.isEmpty(text)) {newCalFactor = Double.parseDouble(text);}
                    } catch (NumberFormatException e) {etCalFactor.clearFocus(); return false;}
                    // Rounded to the nearest hundredth. For example, 2.3 is sent as 230. Empty
                    // text sends 0.
                    int newCalFactorX100 = (int)Math.round(100 * newCalFactor);

                    // send message: set cal factor
                    int postID = getContext().getResources().getInteger(R.integer.productCalFactor);
                    String jsonString = MyJsonHandler.getJsonStringProduct(postID, productPointer, newCalFactorX100);
                    dataPasser.communicate(jsonString);

                    // clear focus
                    etCalFactor.clearFocus();

                    // send the width command after a short delay
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        try {

                            // send message: set width
                            int widthID = getContext().getResources().getInteger(R.integer.swathWidth);
                            String setWidthCommand = MyJsonHandler.getJsonString(widthID, swathWidthX100);
                            dataPasser.communicate(setWidthCommand);

                        } catch (Exception e) {}
                    }, 200);

                }

                // return false
                return false;
            }
        });

        // init button product new sample
        Button btnNewSample = getView().findViewById(R.id.buttonProductNewSample);
        // The sample total is zeroed before the dialogs start, so the amount entered later refers
        // only to this run.
        btnNewSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // send message: zero calibration sample
                int postID = getContext().getResources().getInteger(R.integer.zeroCalSample);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);

                // send dialog: new sample
                newSampleDialog();

            }
        });

        // init edit text product cal sample
        MyEditTextAutoClear etCalSample = getView().findViewById(R.id.editTextProductCalSample);
        etCalSample.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // check value entered
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // get new cal sample
                    String text = etCalSample.getText().toString();

                    // only run this code when there is actually text and calSampleKgX100000 is not 0
                    if ((!TextUtils.isEmpty(text)) && (calSampleKgX100000 != 0)) {

                        // calSampleKgX100000 has been multiplied by 100000
                        // now multiply newCalSampleKg by 100000
                        // Text that is no number, such as a lone '.', sends nothing.
                        double newCalSampleKgX100000;
                        try {newCalSampleKgX100000 = 100000 * Double.parseDouble(text);}
                        catch (NumberFormatException e) {etCalSample.clearFocus(); return false;}

                        // adjust cal factor based on ratio of old and new cal sample
                        // eg old cal sample was 20, new cal sample is 8
                        // old cal factor was 2, new cal factor becomes 2 * 8 / 20 = 0.8
                        double calAdjust = (newCalSampleKgX100000 / calSampleKgX100000);
                        // In stored units: a cal of 200 (2.00), an old sample of 2000000 (20 kg)
                        // and an entry of 8 (800000) give calAdjust 0.4 and a new cal of 80
                        // (0.80).
                        double currentCalFactorX100 = storedCals.get(productPointer);
                        double newCalFactorX100 = currentCalFactorX100 * calAdjust;

                        // send message: set calibration sample
                        int postID = getContext().getResources().getInteger(R.integer.setCalSample);
                        // Both values are truncated to int. The entered amount is sent as the new
                        // sample alongside the scaled cal factor.
                        String jsonString = MyJsonHandler.getJsonStringCalSample(postID, productPointer, (int)newCalFactorX100, (int)newCalSampleKgX100000);
                        dataPasser.communicate(jsonString);

                    }

                    // clear focus
                    etCalSample.clearFocus();

                }

                // return false
                return false;
            }
        });

        // init info alert: Product Name
        View.OnClickListener infoAlertProductName = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // init dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // set message
                String alertMessage = "There are 20 products.\n\n" +
                        "Tap Select, scroll up or down and tap a product name to select one.\n\n" +
                        "Tap any field to edit.";
                builder.setMessage(alertMessage);

                // show the dialog
                MyDialogHandler.showDialog(builder, null, 1000, 6000, true);

            }
        };
        getView().findViewById(R.id.textViewProductName).setOnClickListener(infoAlertProductName);

        // init info alert: Cal Factor
        View.OnClickListener infoAlertCalFactor = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // init dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // set message
                String alertMessage = "Increasing the calibration factor increases the seed output.";
                builder.setMessage(alertMessage);

                // show the dialog
                MyDialogHandler.showDialog(builder, null, 1000, 4000, true);

            }
        };
        getView().findViewById(R.id.textViewProductCalFactor).setOnClickListener(infoAlertCalFactor);

        // init info alert: New Sample
        View.OnClickListener infoAlertNewSample = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // init dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // set message
                String alertMessage = "To calibrate:\n\n" +
                        "1. Start a new sample.\n\n" +
                        "2. Go seeding, or manually run out some product.\n\n" +
                        "3. Come back to this page. In the amount dispensed field, enter the actual kg that went out.";
                builder.setMessage(alertMessage);

                // show the dialog
                MyDialogHandler.showDialog(builder, null, 1000, 10000, true);

            }
        };
        getView().findViewById(R.id.textViewProductNewSample).setOnClickListener(infoAlertNewSample);

    }

    // product select
    private void productSelect() {
        try {

            // build single choice dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // create dynamic memory list from stored products
            List<String> names = new ArrayList<>();
            // The names are copied so the adapter does not hold storedProducts, which is cleared
            // and refilled on every message.
            for(String product : storedProducts) {
                names.add(product);
            }

            // create array adapter
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView textView = (TextView) super.getView(position, convertView, parent);
                    // The text size is in sp, while setHeight is in pixels.
                    textView.setTextSize(28);
                    textView.setHeight(100);
                    return textView;
                }
            };

            // prepare single choice items
            builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                    // only process entries 0 to 19
                    if ((which >= 0) && (which < 20)) {

                        // send message: set product pointer
                        int postID = getContext().getResources().getInteger(R.integer.productPointer);
                        String jsonString = MyJsonHandler.getJsonString(postID, which);
                        dataPasser.communicate(jsonString);

                    }

                    // auto-cancel
                    dialogInterface.cancel();

                }
            });

            // create the dialog
            AlertDialog dialog = builder.create();

            // set the gravity
            dialog.getWindow().setGravity(Gravity.TOP);

            // show the dialog
            dialog.show();

        } catch (Exception e) {
            Log.d("console","error at productSelect", e);
        }
    }

    // dialog: new sample
    private void newSampleDialog() {

        // init dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // set message
        String alertMessage = "Would you like to run the meter now?";
        builder.setMessage(alertMessage);

        // set buttons
        builder.setNegativeButton("No", null);
        // "Yes" continues the calibration run: manual motor command, then the stop prompt.
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                // send dialog: enter manual command
                manualCommandDialog();

            }
        });

        // set additional properties and launch the dialog
        MyDialogHandler.showDialog(builder, null, 1100, null, true);

    }

    // dialog: enter manual command
    private void manualCommandDialog() {

        // init dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // set message
        String alertMessage = "Send a manual command to the motor";
        builder.setMessage(alertMessage);

        // init edit text
        final EditText editText = new EditText(getActivity());
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setHint("Enter a value from 1 to 100");

        // set buttons
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                // get new command
                String newText = editText.getText().toString();
                // Empty input sends 0. Values above 100 are clamped to 100. There is no lower
                // clamp.
                int newValveCommand = 0;
                // Digits too many for an int are above the clamp.
                try {
                    if (!TextUtils.isEmpty(newText)) {newValveCommand = Integer.parseInt(newText);}
                } catch (NumberFormatException e) {newValveCommand = 100;}
                if (newValveCommand > 100) {newValveCommand = 100;}

                // valve command
                int postID = getContext().getResources().getInteger(R.integer.setManualValveCommand);
                String jsonString = MyJsonHandler.getJsonString(postID, newValveCommand);
                dataPasser.communicate(jsonString);

                // send dialog: stop belt
                stopBeltDialog();

            }
        });

        // set additional properties and launch the dialog
        MyDialogHandler.showDialog(builder, editText, 1100, null, true);

    }

    // dialog: stop belt
    private void stopBeltDialog() {

        // init dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // set message
        String alertMessage = "Stop running the motor when ready and enter the kgs in the Amount dispensed field";
        builder.setMessage(alertMessage);

        // set buttons
        builder.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                // send message: cancel all test runs
                int postID = getContext().getResources().getInteger(R.integer.cancelHydTests);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);

            }
        });

        // set additional properties and launch the dialog
        MyDialogHandler.showDialog(builder, null, 1100, null, false);

    }

}
