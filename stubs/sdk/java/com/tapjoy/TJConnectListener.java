// Stand-in for the Tapjoy SDK's TJConnectListener: told whether connect succeeded.
package com.tapjoy;

public interface TJConnectListener
{
    void onConnectSuccess();

    void onConnectFailure();
}
