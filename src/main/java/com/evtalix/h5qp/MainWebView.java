/*
 * Hosts the game WebView and a loading WebView stacked in one FrameLayout, holds the settings read
 * from H5Application.config, and owns the plug-ins the page uses. Page requests arrive through
 * postMessage and are sent by BaseApp.doJSRequest, on the UI thread, to the public methods here,
 * which answer with toSendJsCallback or callJSFunction. Game downloads share downloadQues and
 * downloadCallbacks with DownloadGame threads, and GameConfig keeps what has been unpacked.
 * onCreate fills the public fields that the rest of the app reads.
 */
package com.evtalix.h5qp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.tools.OaidHelper;
import com.evtalix.h5qp.plugin.Alipay;
import com.evtalix.h5qp.plugin.Suye;
import com.evtalix.h5qp.plugin.ThirdParty;
import com.evtalix.h5qp.plugin.WeChat;
import com.iqiyi.qilin.trans.report.EventReporter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The launcher: the game page in a WebView, under a loading page until the game is ready. The page
 * calls native code through AndroidBridge.postMessage.
 */
public class MainWebView extends DynamicBaseWebViewActivity {
    public WebView loadingWebView;
    public JSONObject appConfig;
    public String apiVersion, sdk, channel, appVersionName, applicationId;
    public String oaid = "";
    /**
     * From the dynamic setting; false when absent.
     */
    public boolean bDynamic;
    /**
     * Reset to false when the activity started with request code 998 returns.
     */
    public boolean bOpenWebView = false;
    /**
     * Pixel widths of the display cutout on each side; they stay 0 below API 28 or with no cutout.
     */
    public int safeInsetLeft = 0, safeInsetRight = 0;
    /**
     * Ends with a slash, so game names are appended directly.
     */
    public String gamePath;
    public GameConfig config;
    /**
     * Download threads in flight; DownloadGame adds itself on construction and removes itself when
     * run ends.
     */
    public final List<Thread> downloadQues = new CopyOnWriteArrayList<>();
    /**
     * Game name to the page's callback id; DownloadGame takes the id out once, when it answers.
     */
    public final Map<String, Integer> downloadCallbacks = new ConcurrentHashMap<>();
    public Vibrator vibrator;
    public ThirdParty m3rdParty;
    public WeChat weChat;
    /**
     * Made on the first Alipay call.
     */
    private Alipay alipay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first so BaseApp, WXEntryActivity and LocalGameWebView can reach this
        // activity.
        BaseApp.getInstance().setMainActivity(this);
        // Already filled by H5Application.onCreate, which stops the app if it cannot.
        appConfig = H5Application.config;
        apiVersion = appConfig.getString("apiVersion");
        sdk = appConfig.getString("sdk");
        channel = appConfig.getString("channel");
        bDynamic = appConfig.getBooleanValue("dynamic");
        applicationId = getPackageName();
        try {
            // appVersionName stays null if the lookup fails.
            appVersionName = getPackageManager().getPackageInfo(applicationId, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            myLog("no package info: " + e);
        }
        // The files dir plus /games/, trailing slash included.
        gamePath = getFilesDir() + "/games/";
        config = new GameConfig(gamePath);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The third-party plug-in exists only when sdk is "suye"; otherwise m3rdParty stays null.
        if ("suye".equals(sdk)) {
            m3rdParty = new Suye(this, appConfig.getIntValue("suyeAppId"), appConfig.getString("suyeAppKey"));
        }
        String wxAppId = appConfig.getString("wxAppId");
        // The WeChat plug-in is made only for a non-empty wxAppId; without it, WeChat() answers
        // not supported.
        if (wxAppId != null && !wxAppId.isEmpty()) {
            weChat = new WeChat(this, wxAppId);
        }
        // oaid stays "" until the helper's callback runs.
        new OaidHelper((oaid, vaid, aaid, isSupport) -> this.oaid = oaid).getDeviceIds(this);

        FrameLayout root = new FrameLayout(this);
        webView = newWebView();
        // The game view starts hidden; the loading view, added last, is drawn on top of it.
        webView.setVisibility(View.INVISIBLE);
        // Only the game page gets the bridge.
        webView.addJavascriptInterface(this, "AndroidBridge");
        loadingWebView = newWebView();
        root.addView(webView);
        root.addView(loadingWebView);
        setContentView(root);
        loadingWebView.loadUrl("file:///android_asset/loading.html");
        // Both pages load at once, the game behind the loading page.
        webView.loadUrl(appConfig.getString("gameUrl"));
    }

