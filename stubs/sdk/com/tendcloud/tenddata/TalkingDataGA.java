// Stand-in for the TalkingData game analytics SDK (not served): keeps what it is given.
package com.tendcloud.tenddata;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class TalkingDataGA {
    public static String appId, channelId;

    /**
     * Only stores the ids; the real init also starts sending analytics.
     */
    public static void init(Context context, String appId, String channelId) {
        TalkingDataGA.appId = appId;
        TalkingDataGA.channelId = channelId;
    }

    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes((androidId + android.os.Build.FINGERPRINT).getBytes()).toString();
    }
}
