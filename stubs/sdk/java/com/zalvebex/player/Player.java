// Stand-in for the Fuse SDK's Player: a friend in a friends list.
package com.zalvebex.player;

public class Player
{
}
