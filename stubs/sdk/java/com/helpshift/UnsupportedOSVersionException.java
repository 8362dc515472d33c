// Stand-in for the Helpshift SDK's UnsupportedOSVersionException (newer API): install on an OS it does not support.
package com.helpshift;

public class UnsupportedOSVersionException extends Exception
{
}
