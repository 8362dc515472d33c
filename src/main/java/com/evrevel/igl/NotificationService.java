/*
 * Posts Android notifications for the app from three sources: push messages and locally scheduled
 * alarms, both handed to onHandleWork as queued work, and static calls that schedule, cancel and
 * configure notifications. Scheduling sets an AlarmManager broadcast keyed by the due time in
 * seconds. It also appends that time to local_notify.txt, so that cancel-all can rebuild and
 * cancel every alarm. When a group title is stored in the push_notifications preferences, local
 * notifications are merged into one summary, and the shown ids and bodies are kept in
 * group_notify.txt between calls. Local notifications may also play a sound file through one
 * MediaPlayer per service instance, released on completion or error.
 */
package com.evrevel.igl;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Pair;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.evrevel.client.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NotificationService extends JobIntentService implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final String TAG = NotificationService.class.getSimpleName();
    /**
     * Job id passed to enqueueWork; all work for this service is enqueued under it.
     */
    static final int ID = 45689;
    /**
     * Extra key that ScheduleLocalNotification sets to 1 on every scheduled intent.
     */
    public final static String IUGO_HANDLED_NOTIFICATION = "com.evrevel";
    /**
     * Fixed id of the group summary notification, so each new summary replaces the one before it.
     */
    public final static int GROUP_NOTIFICATION_ID = 1337;
    public final static String PREF_SENDER_ID = "sender_id";
    public final static String PREF_REGISTRATION_ID = "registration_id";
    /**
     * PREF_GROUP_TITLE and PREF_GROUP_TEXT live in the push_notifications preferences.
     * SetupGroupNotification writes them and groupLocalNotifications reads them, where an empty or
     * missing title turns grouping off.
     */
    public final static String PREF_GROUP_TITLE = "group_title";
    public final static String PREF_GROUP_TEXT = "group_text";
    private final static String PREF_PUSH_NOTIFICATIONS = "push_notifications";
    /**
     * The class object itself, so synchronizing on it shares a monitor with any static
     * synchronized method of this class.
     */
    private static final Object LOCK = NotificationService.class;
    /**
     * Static, so it is shared across service instances; onHandleWork releases it under LOCK after
     * each piece of work.
     */
    private static PowerManager.WakeLock sWakeLock;
    /**
     * At most one sound plays per service instance. handleLocalNotification skips the sound while
     * this is non-null, and onCompletion or onError set it back to null.
     */
    private MediaPlayer m_MediaPlayer = null;
    /**
     * Copy of the ids last passed to createNotificationChannels, kept even on versions without
     * channels.
     */
    private static List<String> sChannelIds;
    public static final String DEFAULT_NOTIFICATION_CHANNEL = "general";

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called once prepareAsync in handleLocalNotification has loaded the file, so playback
        // starts only then.
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (m_MediaPlayer != null) {
            m_MediaPlayer.release();
            m_MediaPlayer = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Helper.Log(TAG, "error: " + what + ", " + extra);
        if (m_MediaPlayer != null) {
            m_MediaPlayer.release();
            m_MediaPlayer = null;
        }
        return false;
    }

    public static void runIntentInService(Context context, Intent intent, String className) {
        // The component set here stays on the intent given to onHandleWork; the work itself always
        // goes to NotificationService under job ID.
        intent.setClassName(context, className);
        enqueueWork(context, NotificationService.class, ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(R.string.push_notification)) {
                        handlePushNotification(intent);
                    } else if (action.equals(R.string.notification)) {
                        handleLocalNotification(intent);
                    }
                }
            }
        } finally {
            // Sits in the finally block so the wake lock is released even when a handler throws,
            // and only after checking that it exists and is held.
            synchronized (LOCK) {
                if (sWakeLock != null && sWakeLock.isHeld()) {
                    sWakeLock.release();
                }
            }
        }
    }

    /**
     * Reads the extras that ScheduleLocalNotification put on the alarm intent. can_group defaults
     * to true when absent and is false when an image was set. getInt and getLong return 0 for
     * missing keys, so a missing badge sets no number.
     */
    protected void handleLocalNotification(Intent intent) {
        Bundle extras = intent.getExtras();
        String title = extras.getString("notify_title");
        String body = extras.getString("notify_body");
        String sound = extras.getString("notify_sound_path");
        int badgeCount = extras.getInt("notify_badge_number");
        long timeStamp = extras.getLong("time_stamp");
        int notifyId = extras.getInt("notify_id");
        boolean groupable = extras.getBoolean("can_group", true);
        Uri data = intent.getParcelableExtra("notify_image");

        Helper.Log(TAG, body);
        // When grouping succeeds, the summary posted by groupLocalNotifications stands in for this
        // notification, so nothing is posted here; the sound below still plays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
            groupable && groupLocalNotifications(notifyId, body)) {
            //If we are grouping messages we DON'T display the notification
        } else {
            // The channel comes from the notify_channel_id extra, or is null when that extra is
            // absent.
            NotificationCompat.Builder builder = CreateNotificationBuilder(extras.getString("notify_channel_id", null));
            builder.setContentTitle(title);
            builder.setContentText(body);
            if (badgeCount != 0) {
                builder.setNumber(badgeCount);
            }
            builder.setLargeIcon(Helper.ConvertDrawableToBitmap(ContextCompat.getDrawable(this, R.drawable.icon)));
            builder.setSmallIcon(R.drawable.notification);
            // time_stamp is in seconds; for example, 90 becomes 90000 ms for setWhen.
            builder.setWhen(timeStamp * 1000);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            builder.setColor(ContextCompat.getColor(this, R.color.notification));

            Intent notificationIntent = new Intent(this, Activity.class);
            // The image URI becomes the intent's data, so notifications with different images get
            // distinct content PendingIntents under the shared request code 0; without an image
            // the data is null.
            notificationIntent.setData(data);
            // Explicitly indicate that this activity should not be relaunched
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Android 12 (S) and later require every PendingIntent to state its mutability, hence
            // FLAG_IMMUTABLE there; FLAG_UPDATE_CURRENT reuses a matching PendingIntent and
            // updates its extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                builder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            Notification notification = builder.build();
            // Auto-cancel removes the notification when the user taps it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with an id that is already shown replaces that notification.
            notificationManager.notify(notifyId, notification);
        }
        // The literal string "null" means no sound. A new player starts only when none is active
        // in this instance, so a second sound during playback is skipped.
        if (!sound.equals("null") && m_MediaPlayer == null) {
            m_MediaPlayer = new MediaPlayer();
            m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            try {
                m_MediaPlayer.setDataSource(this, Uri.parse("file://" + sound));
            } catch (Exception e) {
                e.printStackTrace();
                // On a bad source the player is released and the method returns before any
                // listener is attached.
                m_MediaPlayer.release();
                m_MediaPlayer = null;
                return;
            }
            m_MediaPlayer.setOnPreparedListener(this);
            m_MediaPlayer.setOnCompletionListener(this);
            m_MediaPlayer.setOnErrorListener(this);
            // Prepares without blocking; onPrepared starts playback, and onCompletion or onError
            // release the player.
            m_MediaPlayer.prepareAsync();
        }
    }

    /**
     * The channel id takes effect only on Android 8 (O) and later; NotificationCompat ignores it
     * below that.
     */
    private NotificationCompat.Builder CreateNotificationBuilder(String channelId) {
        return new NotificationCompat.Builder(getApplicationContext(), channelId);
    }

    /**
     * Stores the channel ids, then, on Android 8 (O) and later, registers one channel per id with
     * default importance and vibration on. The name and description string resource ids come from
     * the pair mapped to that id: first is the name, second the description. Every id must have an
     * entry in the map, since a missing one leaves the pair null. Registering an id that already
     * exists updates its name and description.
     */
    public static void createNotificationChannels(List<String> notificationChannelIds,
                                                  Map<String, Pair<Integer, Integer>> notificationChannelNames) {
        sChannelIds = new ArrayList<>();
        sChannelIds.addAll(notificationChannelIds);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        List<NotificationChannel> notificationChannels = new ArrayList<>();
        for (String channelId : sChannelIds) {
            Pair<Integer, Integer> channelNamePair = notificationChannelNames.get(channelId);
            int channelNameResId = channelNamePair.first;
            int channelDescriptionResId = channelNamePair.second;

            String channelName = Application.instance.getString(channelNameResId);
            String channelDescription = Application.instance.getString(channelDescriptionResId);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
                                                     NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableVibration(true);
            notificationChannels.add(notificationChannel);
        }
        NotificationManager notificationManager = (NotificationManager)
                                                   Application.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannels(notificationChannels);
    }

    /**
     * Decides whether this notification is folded into a group summary and returns true only when
     * a summary was posted. Trace: the file holds id 7 with body "a", and id 3 with body "b"
     * arrives. Id 7 is cancelled, the map becomes {3:"b", 7:"a"} of size 2, a summary numbered 2
     * lists "b" then "a", and the file is rewritten with both. With the file empty or missing, the
     * map holds only the new entry. False is then returned so the caller shows it alone, and it is
     * saved for the next call.
     */
    private boolean groupLocalNotifications(int notifyId, String body) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences settings = getSharedPreferences(PREF_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE);
        boolean groupNotifications = false;

        // No group title means grouping is off, and the file is left as it is.
        String groupTitle = settings.getString(PREF_GROUP_TITLE, "");
        if(groupTitle.isEmpty()){
            return groupNotifications;
        }
        String groupText = settings.getString(PREF_GROUP_TEXT, "");

        // TreeMap keeps entries sorted by id, so inbox lines come in ascending id order, and a
        // repeated id keeps a single body.
        Map<Integer, String> notifications = new TreeMap<>();

        try {
            // group_notify.txt is a flat run of records, each an int id followed by a body written
            // by writeUTF, with no count, so reading stops at EOFException. A missing file throws
            // FileNotFoundException, which is caught below and leaves the map empty.
            File file = new File(getFilesDir(), "group_notify.txt");
            DataInputStream dis = new DataInputStream(new FileInputStream(file));
            try {
                while (true) {
                    int nId = dis.readInt();
                    String sBody = dis.readUTF();

                    notificationManager.cancel(nId); //Previously shown notifications are replaced by the group summary

                    notifications.put(nId, sBody);
                }
            } catch (EOFException e){
                dis.close();
                file.delete(); //don't append to this same file
            }
        } catch (IOException ignored) { }

        // Added last, so it replaces any stored body under the same id; if the only stored id
        // equals notifyId, the size stays 1 and no summary is shown.
        notifications.put(notifyId, body);

        if(notifications.size() > 1) {
            //Create the group summary notification, but only if there is more than 1 notification
            NotificationCompat.Builder builder = CreateNotificationBuilder(DEFAULT_NOTIFICATION_CHANNEL);
            builder.setContentTitle(groupTitle);
            builder.setContentText(groupText);
            // The count shown is the number of distinct ids, this one included.
            builder.setNumber(notifications.size());
            builder.setLargeIcon(Helper.ConvertDrawableToBitmap(ContextCompat.getDrawable(this, R.drawable.icon)));
            builder.setSmallIcon(R.drawable.notification);
            builder.setColor(ContextCompat.getColor(this, R.color.notification));

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for(String msg : notifications.values()) {
                inboxStyle.addLine(msg);
            }
            inboxStyle.setSummaryText(groupText);

            builder.setStyle(inboxStyle);

            // No data is set, so every summary shares one content PendingIntent that opens
            // Activity.
            Intent notificationIntent = new Intent(this, Activity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                builder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            Notification notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(GROUP_NOTIFICATION_ID, notification);

            groupNotifications = true;
        }

        try {
            // Overwrites rather than appends and writes back every entry, so the file matches the
            // current group; write failures are only logged or dropped.
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(getFilesDir(),"group_notify.txt"), false));
            Iterator<Map.Entry<Integer, String>> itr = notifications.entrySet().iterator();

            while(itr.hasNext()) {
                Map.Entry<Integer, String> entry = itr.next();

                dos.writeInt(entry.getKey());
                dos.writeUTF(entry.getValue());
            }
            dos.flush();
            dos.close();
        } catch (FileNotFoundException e) {
            Helper.Log(TAG, "failed to create/open group_notify.txt");
        } catch (IOException e) {
        }

        return groupNotifications;
    }

    /**
     * Stores the summary title and text that groupLocalNotifications uses, on Android 4.1
     * (JELLY_BEAN) and later; a non-empty title turns grouping on and an empty one turns it off.
     * apply updates the in-memory values at once and writes to disk in the background. Needs
     * Activity.instance to be set.
     */
    public static void SetupGroupNotification(String title, String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            SharedPreferences settings = Activity.instance.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putString(PREF_GROUP_TITLE, title);
            editor.putString(PREF_GROUP_TEXT, message);

            editor.apply();
        }
    }

    /**
     * time is in seconds since the epoch, and the alarm fires at time * 1000 ms. The request code
     * is (int) time. PendingIntent identity is the request code plus the intent's action, data and
     * component, not its extras. So two notifications due in the same second share one alarm, and
     * the later call's extras replace the earlier ones.
     */
    public static void ScheduleLocalNotification(int notifyId, long time, String title, String body, int badgeCount, String sound, String imagePath) {
        // The alarm intent targets the app's BroadcastReceiver. Its action and component, with no
        // data, are what the cancel methods rebuild to match this PendingIntent.
        Intent intent = new Intent(R.string.notification);
        intent.setClass(Activity.instance, com.evrevel.igl.BroadcastReceiver.class);
        // The string "null" means no image. Otherwise the path travels as an extra, so that the
        // cancels' rebuilt intents still match, and grouping is turned off.
        if(!imagePath.equals("null")) {
            Uri data = Uri.parse(imagePath);
            intent.putExtra("notify_image", data);

            intent.putExtra("can_group", false);
        }
        intent.putExtra("notify_title", title);
        intent.putExtra("notify_body", body);
        intent.putExtra("notify_sound_path", sound);
        intent.putExtra("notify_badge_number", badgeCount);
        intent.putExtra("notify_id", notifyId);
        intent.putExtra("time_stamp", time);

        intent.putExtra(IUGO_HANDLED_NOTIFICATION, 1);
        // Scheduled notifications always use the default channel.
        intent.putExtra("notify_channel_id", DEFAULT_NOTIFICATION_CHANNEL);

        final PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(Activity.instance, (int) time, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(Activity.instance, (int) time, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The time is logged before the alarm is set, so it stays on record even if set throws.
        LogTimeStamp(time);
        try {
            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due; set is
            // not an exact alarm, so delivery may come later.
            Helper.alarmManager.set(AlarmManager.RTC_WAKEUP, time * 1000, pendingIntent);
        } catch (Exception e) {
            Helper.Log(TAG, e.getMessage());
        }
    }

    /**
     * Rebuilds the scheduling intent without extras, which PendingIntent matching ignores, so the
     * request code (int) time finds the same alarm and cancels it. It then removes the shown
     * notification with notifyId and drops every logged entry equal to time. It returns true in
     * every case. Because the alarm is keyed only by the second, cancelling one notification also
     * cancels any other due in that same second.
     */
    public static boolean CancelLocalNotification(int notifyId, long time) {
        Intent intent = new Intent(R.string.notification);
        intent.setClass(Activity.instance, com.evrevel.igl.BroadcastReceiver.class);
        final PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(Activity.instance, (int) time, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(Activity.instance, (int) time, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // If nothing was scheduled for this time, getBroadcast has just created a fresh
        // PendingIntent, and cancelling it changes nothing.
        Helper.alarmManager.cancel(pendingIntent);
        Helper.notificationManager.cancel(notifyId);
        RemoveTimeStamp(time);
        return true;
    }

    /**
     * Cancels every alarm whose time is logged in local_notify.txt and deletes that log. It then
     * removes all of the app's shown notifications and deletes group_notify.txt, so the next
     * grouping starts empty. A time logged twice is simply cancelled twice.
     */
    public static void CancelAllLocalNotifications() {
        try {
            File file = new File(Activity.instance.getFilesDir(),"local_notify.txt");
            DataInputStream dis = new DataInputStream(new FileInputStream(file));

            try {
                while (true) {
                    // Each record is an 8-byte long written by LogTimeStamp; EOFException marks
                    // the end of the log.
                    long time = dis.readLong();
                    Helper.Log(TAG, "removing: " + Long.toString(time));
                    Intent intent = new Intent(R.string.notification);
                    intent.setClass(Activity.instance, com.evrevel.igl.BroadcastReceiver.class);
                    final PendingIntent pendingIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pendingIntent = PendingIntent.getBroadcast(Activity.instance, (int) time, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        pendingIntent = PendingIntent.getBroadcast(Activity.instance, (int) time, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    Helper.alarmManager.cancel(pendingIntent);
                }
            } catch (EOFException e){
                dis.close();
                file.delete(); //Clean up for next time
            }
        } catch (IOException ignored) {
        }

        // Runs even when the log was missing, since that IOException is caught above.
        Helper.notificationManager.cancelAll();

        try {
            new File(Activity.instance.getFilesDir(), "group_notify.txt").delete();
        }
        catch (NullPointerException e) { }

    }

    /**
     * Appends one 8-byte big-endian long per call. The file has no header or count, so readers
     * loop until EOFException.
     */
    private static void LogTimeStamp(long time) {
        try {
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(Activity.instance.getFilesDir(),"local_notify.txt"), true));
            dos.writeLong(time);
            dos.flush();
            dos.close();
        } catch (FileNotFoundException e) {
            Helper.Log(TAG, "failed to create/open local_notify.txt");
        } catch (IOException e) {
            Helper.Log(TAG, "failed to add int to data stream");
        }
    }

    /**
     * Copies every logged time except those equal to time into local_notify_temp.txt, then renames
     * that file over the log. For example, a log of 100, 200, 100 with time 100 becomes just 200.
     * If the log does not exist, opening it fails first, so no temp file is made and only a
     * message is logged.
     */
    private static void RemoveTimeStamp(long time) {
        try {
            File file = new File(Activity.instance.getFilesDir(),"local_notify.txt");
            DataInputStream dis = new DataInputStream(new FileInputStream(file));

            File temp_file = new File(Activity.instance.getFilesDir(),"local_notify_temp.txt");
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(temp_file));

            try {
                while (true) {
                    long loggedTime = dis.readLong();
                    if(loggedTime != time) {
                        dos.writeLong(loggedTime);
                    }
                }
            } catch (EOFException e){
                dis.close();
                dos.close();
                temp_file.renameTo(file);
            }
        } catch (FileNotFoundException e) {
            Helper.Log(TAG, "failed to create/open local_notify.txt");
        } catch (IOException e) {
            Helper.Log(TAG, "failed to add int to data stream");
        }
    }

    /**
     * Below Android 13 (TIRAMISU), asks NotificationManagerCompat whether the user has
     * notifications on for the app. From 13 on, returns true only when POST_NOTIFICATIONS is
     * granted, without checking that setting.
     */
    public static boolean AreNotificationsEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(Application.instance);
            return manager.areNotificationsEnabled();
        } else {
            if (ContextCompat.checkSelfPermission(Activity.instance.getApplicationContext(),
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the Firebase Cloud Messaging token asynchronously and returns at once. The listener
     * does nothing on failure or a null token. Otherwise it saves the token under registration_id,
     * the same key as PREF_REGISTRATION_ID, then passes it to registerPushToken.
     */
    public static void RegisterForPushNotifications() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                return;
            }

            String token = task.getResult();
            Helper.Log(TAG, "Registering token for push notifications");
            if (token == null) {
                return;
            }
            SharedPreferences settings = Activity.instance.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, MODE_PRIVATE);
            settings.edit().putString("registration_id", token).apply();
            registerPushToken(token);
        });
    }

    /**
     * Implemented in native code through JNI.
     */
    public static native void registerPushToken(String token);

    /**
     * Needs a RemoteMessage parcelable under remote_message and otherwise only logs. Title, alert,
     * badge, notify_id and action all come from the message's data map.
     */
    private void handlePushNotification(Intent intent) {
        Bundle extras = intent.getExtras();
        if(!extras.isEmpty() && extras.containsKey("remote_message")) {
            RemoteMessage remoteMessage = extras.getParcelable("remote_message");
            Map<String, String> remoteMessageData = remoteMessage.getData();
            String title = remoteMessageData.get("title");
            String alert = remoteMessageData.get("alert");
            Helper.Log(TAG, alert);
            int badgeCount = 0;
            try {
                // A missing or non-numeric badge makes parseInt throw NumberFormatException, which
                // leaves 0, and 0 sets no number.
                badgeCount = Integer.parseInt(remoteMessageData.get("badge"));
            } catch (NumberFormatException ignored) { }

            int notifyId;
            try {
                notifyId = Integer.parseInt(remoteMessageData.get("notify_id"));
                // Ids below 1000 are shifted up by 1000, so 5 becomes 1005 and 999 becomes 1999,
                // while 1000 and above are used as they are.
                if(notifyId < 1000) {
                    notifyId += 1000;
                }
            } catch (NumberFormatException ignored) {
                // Without a numeric notify_id, the current time in seconds cast to int is the id,
                // so two such pushes in the same second replace each other.
                notifyId = (int)(System.currentTimeMillis() / 1000L);
            }

            NotificationCompat.Builder builder = CreateNotificationBuilder(DEFAULT_NOTIFICATION_CHANNEL);
            builder.setContentTitle(title);
            builder.setContentText(alert);
            if (badgeCount != 0) {
                builder.setNumber(badgeCount);
            }
            builder.setLargeIcon(Helper.ConvertDrawableToBitmap(ContextCompat.getDrawable(this, R.drawable.icon)));
            builder.setSmallIcon(R.drawable.notification);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
            builder.setColor(ContextCompat.getColor(this, R.color.notification));
            Intent notificationIntent;
            String action = remoteMessageData.get("action");
            // An action starting with the notification action scheme opens that URI with
            // ACTION_VIEW; any other or missing action opens Activity.
            if (action != null && action.startsWith(R.string.notification_action_scheme)) {
                notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
            } else {
                notificationIntent = new Intent(this, Activity.class);
            }
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                builder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            Notification notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // A push whose resulting id matches a shown notification replaces it.
            notificationManager.notify(notifyId, notification);
        } else {
            Helper.Log(TAG, "push notification received but does not contain FCM RemoteMessage");
        }
    }
}
