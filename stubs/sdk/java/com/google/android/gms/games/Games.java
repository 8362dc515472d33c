// Stand-in for Google Play Games' Games: achievement and leaderboard calls on a connected client are kept,
// in order, in the static list recorded (and logged under "Games"); nothing is sent anywhere. The "show"
// calls give plain Intents.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Games
{
    private static final String TAG = "Games";

    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    /** Every achievement and score call, e.g. "increment ach_1 2", "submitScore board_1 1500 tag". */
    public static final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());

    private Games()
    {
    }

    /** Signs the player out: the next connect needs a sign-in again. */
    public static void signOut(GoogleApiClient client)
    {
        // Play Games' signOut gives back a PendingResult to wait on; this one returns nothing and
        // has already acted when it returns.
        checkConnected(client);
        GoogleApiClient.setSignedIn(false);
        record("signOut");
    }

    private static void checkConnected(GoogleApiClient client)
    {
        if (client == null || !client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    private static void record(String call)
    {
        recorded.add(call);
        Log.d(TAG, call);
    }

    public static final class Achievements
    {
        private Achievements()
        {
        }

        public static Intent getAchievementsIntent(GoogleApiClient client)
        {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        public static void increment(GoogleApiClient client, String id, int numSteps)
        {
            checkConnected(client);
            record("increment " + id + " " + numSteps);
        }

        public static void setSteps(GoogleApiClient client, String id, int numSteps)
        {
            checkConnected(client);
            record("setSteps " + id + " " + numSteps);
        }

        public static void unlock(GoogleApiClient client, String id)
        {
            checkConnected(client);
            record("unlock " + id);
        }
    }

    public static final class Leaderboards
    {
        private Leaderboards()
        {
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client)
        {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
        {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId);
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score)
        {
            checkConnected(client);
            record("submitScore " + leaderboardId + " " + score);
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score, String scoreTag)
        {
            checkConnected(client);
            record("submitScore " + leaderboardId + " " + score + " " + scoreTag);
        }
    }
}
