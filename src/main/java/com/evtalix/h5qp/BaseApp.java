/*
 * Routes requests from the game's web layer to native Android features and sends each answer back
 * through the main activity's JS callback. doJSRequest parses a JSON request holding a name, a
 * callbackId and an args array, then picks a handler by name. Most handlers reply with
 * toSendJsCallback(callbackId, payload, status, message), where status 0 with an empty message
 * marks success and each failure path has its own nonzero status. A few handlers never reply. The
 * single shared instance keeps the Application and Context from init and the MainWebView from
 * setMainActivity. Both must be set before the first request, because nearly every handler uses
 * mActivity and the device and app-name lookups read mContext.
 */
package com.evtalix.h5qp;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaDrm;
import android.media.MediaScannerConnection;
import android.media.UnsupportedSchemeException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.tools.SysTools;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import pub.devrel.easypermissions.EasyPermissions;

public class BaseApp {
    /**
     * Created on the first getInstance call and then shared by every caller, so state set through
     * init and setMainActivity is seen everywhere.
     */
    private static BaseApp mBaseApp = null;
    private Application mApp;
    private Context mContext;
    /**
     * Every handler calls back through this activity. shutdownApp is the only place that clears
     * it.
     */
    private MainWebView mActivity;
    /**
     * Filled by the first getDeviceInfo call and returned unchanged afterwards, so device
     * identifiers are read once per process.
     */
    private JSONObject mDeviceInfo;
    /**
     * Set by vibratingAlert whenever it starts a vibration. The next call reads it to cancel the
     * running vibration first.
     */
    private boolean bVibrating = false;

    public static BaseApp getInstance() {
        if (mBaseApp == null) {
            mBaseApp = new BaseApp();
        }
        return mBaseApp;
    }

    /**
     * Must run before getDeviceInfo or getBundleAndAppname, which read mContext rather than the
     * activity.
     */
    public void init(Application application, Context context) {
        mApp = application;
        mContext = context;
    }

    public void setMainActivity(MainWebView activity) {
        mActivity = activity;
    }

    public MainWebView getMainActivity() { return mActivity; }


