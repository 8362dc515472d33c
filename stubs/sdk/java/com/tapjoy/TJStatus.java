// Stand-in for the Tapjoy SDK's TJStatus: a privacy flag's value.
package com.tapjoy;

public enum TJStatus
{
    TRUE,
    /**
     * No UNKNOWN value here, unlike the real TJStatus.
     */
    FALSE
}
