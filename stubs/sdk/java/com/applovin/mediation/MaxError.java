// Stand-in for the AppLovin MAX SDK's MaxError: a load or display error, with its message and waterfall.
package com.applovin.mediation;

public class MaxError
{
    private final int code;
    private final String message;

    public MaxError(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    /** No network filled, so the waterfall holds no loaded ad. */
    public MaxAdWaterfallInfo getWaterfall()
    {
        return new MaxAdWaterfallInfo(null);
    }

    @Override
    public String toString()
    {
        return "MaxError{code=" + code + ", message=" + message + "}";
    }
}