    /**
     * Expects text such as {"name":"getVersion","callbackId":7,"args":[]}. The args key must be
     * present because its toJSONString is called without a check. Names match case-sensitively, so
     * "getversion" falls through to the default branch.
     */
    public void doJSRequest(String jsonString) {
        JSONObject object = JSONObject.parseObject(jsonString);
        String funcName = object.getString("name");
        int callbackId = object.getIntValue("callbackId");
        // Re-parsing args from its own JSON text gives a separate JSONArray. Handlers cast its
        // elements to String, Map or JSONObject, which matches what fastjson builds for JSON
        // strings and objects.
        JSONArray args = JSON.parseArray(object.getJSONArray("args").toJSONString());

        this.mActivity.myLog(funcName + "," + callbackId + "," + object.getJSONArray("args").toJSONString());

        switch (funcName) {
            case "getVersion":
                getVersion(callbackId);
                break;
            case "getDeviceType":
                getDeviceType(callbackId);
                break;
            case "getSupportedLoginType":
                getSupportedLoginType(callbackId);
                break;
            case "getSupportedPayType":
                getSupportedPayType(callbackId);
                break;
            case "getSupportedShareType":
                getSupportedShareType(callbackId);
                break;
            case "getParticleDownloadEnabled":
                getParticleDownloadEnabled(callbackId);
                break;
            case "getDownloadGameConfig":
                getDownloadGameConfig(callbackId);
                break;
            case "getSDK":
                getSDK(callbackId);
                break;
            case "getAgentId":
                getAgentId(callbackId);
                break;
            case "getSuperAgentId":
                getSuperAgentId(callbackId);
                break;
            case "getDomain":
                getDomain(callbackId);
                break;
            case "getMark":
                getMark(callbackId);
                break;
            case "getAppConfig":
                getAppConfig(callbackId);
                break;
            case "getSafeInset":
                getSafeInset(callbackId);
                break;
            case "getBundleAndAppname":
                getBundleAndAppname(callbackId);
                break;
            case "getDeviceInfo":
                getDeviceInfo(callbackId);
                break;
            case "getAppVer":
                getAppVer(callbackId);
                break;
            case "vibratingAlert":
                vibratingAlert();
                break;
            case "gameReady":
                gameReady();
                break;
            case "initTalkingData":
                initTalkingData(callbackId, args);
                break;
            case "downloadGame":
                downloadGame(callbackId, args);
                break;
            case "usrReg":
                usrReg();
                break;
            case "usrLogin":
                usrLogin(args);
                break;
            case "usrPay":
                usrPay(args);
                break;
            case "UnifiedLogin":
                UnifiedLogin(callbackId, args);
                break;
            case "UnifiedLogout":
                UnifiedLogout(callbackId, args);
                break;
            case "UnifiedCheckRealName":
                UnifiedCheckRealName(callbackId, args);
                break;
            case "UnifiedShare":
                UnifiedShare(callbackId, args);
                break;
            case "UnifiedSwitch":
                UnifiedSwitch(callbackId, args);
                break;
            case "UnifiedAction":
                UnifiedAction(callbackId, args);
                break;
            case "UnifiedPay":
                UnifiedPay(callbackId, args);
                break;
            case "UnifiedExit":
                UnifiedExit(callbackId, args);
                break;
            case "UnifiedSendUserInfo":
                UnifiedSendUserInfo(callbackId, args);
                break;
            case "deliverSuccess":
                deliverSuccess(callbackId, args);
                break;
            case "exit":
                exitApp();
                break;
            case "shutdownApp":
                shutdownApp();
                break;
            case "OpenWindow":
                OpenWindow(callbackId, args);
                break;
            case "OpenLifeWindow":
                OpenLifeWindow(callbackId, args);
                break;
            case "openWXMiniProgram":
                openWXMiniProgram(callbackId, args);
                break;
            case "openActivityPage":
                openActivityPage(args);
                break;
            case "openMissionPage":
                openMissionPage(args);
                break;
            case "openShopPage":
                openShopPage(args);
                break;
            case "openGameCenter":
                openGameCenter(args);
                break;
            case "orderComplete":
                orderComplete(callbackId, args);
                break;
            case "missionCompleted":
                missionCompleted(args);
                break;
            case "openRewardVideoAd":
                openRewardVideoAd(callbackId, args);
                break;
            case "OpenSystemBrowser":
                OpenSystemBrowser(callbackId, args);
                break;
            case "GetClipboard":
                GetClipboard(callbackId);
                break;
            case "SetClipboard":
                SetClipboard(callbackId, args);
                break;
            case "OpenClient":
                OpenClient(callbackId, args);
                break;
            case "saveImage":
                saveImage(callbackId, args);
                break;
            default:
                // An unknown name still answers, with status -1 and a localized message, so the
                // web side's pending callback is resolved. Handlers such as gameReady,
                // vibratingAlert, usrReg and the open*Page forwarders send no callback at all.
                this.mActivity.toSendJsCallback(callbackId, "", -1, this.mActivity.getResString("function_not_found"));
                break;
        }
    }

    ////////////////////////////////////////////全局函数区////////////////////////////////////////////

    public void gameReady() {
        // The loading overlay is cleared, detached from its parent and then destroyed, in that
        // order. Nulling the field afterwards makes a repeated gameReady skip this block.
        if (mActivity.loadingWebView != null) {
            mActivity.loadingWebView.clearHistory();
            ((ViewGroup) mActivity.loadingWebView.getParent()).removeView(mActivity.loadingWebView);
            mActivity.loadingWebView.destroy();
            mActivity.loadingWebView = null;
        }
        // The game view is made visible only after the overlay is gone, and then the activity is
        // told the game is ready.
        if (mActivity.webView != null)
            mActivity.webView.setVisibility(View.VISIBLE);
        mActivity.gameReady();
    }

