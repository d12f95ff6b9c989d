package tech.i4m.seederV2_sandalwood;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no media provider, so getRingtone gives null; a device gives the sound. */
@Implements(RingtoneManager.class)
public class DeviceRingtoneShadow {
    @Implementation
    protected static Ringtone getRingtone(Context context, Uri ringtoneUri) {
        return new Ringtone(context, false);
    }
}