    /** The page's requests, as {"name":…,"callbackId":…,"args":[…]}. */
    @JavascriptInterface
    public void postMessage(final String json) {
        // JavascriptInterface calls come in on a WebView thread; the request moves to the UI
        // thread before it is parsed and dispatched.
        runOnUiThread(() -> BaseApp.getInstance().doJSRequest(json));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Read here because the decor view has its insets only once it is attached to a window.
        WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
        // Below API 28, or with no cutout, both insets stay 0.
        if (Build.VERSION.SDK_INT >= 28 && insets != null && insets.getDisplayCutout() != null) {
            DisplayCutout cutout = insets.getDisplayCutout();
            safeInsetLeft = cutout.getSafeInsetLeft();
            safeInsetRight = cutout.getSafeInsetRight();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 998) {
            bOpenWebView = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passed on so EasyPermissions can match the results to the request made by
        // checkPermission.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    public void checkPermission(String rationale, int requestCode, String[] perms) {
        // requestCode comes back in onRequestPermissionsResult; rationale is what EasyPermissions
        // shows when it explains the request.
        EasyPermissions.requestPermissions(this, rationale, requestCode, perms);
    }

    public void exitGame() {
        finish();
    }

    public void gameReady() {
        myLog("game ready");
    }

    /** DownloadGame answers this callback when the download ends. */
    public void downloadGame(int callbackId, List args) {
        // Only stores the id under the game name args[0]; the DownloadGame thread for that name
        // takes it out when it ends, and a second call for the same name replaces the earlier id.
        downloadCallbacks.put((String) args.get(0), callbackId);
    }

    public void WeChat(String action, int callbackId, Map map) {
        if (weChat == null) {
            notSupported("WeChat", callbackId);
        } else {
            weChat.onWeChatEvent(action, callbackId, map);
        }
    }

    public void Alipay(String action, int callbackId, Map map) {
        if (alipay == null) {
            // Made on first use, with this activity for both arguments.
            alipay = new Alipay(this, this);
        }
        alipay.onAlipayEvent(action, callbackId, map);
    }

    public void usrReg() {
        // Registration carries no data, so the event's body is an empty JSON object.
        track("register", Collections.emptyMap());
    }

    public void usrLogin(List args) {
        // args[0] must be a Map; its entries become the event's JSON fields.
        track("login", (Map) args.get(0));
    }

    public void usrPay(List args) {
        track("pay", (Map) args.get(0));
    }

    private void track(String event, Map data) {
        // Only queues the event on EventReporter's thread and returns at once.
        EventReporter.getInstance().report(event, new org.json.JSONObject(data), false);
    }

    // No channel SDK or platform stands behind these in this build: each tells the page so.
    public void UnifiedLogin(int callbackId, List args) { notSupported("UnifiedLogin", callbackId); }
    public void UnifiedLogout(int callbackId, List args) { notSupported("UnifiedLogout", callbackId); }
    public void UnifiedExit(int callbackId, List args) { notSupported("UnifiedExit", callbackId); }
    public void UnifiedShare(int callbackId, List args) { notSupported("UnifiedShare", callbackId); }
    public void UnifiedSwitch(int callbackId, List args) { notSupported("UnifiedSwitch", callbackId); }
    public void UnifiedAction(int callbackId, List args) { notSupported("UnifiedAction", callbackId); }
    public void UnifiedPay(int callbackId, List args) { notSupported("UnifiedPay", callbackId); }
    public void UnifiedSendUserInfo(int callbackId, List args) { notSupported("UnifiedSendUserInfo", callbackId); }
    public void UnifiedCheckRealName(int callbackId, List args) { notSupported("UnifiedCheckRealName", callbackId); }
    public void deliverSuccess(int callbackId, List args) { notSupported("deliverSuccess", callbackId); }
    public void orderComplete(int callbackId, List args) { notSupported("orderComplete", callbackId); }
    public void openRewardVideoAd(int callbackId, List args) { notSupported("openRewardVideoAd", callbackId); }
    /**
     * -1 stands for no callback id, so notSupported calls nativeNotSupported instead.
     */
    public void openActivityPage(List args) { notSupported("openActivityPage", -1); }
    public void openMissionPage(List args) { notSupported("openMissionPage", -1); }
    public void openShopPage(List args) { notSupported("openShopPage", -1); }
    public void openGameCenter(List args) { notSupported("openGameCenter", -1); }
    public void missionCompleted(List args) { notSupported("missionCompleted", -1); }

    /** An error callback where the page gave a callbackId, else a call of its nativeNotSupported. */
    private void notSupported(String name, int callbackId) {
        // 0 counts as a real id; e.g. id 3 for UnifiedPay gives nativeCallback(3, ...) with code
        // -1, the not_supported string and data "UnifiedPay", while -1 gives
        // nativeNotSupported({"name":"UnifiedPay"}).
        if (callbackId >= 0) {
            toSendJsCallback(callbackId, name, -1, getResString("not_supported"));
        } else {
            callJSFunction("nativeNotSupported", Collections.singletonMap("name", name));
        }
    }
}
