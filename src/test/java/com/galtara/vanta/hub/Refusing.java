package com.galtara.vanta.hub;

import android.content.ContentResolver;
import android.provider.Settings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/** Settings as an app without WRITE_SECURE_SETTINGS sees them: every write is refused. */
public class Refusing {
    @Implements(Settings.Global.class)
    public static class Global extends ShadowSettings.ShadowGlobal {
        @Implementation
        protected static boolean putString(ContentResolver cr, String name, String value) {
            throw new SecurityException(name);
        }

        @Implementation
        protected static boolean putFloat(ContentResolver cr, String name, float value) {
            throw new SecurityException(name);
        }
    }

    @Implements(Settings.Secure.class)
    public static class Secure extends ShadowSettings.ShadowSecure {
        @Implementation
        protected static boolean putString(ContentResolver cr, String name, String value) {
            throw new SecurityException(name);
        }
    }
}
