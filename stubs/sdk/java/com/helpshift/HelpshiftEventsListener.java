// Stand-in for the Helpshift SDK's HelpshiftEventsListener (newer API): support events and authentication failures.
package com.helpshift;

import java.util.Map;

public interface HelpshiftEventsListener
{
    void onEventOccurred(String eventName, Map<String, Object> data);

    void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason reason);
}
