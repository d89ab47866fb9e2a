// Stand-in for Facebook's SDK (a sign-in service's client, not rebuilt): app events are written
// to the log, one line each with the event's name and every parameter, instead of being sent.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeSet;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "event " + eventName + describe(parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.i(TAG, "event fb_mobile_purchase amount " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode() + describe(parameters));
    }

    private static String describe(Bundle parameters) {
        StringBuilder text = new StringBuilder();
        for (String key : new TreeSet<>(parameters.keySet())) {
            text.append(' ').append(key).append('=').append(parameters.get(key));
        }
        return text.toString();
    }
}
