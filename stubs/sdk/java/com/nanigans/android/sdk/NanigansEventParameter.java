// Stand-in for the Nanigans SDK's NanigansEventParameter: a named value sent with an event.
package com.nanigans.android.sdk;

public class NanigansEventParameter
{
    public final String name;
    public final String value;

    public NanigansEventParameter(String name, String value)
    {
        this.name = name;
        this.value = value;
    }
}
