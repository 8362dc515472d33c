// Stand-in for the Fuse SDK's IAPOfferInfo: an accepted in-app purchase offer.
package com.zalvebex;

public class IAPOfferInfo
{
}
