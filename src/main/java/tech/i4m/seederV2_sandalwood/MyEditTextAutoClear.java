package tech.i4m.seederV2_sandalwood;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * The EditText of every input. Closing the keyboard with Back drops the focus, so the fragments'
 * hasFocus() guards let ECU readings refresh the field again.
 */
public class MyEditTextAutoClear extends AppCompatEditText {

    public MyEditTextAutoClear(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
