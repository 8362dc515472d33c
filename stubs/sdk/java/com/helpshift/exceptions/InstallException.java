// Stand-in for the Helpshift SDK's InstallException (older API): thrown for invalid install credentials.
package com.helpshift.exceptions;

public class InstallException extends Exception
{
    public InstallException(String message)
    {
        super(message);
    }
}
