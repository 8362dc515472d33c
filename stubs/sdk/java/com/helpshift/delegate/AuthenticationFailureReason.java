// Stand-in for the Helpshift SDK's AuthenticationFailureReason (older API): why a user's authentication failed.
package com.helpshift.delegate;

/**
 * Has no constants here, unlike the Helpshift SDK's enum of failure reasons.
 */
public enum AuthenticationFailureReason
{
}
