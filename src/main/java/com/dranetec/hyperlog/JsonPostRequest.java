/*
 * Volley JSON POST request that adds device-describing headers to each call and passes the parsed
 * response to its listener only while that listener can still be reached. The constructor hands
 * the method, URL, body and both listeners to JsonObjectRequest and keeps the context for building
 * headers. getHeaders builds a fresh header map on every call, and deliverResponse reads the
 * listener through a weak reference.
 */
package com.dranetec.hyperlog;

import android.content.Context;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dranetec.hyperlog.utils.CustomGson;
import com.dranetec.hyperlog.utils.HLDateTimeUtility;
import com.dranetec.hyperlog.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsonPostRequest extends JsonObjectRequest {

    /**
     * deliverResponse calls the listener only if this reference still resolves.
     */
    private final WeakReference<Response.Listener> mListener;
    private Context context;
    private final HashMap<String, String> additionalHeaders;

    public JsonPostRequest(Context context, HashMap<String, String> additionalHeaders, String url,
                           JSONObject jsonRequest,
                           Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, jsonRequest, listener, errorListener);
        this.context = context;
        this.additionalHeaders = additionalHeaders;
        mListener = new WeakReference<Response.Listener>(listener);
        CustomGson.gson();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", context.getPackageName() + " (Android " + Build.VERSION.RELEASE + ")");
        headers.put("Device-Time", HLDateTimeUtility.getCurrentTime());
        headers.put("Device-ID", Utils.getDeviceId(context));
        headers.put("App-ID", context.getPackageName());
        // Extra headers are copied last, so an entry with the same key as a default header, such
        // as App-ID, replaces it.
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> entry : additionalHeaders.entrySet()) {
                headers.put(entry.getKey(), entry.getValue());
            }
        }
        return headers;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (mListener != null && mListener.get() != null) {
            mListener.get().onResponse(response);
        }
    }
}
