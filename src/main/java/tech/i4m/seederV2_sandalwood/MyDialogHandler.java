package tech.i4m.seederV2_sandalwood;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Shows the help and calibration dialogs at the top of the screen, like
 * SetupDeviceScreen.showDialogAutoClose.
 */
public class MyDialogHandler {

    /**
     * view is an input to show in the dialog, or null. The dialog closes itself after autoCloseMs
     * unless that is null.
     */
    public static void showDialog(AlertDialog.Builder builder, EditText view, int widthPx, Integer autoCloseMs, boolean cancelable) {
        if (view != null) {
            builder.setView(view);
        }
        builder.setCancelable(cancelable);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.TOP);
        dialog.show();
        dialog.getWindow().setLayout(widthPx, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView textView = dialog.findViewById(android.R.id.message);
        textView.setTextSize(30);

        if (autoCloseMs != null) {
            new Handler(Looper.getMainLooper()).postDelayed(dialog::dismiss, autoCloseMs);
        }
    }
}
