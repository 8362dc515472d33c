// Stand-in for the Tapjoy SDK's TJVideoListener: a shown video's start, error and completion.
package com.tapjoy;

public interface TJVideoListener
{
    void onVideoStart();

    void onVideoError(int statusCode);

    void onVideoComplete();
}
