// Stand-in for the Facebook SDK's CallbackManager: the login stand-in answers on the main looper, not
// through an activity result, so there is never a result here to take.
package com.facebook;

import android.content.Intent;

public interface CallbackManager
{
    /** Returns whether the result was a Facebook one: never, here. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory
    {
        public static CallbackManager create()
        {
            return new CallbackManager()
            {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data)
                {
                    return false;
                }
            };
        }
    }
}
