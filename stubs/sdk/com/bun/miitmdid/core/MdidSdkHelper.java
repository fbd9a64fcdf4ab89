// Stand-in for the MDID (OAID) device-id service, which no registry serves: it derives the ids
// from the device (ANDROID_ID, model and build) and the app, and answers at once.
package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

import java.util.UUID;

public class MdidSdkHelper {
    public static int InitSdk(final Context context, boolean isLogOn, IIdentifierListener listener) {
        final String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + Build.MODEL + Build.FINGERPRINT;
        // Reports support on every device; the real SDK can report false where the device has no
        // OAID.
        listener.OnSupport(true, new IdSupplier() {
            public String getOAID() { return id(device); }
            public String getVAID() { return id(device + context.getPackageName()); }
            public String getAAID() { return id(device + context.getPackageName() + "aaid"); }
        });
        return 0;
    }

    private static String id(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes()).toString();
    }
}
