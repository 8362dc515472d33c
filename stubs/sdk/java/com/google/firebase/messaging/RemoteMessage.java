// Stand-in for Firebase Cloud Messaging's RemoteMessage: a parcelable push message made from a Bundle
// ("from" is the sender; the other String entries, except reserved "google."/"gcm." keys, are its data).
package com.google.firebase.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage implements Parcelable
{
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle)
    {
        this.bundle = new Bundle(bundle);
    }

    public String getFrom()
    {
        return bundle.getString("from");
    }

    public Map<String, String> getData()
    {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Unlike Firebase, "collapse_key" and "message_type" entries stay in the data here.
            if (value instanceof String && !key.equals("from") && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeBundle(bundle);
    }

    public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel source) {
            return new RemoteMessage(source.readBundle(RemoteMessage.class.getClassLoader()));
        }

        @Override
        public RemoteMessage[] newArray(int size) {
            return new RemoteMessage[size];
        }
    };
}
