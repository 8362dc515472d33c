// Stand-in for the OneSignal SDK's IInAppMessageLifecycleListener: told when an in-app message shows and goes.
package com.onesignal.inAppMessages;

public interface IInAppMessageLifecycleListener
{
    void onWillDisplay(IInAppMessageWillDisplayEvent event);

    void onDidDisplay(IInAppMessageDidDisplayEvent event);

    void onWillDismiss(IInAppMessageWillDismissEvent event);

    void onDidDismiss(IInAppMessageDidDismissEvent event);
}
