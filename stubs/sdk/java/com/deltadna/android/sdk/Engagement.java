// Stand-in for the DeltaDNA SDK's Engagement: a decision point with its parameters and, once answered, its JSON.
package com.deltadna.android.sdk;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Engagement
{
    public final String decisionPoint;
    public final Map<String, Object> params = new LinkedHashMap<>();
    JSONObject json;

    public Engagement(String decisionPoint)
    {
        this.decisionPoint = decisionPoint;
    }

    public Engagement putParam(String key, Object value)
    {
        params.put(key, value);
        return this;
    }

    /** The engage answer; null until answered. */
    public JSONObject getJson()
    {
        return json;
    }
}
