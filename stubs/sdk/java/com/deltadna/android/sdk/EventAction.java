// Stand-in for the DeltaDNA SDK's EventAction: runs the event-triggered campaigns of a recorded event.
// Those come from the engage server, which is not there, so running finds none.
package com.deltadna.android.sdk;

import android.util.Log;

public class EventAction
{
    public final Event event;

    EventAction(Event event)
    {
        this.event = event;
    }

    public void run()
    {
        Log.i(DDNA.TAG, "event action for " + event.name + ": no event-triggered campaigns");
    }
}
