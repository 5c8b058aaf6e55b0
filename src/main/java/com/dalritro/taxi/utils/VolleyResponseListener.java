/*
 * Callback for one request: the parsed response on success, a message on failure.
 */
package com.dalritro.taxi.utils;

import org.json.JSONObject;

public interface VolleyResponseListener {
    void onResponse(JSONObject response);

    void onError(String error);
}
