// Stand-in for the Helpshift SDK's HelpshiftAuthenticationFailureReason (newer API): why authentication failed.
package com.helpshift;

/**
 * Has no constants in this stub, unlike the Helpshift SDK's enum of failure reasons.
 */
public enum HelpshiftAuthenticationFailureReason
{
}
