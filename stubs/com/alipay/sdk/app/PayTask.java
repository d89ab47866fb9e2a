// Stand-in for Alipay's PayTask (a payment service, not rebuilt): no payment screen; it answers
// unpaid (6001), naming the order it was given. Only tests set paidForTests.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public static volatile boolean paidForTests = false;

    public PayTask(Activity activity) {
    }

    public String getVersion() {
        return "stand-in 1.0";
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paidForTests ? "9000" : "6001");
        result.put("result", orderInfo);
        return result;
    }
}
