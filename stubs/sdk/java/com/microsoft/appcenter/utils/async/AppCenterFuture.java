// Stand-in for AppCenter's AppCenterFuture: a value that is already there, read with get().
package com.microsoft.appcenter.utils.async;

public class AppCenterFuture<T>
{
    private final T value;

    public AppCenterFuture(T value)
    {
        this.value = value;
    }

    /**
     * Returns at once, while AppCenter's get blocks until the value is ready.
     */
    public T get()
    {
        return value;
    }
}
