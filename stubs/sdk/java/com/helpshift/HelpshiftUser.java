// Stand-in for the Helpshift SDK's HelpshiftUser (older API): the user named in an authentication failure.
package com.helpshift;

/**
 * Holds no identifier or email here, unlike the Helpshift SDK's HelpshiftUser.
 */
public class HelpshiftUser
{
}
