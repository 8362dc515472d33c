// Stand-in for the Tapjoy SDK's TJSetUserIDListener: told whether the user id was set.
package com.tapjoy;

public interface TJSetUserIDListener
{
    void onSetUserIDSuccess();

    void onSetUserIDFailure(String message);
}
