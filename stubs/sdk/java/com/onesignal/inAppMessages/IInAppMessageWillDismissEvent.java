// Stand-in for the OneSignal SDK's IInAppMessageWillDismissEvent: the event a lifecycle listener gets.
package com.onesignal.inAppMessages;

/**
 * Empty here, while the real event gives the message through getMessage().
 */
public interface IInAppMessageWillDismissEvent
{
}
