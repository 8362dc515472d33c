// Stand-in for the Fuse SDK's VGOfferInfo: an accepted virtual goods offer.
package com.zalvebex;

public class VGOfferInfo
{
}
