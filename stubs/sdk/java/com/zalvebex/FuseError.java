// Stand-in for the Fuse SDK's FuseError: an error handed to a session, account or friends callback.
package com.zalvebex;

public class FuseError
{
}
