package tech.i4m.seederV2_sandalwood;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's ShadowToast.makeText never creates a view, so toast.getView() is always null.
 * A real device gives apps targeting SDK <= 29 the legacy text view; do the same here.
 * Registered in src/test/resources/robolectric.properties (shadows=...).
 */
@Implements(Toast.class)
public class LegacyToastShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        toast.setView(ToastPresenter.getTextToastView(context, text));
        return toast;
    }

    // ShadowToast's int variant calls ShadowToast.makeText(CharSequence) statically, bypassing the one above.
    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getText(resId), duration);
    }
}
