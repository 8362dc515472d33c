// Stand-in for the Facebook SDK's AppEventsLogger: keeps every logged event (name, value, parameters) in
// the static list loggedEvents and logs each under "AppEventsLogger"; nothing is sent anywhere.
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger
{
    static final String TAG = "AppEventsLogger";

    public static final class Event
    {
        public final String name;
        /** Null when the event has no value to sum. */
        public final Double valueToSum;
        public final Bundle parameters;

        Event(String name, Double valueToSum, Bundle parameters)
        {
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        }

        @Override
        public String toString()
        {
            return name + (valueToSum != null ? " value=" + valueToSum : "") + " params=" + parameters;
        }
    }

    /** Every event logged by any logger, in order. */
    public static final List<Event> loggedEvents = Collections.synchronizedList(new ArrayList<Event>());

    private AppEventsLogger()
    {
    }

    /**
     * The context is ignored here, so no application id is read from it.
     */
    public static AppEventsLogger newLogger(Context context)
    {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName)
    {
        record(new Event(eventName, null, null));
    }

    public void logEvent(String eventName, Bundle parameters)
    {
        record(new Event(eventName, null, parameters));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters)
    {
        record(new Event(eventName, valueToSum, parameters));
    }

    /** Logged as the event "fb_mobile_purchase" with the amount as value and the currency code as "fb_currency". */
    public void logPurchase(BigDecimal purchaseAmount, Currency currency)
    {
        Bundle parameters = new Bundle();
        parameters.putString("fb_currency", currency.getCurrencyCode());
        record(new Event("fb_mobile_purchase", purchaseAmount.doubleValue(), parameters));
    }

    private static void record(Event event)
    {
        loggedEvents.add(event);
        Log.i(TAG, event.toString());
    }
}
