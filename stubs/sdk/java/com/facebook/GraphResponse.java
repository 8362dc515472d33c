// Stand-in for the Facebook SDK's GraphResponse: the JSON answer of a Graph request, or its error.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse
{
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    GraphResponse(JSONObject jsonObject, FacebookRequestError error)
    {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject()
    {
        return jsonObject;
    }

    public FacebookRequestError getError()
    {
        return error;
    }

    @Override
    public String toString()
    {
        return "{Response: graphObject: " + jsonObject + ", error: " + error + "}";
    }
}
