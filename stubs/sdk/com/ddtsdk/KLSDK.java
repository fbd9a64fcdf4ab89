// Stand-in for the ddtsdk channel sign-in and billing SDK (not served by any registry). Like the SDK's
// own screens, it answers on the main looper after the call returns.
package com.ddtsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ddtsdk.listener.ApiListenerInfo;
import com.ddtsdk.listener.IDdtListener;
import com.ddtsdk.listener.IKLExitListener;
import com.ddtsdk.listener.InitListener;
import com.ddtsdk.listener.UserApiListenerInfo;
import com.ddtsdk.model.data.LoginMessageInfo;
import com.ddtsdk.model.data.PaymentInfo;
import com.ddtsdk.model.data.RoleData;

public class KLSDK {
    private static final KLSDK instance = new KLSDK();
    private final Handler main = new Handler(Looper.getMainLooper());
    private UserApiListenerInfo userListener;
    /** Only a test's own call sets this; otherwise every payment stays unpaid. */
    public static boolean payAnswersPaid = false;
    public RoleData role;
    public PaymentInfo lastPayment;

    public static KLSDK getInstance() { return instance; }

    public void initInterface(Context context, final int appId, String appKey, final InitListener listener) {
        main.post(() -> listener.Success("init " + appId));
    }

    public void setUserListener(UserApiListenerInfo listener) { userListener = listener; }

    public void login(Context context, final int appId, final String appKey, final IDdtListener<LoginMessageInfo> listener) {
        final String time = String.valueOf(System.currentTimeMillis() / 1000);
        main.post(() -> listener.onSuccess(new LoginMessageInfo("success", "guest login", "guest" + appId,
                Integer.toHexString((appId + appKey + time).hashCode()), time, "s" + time)));
    }

    public void switchAccount() {
        main.post(() -> { if (userListener != null) userListener.onLogout("switch"); });
    }

    public void exit(Context context, final IKLExitListener listener) {
        main.post(() -> listener.exitSuccess("exit"));
    }

    public void setExtData(Context context, RoleData data) { role = data; }

    public void payment(Context context, final PaymentInfo info, final ApiListenerInfo listener) {
        lastPayment = info;
        if (payAnswersPaid) main.post(() -> listener.onSuccess(info.billno));
    }
}
