// Stand-in for Play Billing's AccountIdentifiers: the account id a purchase flow was given, as its purchase carries it.
package com.android.billingclient.api;

public final class AccountIdentifiers
{
    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId)
    {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getObfuscatedAccountId()
    {
        return obfuscatedAccountId;
    }
}
