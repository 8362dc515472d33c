// Stand-in for the Facebook SDK's LoginResult: the token a successful login set.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult
{
    /**
     * There is no getter here, unlike the Facebook SDK's getAccessToken.
     */
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken)
    {
        this.accessToken = accessToken;
    }

    @Override
    public String toString()
    {
        return "{LoginResult token:" + accessToken + "}";
    }
}