    public void exitApp() {
        mActivity.exitGame();
    }

    public void shutdownApp() {
        // Brings the home screen to the front first, then finishes the activity and ends the
        // process.
        Intent intent= new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);

        if (null != mActivity) {
            mActivity.finish();
            mActivity = null;
        }
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    public void vibratingAlert() {
        // A vibration that is still running is cancelled before a new 500 ms one starts, so quick
        // repeated calls restart the buzz rather than queue it.
        if (bVibrating) {
            bVibrating = false;
            mActivity.vibrator.cancel();
        }
        bVibrating = true;
        mActivity.vibrator.vibrate(500);
    }

    public void getVersion(int callbackId) {
        mActivity.toSendJsCallback(callbackId, mActivity.apiVersion, 0, "");
    }

    public void getDeviceType(int callbackId) {
        mActivity.toSendJsCallback(callbackId, "android", 0, "");
    }

    public void getSupportedLoginType(int callbackId) {
        // The getters below read keys from appConfig. A missing key yields null from getString and
        // 0 from getIntValue, and that value is sent as the payload.
        String loginType = mActivity.appConfig.getString("loginType");
        mActivity.toSendJsCallback(callbackId, loginType, 0, "");
    }

    public void getSupportedPayType(int callbackId) {
        String payType = mActivity.appConfig.getString("payType");
        mActivity.toSendJsCallback(callbackId, payType, 0, "");
    }

    public void getSupportedShareType(int callbackId) {
        String shareType = mActivity.appConfig.getString("shareType");
        mActivity.toSendJsCallback(callbackId, shareType, 0, "");
    }

    public void getParticleDownloadEnabled(int callbackId) {
        mActivity.toSendJsCallback(callbackId, mActivity.bDynamic, 0, "");
    }

    public void getDownloadGameConfig(int callbackId) {
        // getConfig returns JSON text. It is parsed here so the web side receives an object rather
        // than a string.
        JSONObject obj = JSONObject.parseObject(mActivity.config.getConfig());
        mActivity.toSendJsCallback(callbackId, obj, 0, "");
    }

    public void getSDK(int callbackId) {
        mActivity.toSendJsCallback(callbackId, mActivity.sdk, 0, "");
    }

    public void getAgentId(int callbackId) {
        int agentId = mActivity.appConfig.getIntValue("agent");
        mActivity.toSendJsCallback(callbackId, agentId, 0, "");
    }

    public void getSuperAgentId(int callbackId) {
        int superAgentId = mActivity.appConfig.getIntValue("superAgent");
        mActivity.toSendJsCallback(callbackId, superAgentId, 0, "");
    }

    public void getDomain(int callbackId) {
        String domain = mActivity.appConfig.getString("domain");
        mActivity.toSendJsCallback(callbackId, domain, 0, "");
    }

    public void getMark(int callbackId) {
        String mark = mActivity.appConfig.getString("mark");
        mActivity.toSendJsCallback(callbackId, mark, 0, "");
    }

    public void getAppConfig(int callbackId) {
        mActivity.toSendJsCallback(callbackId, mActivity.appConfig, 0, "");
    }

    public void getAppVer(int callbackId) {
        // The "1.0.0" fallback is written back into the activity, so later callers see the same
        // value.
        if (mActivity.appVersionName == null)
            mActivity.appVersionName = "1.0.0";

        mActivity.toSendJsCallback(callbackId, mActivity.appVersionName, 0, "");
    }

