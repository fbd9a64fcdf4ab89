/*
 * Static device and media helpers. init keeps a context for the helpers that take none,
 * GetMetaData and getFilePathByUri, so H5Application calls it at startup before they are used; the
 * other helpers take a Context or need none.
 */
package com.evtalix.h5qp.gtea.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebSettings;

import java.io.File;

public class SysTools {
    private static Context mContext;

    public static void init(Context context) {
        mContext = context;
    }

    public static String getMacAddress(Context context) {
        // The application context is used for the Wi-Fi service, whatever context is passed.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        // Gives "" when the Wi-Fi service, its connection info or the address is missing.
        return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
    }

    public static String getUserAgent(Context context) {
        // The WebView's default user agent string for this device.
        return WebSettings.getDefaultUserAgent(context);
    }

    /** A meta-data value of the app's manifest, or null. */
    public static Object GetMetaData(String name) {
        // Any failure, including an app with no meta-data block, gives null.
        try {
            return mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.get(name);
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap getImageFromFile(String path) {
        // Gives null when the file cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /** Makes the camera folder that MediaStore saves pictures in. */
    public static boolean fixMediaDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // True when the folder already exists or was just made.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static String getFilePathByUri(Uri uri) {
        // A null uri gives null without a query.
        if (uri == null) {
            return null;
        }
        // Asks the content resolver for the DATA column of the first row; try-with-resources
        // closes the cursor.
        try (Cursor cursor = mContext.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            // Null when there is no cursor or no row.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
