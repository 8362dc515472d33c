// Stand-in for the Helpshift SDK's ActionType (older API): the kind of action a user clicked in a conversation.
package com.helpshift.conversation.activeconversation.model;

/**
 * Has no constants here, unlike the Helpshift SDK's ActionType.
 */
public enum ActionType
{
}