    public void getDeviceInfo(int callbackId) {
        // A cached object is sent as is, so identifiers collected on the first call, including
        // empty ones, are never refreshed.
        if (mDeviceInfo != null) {
            mActivity.toSendJsCallback(callbackId, mDeviceInfo, 0, "");
            return;
        }
        mDeviceInfo = new JSONObject();
        mDeviceInfo.put("os", "android");

        String strIMEI = "";
        String drm = "";
        String strIMEI2 = "";
        // Without READ_PHONE_STATE, drm, imei and imei2 stay empty strings. oaid, android_id, mac
        // and ua are still filled in.
        if (EasyPermissions.hasPermissions(mActivity, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            // From API 29 on, a MediaDrm device property is read and both IMEI fields stay empty.
            if(Build.VERSION.SDK_INT >= 29) {
                // A fixed scheme UUID is built from two 64-bit halves. If the device does not
                // support that scheme, the constructor throws UnsupportedSchemeException and drm
                // stays "".
                UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
                // Get the drm object
                MediaDrm mediaDrm = null;
                try {
                    mediaDrm = new MediaDrm(WIDEVINE_UUID);
                    // Get the drm Id
                    byte[] drmId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
                    // Arrays.toString renders the bytes as signed decimals. For example, bytes {1,
                    // -2, 3} become "[1, -2, 3]".
                    drm = Arrays.toString(drmId);
                } catch (UnsupportedSchemeException e) {
                    e.printStackTrace();
                } finally {
                    // Closing in finally releases the MediaDrm object even when reading the
                    // property throws.
                    if (mediaDrm != null)
                        mediaDrm.close();
                }
            } else {
                // On API 26–28 the IMEI of slots 0 and 1 is read. On 23–25 getDeviceId is read per
                // slot. Below 23 there is a single getDeviceId, so imei2 stays "".
                if(Build.VERSION.SDK_INT >= 26){
                    strIMEI = telephonyManager.getImei(0);
                    strIMEI2 = telephonyManager.getImei(1);
                } else {
                    if(Build.VERSION.SDK_INT>=23){
                        strIMEI = telephonyManager.getDeviceId(0);
                        strIMEI2 = telephonyManager.getDeviceId(1);
                    } else {
                        strIMEI = telephonyManager.getDeviceId();
                    }
                }
            }
            // Null results from the telephony calls become "", so the JSON always holds strings
            // for both IMEI keys.
            if(strIMEI == null)
                strIMEI = "";
            if(strIMEI2 == null)
                strIMEI2 = "";
        }
        // The Android ID is read through mContext on every path, whether or not the permission is
        // granted.
        String strAndroidID = Settings.Secure.getString(mContext.getContentResolver(), "android_id");

        mDeviceInfo.put("drm", drm);
        mDeviceInfo.put("oaid", mActivity.oaid);
        mDeviceInfo.put("imei", strIMEI);
        mDeviceInfo.put("imei2", strIMEI2);
        mDeviceInfo.put("android_id", strAndroidID);
        mDeviceInfo.put("mac", SysTools.getMacAddress(mContext));
        mDeviceInfo.put("ua", SysTools.getUserAgent(mContext));

        mActivity.toSendJsCallback(callbackId, mDeviceInfo, 0, "");
    }

    /**
     * bundleid comes from the activity's applicationId field. appname is the package manager label
     * of the running package.
     */
    public void getBundleAndAppname(int callbackId) {
        JSONObject obj = new JSONObject();
        obj.put("bundleid", mActivity.applicationId);

        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = mContext.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(mActivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        obj.put("appname", applicationName);
        mActivity.toSendJsCallback(callbackId, obj, 0, "");
    }

    /**
     * Only the left and right insets are reported.
     */
    public void getSafeInset(int callbackId) {
        JSONObject obj = new JSONObject();
        obj.put("safeInsetLeft", mActivity.safeInsetLeft);
        obj.put("safeInsetRight", mActivity.safeInsetRight);
        mActivity.toSendJsCallback(callbackId, obj, 0, "");
    }

    public void downloadGame(int callbackId, List args) {
        // The first argument is the game identifier. Queue entries are named "game/" plus that
        // identifier. For example, url "slots" matches an entry named "game/slots", and the
        // request then returns without a callback.
        String url = (String) args.get(0);

        // Already queued: nothing to do
        for (int i = 0; i < mActivity.downloadQues.size(); i++) {
            if (mActivity.downloadQues.get(i).getName().equals("game/" + url)) {
                return;
            }
        }
        // The download is started before the activity is told about it. The activity receives the
        // original callbackId and args.
        DownloadGame downloader = new DownloadGame(mActivity, url);
        downloader.start();
        mActivity.downloadGame(callbackId, args);
    }

    /////////////////////////////////////////WebView函数区////////////////////////////////////////////

    public void UnifiedLogin(int callbackId, List args) {
        // args[0] is a map with a "channel" key. A set m3rdParty always wins whatever the channel.
        // "wx" is used only when weChat exists. Anything else falls back to the activity with the
        // full args list. channel must be present unless m3rdParty is set, because equals is
        // called on it.
        Map loginData = (Map) args.get(0);
        String channel = (String)loginData.get("channel");

        if (mActivity.m3rdParty != null) {
            mActivity.m3rdParty.Login(callbackId,loginData);
        } else if (channel.equals("wx") && mActivity.weChat != null) {
            mActivity.WeChat("Login", callbackId, loginData);
        } else
            mActivity.UnifiedLogin(callbackId, args);
    }

    public void UnifiedPay(int callbackId, List args) {
        // Unlike login, the channel is args[0] and the payment parameters are args[1]. The
        // "alipay" route checks no instance field before calling Alipay.
        String channel = (String) args.get(0);
        Map param = (Map) args.get(1);

        if (mActivity.m3rdParty != null) {
            mActivity.m3rdParty.Pay(callbackId, param);
        } else if (channel.equals("wx") && mActivity.weChat != null) {
            mActivity.WeChat("Pay", callbackId, param);
        } else if (channel.equals("alipay")){
            mActivity.Alipay("Pay", callbackId, param);
        } else
            mActivity.UnifiedPay(callbackId, args);
    }

    public void sdkPayEnd(Message msg) {
        // The message data bundle must carry "channel". Only an "alipay" result is handled, and it
        // is only logged.
        Bundle bundle = msg.getData();
        String channel = bundle.getString("channel");
        if (channel.equals("alipay")) {
            mActivity.myLog("alipay result:" + msg.obj.toString());
        }
    }

    public void UnifiedShare(int callbackId, List args) {
        // Uses the same priority as login: m3rdParty first, then "wx" when weChat exists,
        // otherwise the activity fallback.
        Map shareData = (Map) args.get(0);
        String channel = (String) shareData.get("channel");

        if (mActivity.m3rdParty != null) {
            mActivity.m3rdParty.Share(callbackId, shareData);
        } else if (channel.equals("wx") && mActivity.weChat != null) {
            mActivity.WeChat("Share", callbackId, shareData);
        } else
            mActivity.UnifiedShare(callbackId, args);
    }

    public void UnifiedLogout(int callbackId, List args) {
        // The third-party logout and exit take only the callbackId. The fallback still receives
        // the full args.
        if (mActivity.m3rdParty != null) {
            mActivity.m3rdParty.Logout(callbackId);
        } else
            mActivity.UnifiedLogout(callbackId, args);
    }

    public void UnifiedExit(int callbackId, List args) {
        if (mActivity.m3rdParty != null) {
            mActivity.m3rdParty.Exit(callbackId);
        } else
            mActivity.UnifiedExit(callbackId, args);
    }

    public void UnifiedSendUserInfo(int callbackId, List args) {
        // args[0] must be a map. It goes to m3rdParty when present, while the fallback gets the
        // whole list.
        Map map = (Map) args.get(0);
        if (mActivity.m3rdParty != null) {
            mActivity.m3rdParty.SendUserInfo(callbackId, map);
        } else
            mActivity.UnifiedSendUserInfo(callbackId, args);
    }

    public void UnifiedSwitch(int callbackId, List args) {
        Map map = (Map)args.get(0);
        if (mActivity.m3rdParty != null) {
            mActivity.m3rdParty.Switch(callbackId, map);
        } else
            mActivity.UnifiedSwitch(callbackId, args);
    }

    public void UnifiedAction(int callbackId, List args) {
        Map map = (Map)args.get(0);
        if (mActivity.m3rdParty != null) {
            mActivity.m3rdParty.Action(callbackId, map);
        } else
            mActivity.UnifiedAction(callbackId, args);
    }

    public void UnifiedCheckRealName(int callbackId, List args) {
        // Real-name checks always go to the activity, with no third-party route.
        mActivity.UnifiedCheckRealName(callbackId, args);
    }

    public void OpenWindow(int callbackId, List args) {
        // args[1] is optional and must be a JSONObject. It travels to InsideWebView as JSON text
        // under "extraData". No callback is sent.
        String url = (String) args.get(0);
        JSONObject extraData = null;
        if (args.size() > 1)
            extraData = (JSONObject) args.get(1);

        Intent intent = new Intent(mActivity, InsideWebView.class);
        intent.putExtra("url", url);
        if (extraData != null)
            intent.putExtra("extraData", extraData.toJSONString());
        mActivity.startActivity(intent);
    }

    public void OpenLifeWindow(int callbackId, List args) {
        // The flag is set before launching. While it stays true, further calls return without
        // opening a second window.
        if (mActivity.bOpenWebView)
            return;
        mActivity.bOpenWebView = true;

        // The cast relies on args being the JSONArray built in doJSRequest.
        JSONObject param = ((JSONArray) args).getJSONObject(0);

        Intent intent;
        String mode = param.getString("mode");
        // Only mode "local" picks LocalGameWebView. Any other value, or no mode, opens
        // LiveVideoWebView. The result returns to mActivity under request code 998.
        if (mode != null && mode.equals("local"))
            intent = new Intent(mActivity, LocalGameWebView.class);
        else
            intent = new Intent(mActivity, LiveVideoWebView.class);

        intent.putExtra("data", param.toString());
        mActivity.startActivityForResult(intent, 998);
    }

    public void OpenSystemBrowser(int callbackId, List args) {
        String url = (String) args.get(0);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        // If no app can view the URI, startActivity throws and status 1 is reported. A successful
        // launch sends no callback.
        try {
            mActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            mActivity.toSendJsCallback(callbackId, "", 1, mActivity.getResString("not_open_http_chk"));
        }
    }

    public void openWXMiniProgram(int callbackId, List args) {
        Map map = (Map) args.get(0);
        mActivity.WeChat("OpenMiniProgram", callbackId, map);
    }

    public void GetClipboard(int callbackId) {
        // Failure statuses: 1 means no clipboard API, 2 means no primary clip, 3 means the clip is
        // null, 4 means no items or MIME types, and 5 means the first type is not plain text.
        if (Build.VERSION.SDK_INT < 11) {
            mActivity.toSendJsCallback(callbackId, mActivity.getResString("sys_no_cli"), 1, mActivity.getResString("sys_no_cli"));
            return;
        }
        // 得到剪贴板管理器
        ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (!cmb.hasPrimaryClip()) {
            mActivity.toSendJsCallback(callbackId, mActivity.getResString("no_data"), 2, mActivity.getResString("no_data"));
            return;
        }
        ClipData clipData = cmb.getPrimaryClip();
        if (clipData == null) {
            mActivity.toSendJsCallback(callbackId, mActivity.getResString("no_data"), 3, mActivity.getResString("no_data"));
            return;
        }
        Map outLink = null;
        // Only the first item and the first MIME type are checked. A clip whose first type is HTML
        // therefore gets status 5 even if it also holds text.
        if (clipData.getItemCount() > 0 && clipData.getDescription().getMimeTypeCount() > 0) {
            // 从数据集中获取（粘贴）第一条文本数据
            ClipData.Item item = clipData.getItemAt(0);
            if (clipData.getDescription().getMimeType(0).equals(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                outLink = new HashMap();
                outLink.put("type", "text");
                // The value is the item's CharSequence as returned, placed in the map unchanged.
                outLink.put("value", item.getText());
            }
            if (outLink == null)
                mActivity.toSendJsCallback(callbackId, mActivity.getResString("no_data_type"), 5, mActivity.getResString("no_data_type"));
            else
                mActivity.toSendJsCallback(callbackId, outLink, 0, "");
            return;
        }
        mActivity.toSendJsCallback(callbackId, mActivity.getResString("no_data"), 4, mActivity.getResString("no_data"));
    }

    public void SetClipboard(int callbackId, List args) {
        // Failure statuses: 1 means no clipboard API, 2 means the application is missing, and 3
        // means no ClipData was created.
        String str = (String) args.get(0);
        if (Build.VERSION.SDK_INT < 11) {
            String errMsg = mActivity.getResString("sys_no_cli");
            mActivity.toSendJsCallback(callbackId, errMsg, 1, errMsg);
            return;
        }

        if (mActivity.getApplication() == null) {
            String errMsg = mActivity.getResString("app_status_err");
            mActivity.toSendJsCallback(callbackId, errMsg, 2, errMsg);
            return;
        }

        // 创建普通字符型ClipData
        ClipData mClipData = ClipData.newPlainText("text", str);
        if (mClipData != null) {
            // 将ClipData内容放到系统剪贴板里。
            ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(mClipData);
            mActivity.toSendJsCallback(callbackId, "", 0, "");
        } else {
            String errMsg = mActivity.getResString("no_data_type");
            mActivity.toSendJsCallback(callbackId, errMsg, 3, errMsg);
        }
    }

    public void OpenClient(int callbackId, List args) {
        String type = (String)args.get(0);
        // An unknown type leaves packageName "". A package with no launch intent then makes
        // startActivity throw, and the user sees a toast. The web side gets no callback on any
        // path.
        String packageName = "";
        String appName = "";
        if (type.equals("wechat")) {
            packageName = "com.tencent.mm";
            appName = "微信";
        } else if (type.equals("alipay")) {
            packageName = "com.eg.android.AlipayGphone";
            appName = "支付宝";
        } else if (type.equals("qq")) {
            packageName = "com.tencent.mobileqq";
            appName = "QQ";
        }
        try {
            Intent intent = mActivity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
            mActivity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(mActivity, mActivity.getResString("phone_no_install")+appName+"，"+mActivity.getResString("install_use"), Toast.LENGTH_SHORT).show();
        }
    }

    public void initTalkingData(int callbackId, List args) {
        String appKey = (String) args.get(0);

        // The channel passed to TalkingData is the meta-data value followed by mActivity.channel.
        // For example, "store" and "12" give "store12".
        String talkingDataChannel = (String) SysTools.GetMetaData("appinfo.talkingdatachannel");
        TalkingDataGA.init(mActivity, appKey, talkingDataChannel + mActivity.channel);
    }

    public void saveImage(int callbackId, List args) {
        // imgpath takes precedence. base64Data is decoded only when imgpath is absent. If both are
        // missing, status 1 is returned.
        Map image = (Map) args.get(0);
        String imgPath = (String) image.get("imgpath");
        String base64Data = (String) image.get("base64Data");
        if (imgPath == null && base64Data == null) {
            mActivity.toSendJsCallback(callbackId, "", 1, mActivity.getResString("incomplete_parameters"));
            return;
        }
        Bitmap bitmap = null;
        if (imgPath != null) {
            // The relative path is appended to gamePath. A path that escapes the game directory is
            // not loaded, so the bitmap stays null and status 2 is returned.
            String fullPath = mActivity.gamePath + imgPath;
            if (isInsideDir(String.valueOf(mActivity.gamePath), fullPath))
                bitmap = SysTools.getImageFromFile(fullPath);
        } else if (base64Data != null) {
            byte[] buff = Base64.decode(base64Data, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length);
        }
        if (bitmap == null) {
            mActivity.toSendJsCallback(callbackId, "", 2, mActivity.getResString("no_img"));
            return;
        }

        // Without storage permission, the request is triggered and status 3 is returned at once.
        // Saving needs a new call after the grant.
        if (!EasyPermissions.hasPermissions(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mActivity.checkPermission(mActivity.getResString("missing_permission"), 1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            mActivity.toSendJsCallback(callbackId, "", 3, mActivity.getResString("allow_permission_save"));
            return;
        }

        Uri uriFileUrl = null;
        String savedPath = null;
        // insertImage returns null on failure. The media directory repair is tried, then one more
        // insert. Failing that, the bitmap is written directly by _saveImage.
        String insertUrl = MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), bitmap, "", "");
        if (insertUrl == null) {
            if (SysTools.fixMediaDir()) { // 修复
                insertUrl = MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), bitmap, "", "");
                if (insertUrl != null)
                    uriFileUrl = Uri.parse(insertUrl);
                else
                    savedPath = _saveImage(bitmap);
            } else {
                savedPath = _saveImage(bitmap);
            }
        } else {
            uriFileUrl = Uri.parse(insertUrl);
        }

        // Status 4 is returned only when neither a MediaStore URI nor a written file path exists.
        if (uriFileUrl == null && savedPath == null) {
            mActivity.toSendJsCallback(callbackId, "", 4, mActivity.getResString("save_img_failed"));
            return;
        }
        String filePath = savedPath == null ? SysTools.getFilePathByUri(uriFileUrl) : savedPath;
        // The scan is requested with an empty listener. Success is reported right away, without
        // waiting for the scan to finish.
        MediaScannerConnection.scanFile(mActivity, new String[]{filePath},
                null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
        mActivity.toSendJsCallback(callbackId, "", 0, "");
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. With base "/data/game",
     * the path "/data/game/../x.png" becomes "/data/x.png" and is rejected. The trailing separator
     * in the prefix stops "/data/gameX/a.png" from matching. An IOException counts as outside.
     */
    private static boolean isInsideDir(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 under DCIM/Camera on external storage, using a
     * random UUID as the file name. Returns that path, or null when storage is not mounted or the
     * write throws.
     */
    private String _saveImage(Bitmap bitmap) {
        String savePath;
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            savePath = Environment.getExternalStorageDirectory()
                    + "/DCIM/Camera/";
        }
        else {
            mActivity.myLog("无法读写");
            return null;
        }

        String fileName = UUID.randomUUID().toString();

        File filePath = new File(savePath + fileName + ".jpg");

        try (FileOutputStream outputStream = new FileOutputStream(filePath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            return savePath + fileName + ".jpg";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void usrReg() {
        // The analytics account is set to TalkingData's device id before the registration is
        // forwarded to the activity.
        TDGAAccount.setAccount(TalkingDataGA.getDeviceId(mActivity));
        mActivity.usrReg();
    }

    public void usrLogin(List args) {
        // This and the forwarders below pass the request to the activity unchanged. Any reply to
        // the web side comes from there.
        mActivity.usrLogin(args);
    }

    public void usrPay(List args) {
        mActivity.usrPay(args);
    }

    public void deliverSuccess(int callbackId, List args) {
        mActivity.deliverSuccess(callbackId, args);
    }

    public void openActivityPage(List args) {
        mActivity.openActivityPage(args);
    }

    public void openMissionPage(List args) {
        mActivity.openMissionPage(args);
    }

    public void openShopPage(List args) {
        mActivity.openShopPage(args);
    }

    public void orderComplete(int callbackId, List args) {
        mActivity.orderComplete(callbackId, args);
    }

    public void missionCompleted(List args) {
        mActivity.missionCompleted(args);
    }

    public void openGameCenter(List args) {
        mActivity.openGameCenter(args);
    }

    public void openRewardVideoAd(int callbackId, List args) {
        mActivity.openRewardVideoAd(callbackId, args);
    }
}
