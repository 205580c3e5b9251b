/*
 * Takes snapshots of the Wi-Fi state as JSON for a Cordova plugin call: getActiveNetwork describes
 * the current connection and getAvailableNetworks lists the system's latest scan results without
 * starting a scan. Both report problems by calling callbackContext.error and returning null, so a
 * caller should send a result only when the return is non-null.
 */
package com.welveren.nativeData.channels;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkListing {
    /**
     * Strips one pair of surrounding quotes only when both ends are quotes and the length is at
     * least 2: "\"Home\"" gives Home, "\"\"" gives an empty string, and a lone "\"" is unchanged
     * because lengthMinusOne is 0.
     */
    private static String removeDoubleQuotes(String string) {
        if(string == null)
            return null;
        
        final int lengthMinusOne = string.length() - 1;
        if ((lengthMinusOne > 0) && (string.charAt(0) == '"') && (string.charAt(lengthMinusOne) == '"'))
            string = string.substring(1, lengthMinusOne);

        return string;
    }

    public static JSONObject getActiveNetwork(Context context, CallbackContext callbackContext) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (!wifiManager.isWifiEnabled()) {
            callbackContext.error("WiFi disabled");
            return null;
        }

        WifiInfo conn = wifiManager.getConnectionInfo();

        // An IP address of 0 is treated as not connected even when an SSID is present.
        if (conn.getSSID() == null || conn.getIpAddress() == 0) {
            callbackContext.error("No network connected");
            return null;
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("BSSID", conn.getBSSID());
            jsonObject.put("HiddenSSID", conn.getHiddenSSID());
            jsonObject.put("SSID", removeDoubleQuotes(conn.getSSID()));
            jsonObject.put("MacAddress", conn.getMacAddress());
            // Stored as the raw int WifiInfo returns, not as a dotted string.
            jsonObject.put("IpAddress", conn.getIpAddress());
            jsonObject.put("NetworkId", conn.getNetworkId());
            jsonObject.put("RSSI", conn.getRssi());
            jsonObject.put("LinkSpeed", conn.getLinkSpeed());
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error("JSON Exception");
            return null;
        }


        return jsonObject;
    }

    public static JSONArray getAvailableNetworks(Context context, CallbackContext callbackContext) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isWifiEnabled = wifiManager.isWifiEnabled();
        // The location state is used only to explain an empty scan list below.
        boolean isLocationEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isWifiEnabled) {
            callbackContext.error("WiFi disabled");
            return null;
        }

        List<ScanResult> scanResults;
        scanResults = wifiManager.getScanResults();

        // With location off, an empty scan list becomes the "Location disabled" error, while
        // non-empty cached results are still returned; with location on, an empty list gives an
        // empty array.
        if (!isLocationEnabled ) {
            if(scanResults.size() == 0){
                callbackContext.error("Location disabled");
                return null;
            }
        }

        JSONArray jsonArray;
        JSONObject jsonObject;

        try {
            jsonArray = new JSONArray();
            for (ScanResult scanResult : scanResults) {
                jsonObject = new JSONObject();
                jsonObject.put("BSSID", scanResult.BSSID);
                // Scan-result SSIDs are put as they are, with no quote stripping as in
                // getActiveNetwork.
                jsonObject.put("SSID", scanResult.SSID);
                jsonObject.put("frequency", scanResult.frequency);
                jsonObject.put("level", scanResult.level);
                jsonObject.put("capabilities", scanResult.capabilities);
                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error("JSON Exception");
            return null;
        }

        return jsonArray;
    }
}
