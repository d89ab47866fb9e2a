// Stand-in for TalkingData's analytics SDK: each order call writes one log line instead of
// reporting to TalkingData.
package com.tendcloud.tenddata;

import android.util.Log;

public class TalkingDataSDK {

    private static final String TAG = "TalkingData";

    public static void onPlaceOrder(TalkingDataOrder order, String uid) {
        Log.i(TAG, "place " + order + " uid " + uid);
    }

    public static void onOrderPaySucc(TalkingDataOrder order, String payType, String uid) {
        Log.i(TAG, "paid " + order + " by " + payType + " uid " + uid);
    }

    public static void onCancelOrder(TalkingDataOrder order) {
        Log.i(TAG, "cancel " + order);
    }
}
