// Stand-in for the Alipay cashier (billing, not rebuilt): every order stays unpaid (resultStatus
// "6001", the player left the cashier) unless a test's own call sets payAnswersPaid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public static boolean payAnswersPaid = false;
    public static String lastOrder;

    public PayTask(Activity activity) {
    }

    /**
     * Returns at once; the real payV2 blocks until its cashier closes.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        lastOrder = orderInfo;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", payAnswersPaid ? "9000" : "6001");
        result.put("memo", payAnswersPaid ? "" : "用户中途取消");
        result.put("result", "");
        return result;
    }
}
