// Stand-in for the Tapjoy SDK's TJError: why a placement request failed.
package com.tapjoy;

public class TJError
{
    /**
     * Only a message here, while the real TJError also has a code.
     */
    public final String message;

    public TJError(String message)
    {
        this.message = message;
    }

    @Override
    public String toString()
    {
        return message;
    }
}
