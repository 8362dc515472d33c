// Stand-in for the Fuse SDK's FuseSDKListener: the session, account, friends, purchase and ad callbacks.
package com.zalvebex;

import com.zalvebex.player.Player;

import java.util.ArrayList;
import java.util.Date;

public interface FuseSDKListener
{
    void sessionStartReceived();

    void sessionLoginError(FuseError error);

    void gameConfigurationReceived();

    void accountLoginComplete(int accountType, String accountId);

    void accountLoginError(String accountId, FuseError error);

    void notificationAction(String action);

    void notificationWillClose();

    void friendAdded(String friendId, FuseError error);

    void friendRemoved(String friendId, FuseError error);

    void friendAccepted(String friendId, FuseError error);

    void friendRejected(String friendId, FuseError error);

    void friendsMigrated(String friendId, FuseError error);

    void friendsListUpdated(ArrayList<Player> friends);

    void friendsListError(FuseError error);

    void purchaseVerification(int verified, String transactionId, String originalTransactionId);

    void timeUpdated(Date time);

    void adAvailabilityResponse(boolean available, String zoneID, int errorCode);

    void adWillClose();

    void adFailedToDisplay();

    void adDidShow(int networkId, int mediaType);

    void adDeclined();

    void rewardedAdCompleteWithObject(RewardedInfo rewardedInfo);

    void IAPOfferAcceptedWithObject(IAPOfferInfo offerInfo);

    void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offerInfo);

    void didReceiveGCMRegistrationToken(String token);

    void handleAdClickWithUrl(String url);
}
