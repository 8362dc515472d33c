// Stand-in for the OneSignal SDK's session manager: keeps the outcomes sent, with their values.
package com.onesignal.session;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SessionManager
{
    public final List<Outcome> outcomes = new ArrayList<>();

    public void addOutcome(String name)
    {
        // Only recorded here, while the real SDK sends the outcome to OneSignal's servers.
        outcomes.add(new Outcome(name, null));
        Log.i("OneSignal", "addOutcome: " + name);
    }

    public void addOutcomeWithValue(String name, float value)
    {
        outcomes.add(new Outcome(name, value));
        Log.i("OneSignal", "addOutcomeWithValue: " + name + " = " + value);
    }

    public static class Outcome
    {
        public final String name;
        /** Null for an outcome sent without a value. */
        public final Float value;

        Outcome(String name, Float value)
        {
            this.name = name;
            this.value = value;
        }
    }
}
