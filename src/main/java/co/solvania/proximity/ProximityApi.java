/*
 * Sends every call as JSON to the base URL from meta-data joined with a path. The base URL is
 * joined directly, so it must end with a slash for the path to become its own segment. Each body
 * carries device data, the optional location and custom_id. request runs the HTTP exchange on one
 * shared single-thread executor, so calls run one at a time in submission order. A String result
 * is returned raw; any other type is parsed by Gson. deliver posts the outcome to the main thread.
 */
package co.solvania.proximity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the proximity server: JSON over HTTP with Basic auth, run off the main thread, results
 * delivered on the main thread. The server's base URL is the host app's meta-data
 * {@code co.solvania.proximity.API_URL}.
 */
class ProximityApi {

    private static final String API_URL = "co.solvania.proximity.API_URL";
    /**
     * Applies separately to connecting and to reading, so one call may take up to about 30 s.
     */
    private static final int TIMEOUT_MILLIS = 15 * 1000;
    /**
     * Static, so all instances share one worker thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps Java field names to snake_case keys, such as customId to custom_id, both for DeviceData
     * and for parsing responses.
     */
    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    ProximityApi(Context context) {
        this.context = context;
    }

    void requestSettings(Location location, Bundle extras, RequestCallback<RemoteSettingsResponse> callback) {
        post("app/settings", body(location, extras), RemoteSettingsResponse.class, callback);
    }

    void requestNearbyInventory(Location location, Bundle extras,
                                RequestCallback<NearbyInventoryResponse> callback) {
        post("inventory/nearby", body(location, extras), NearbyInventoryResponse.class, callback);
    }

    void trackHit(Location location, EventType type, WiFiTarget target, Bundle extras,
                  RequestCallback<TrackResponse> callback) {
        post("track/hit", hit(location, type, target.getId(), target.getMacScanned(), extras),
                TrackResponse.class, callback);
    }

    void trackHit(Location location, EventType type, BeaconTarget target, Bundle extras,
                  RequestCallback<TrackResponse> callback) {
        JsonObject body = hit(location, type, target.getId(), target.getMacScanned(), extras);
        // Adds the target's raw telemetry, last set from a TLM frame in BleScanner, as a JSON
        // tree.
        body.add("telemetry", gson.toJsonTree(target.getTelemetryRawData()));
        post("track/hit", body, TrackResponse.class, callback);
    }

    void trackHit(Location location, EventType type, GeofenceTarget target, Bundle extras,
                  RequestCallback<TrackResponse> callback) {
        // Geofence hits carry no MAC.
        post("track/hit", hit(location, type, target.getId(), null, extras), TrackResponse.class, callback);
    }

    void trackTap(Location location, String code, String variant, String tagId, String tac, Bundle extras,
                  RequestCallback<String> callback) {
        JsonObject body = body(location, extras);
        body.addProperty("code", code);
        body.addProperty("variant", variant);
        body.addProperty("tag_id", tagId);
        body.addProperty("tac", tac);
        post("track/tap", body, String.class, callback);
    }

    void pushToVault(String key, RequestCallback<String> callback) {
        // Sent without a location and with empty extras.
        JsonObject body = body(null, new Bundle());
        body.addProperty("key", key);
        post("vault", body, String.class, callback);
    }

    /**
     * Reports a notification click by fetching its tracked URL.
     *
     * @param callback told of the outcome, or null
     */
    void trackNotificationClick(String trackedUrl, RequestCallback<String> callback) {
        // Goes straight to the full tracked URL with no body, so the API_URL meta-data is not
        // needed.
        request("GET", trackedUrl, null, String.class, callback);
    }

    private JsonObject body(Location location, Bundle extras) {
        JsonObject body = new JsonObject();
        body.add("device", gson.toJsonTree(new DeviceData(context, extras)));
        JsonObject position = null;
        if (location != null) {
            position = new JsonObject();
            position.addProperty("latitude", location.getLatitude());
            position.addProperty("longitude", location.getLongitude());
            position.addProperty("accuracy", location.getAccuracy());
        }
        // A null location puts a JSON null under "location".
        body.add("location", position);
        body.addProperty("custom_id", SettingsStore.getCustomId(context));
        return body;
    }

    private JsonObject hit(Location location, EventType type, long inventoryId, String mac, Bundle extras) {
        JsonObject body = body(location, extras);
        body.addProperty("event_type", type.getValue());
        body.addProperty("inventory_id", inventoryId);
        body.addProperty("mac", mac);
        return body;
    }

    private <T> void post(String path, JsonObject body, Class<T> type, RequestCallback<T> callback) {
        String baseUrl = null;
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // The meta-data is read on every call, so a missing entry fails each request
            // separately.
            baseUrl = (metaData != null) ? metaData.getString(API_URL) : null;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("ProximityApi - package not found", e);
        }
        if (baseUrl == null) {
            // The failure still goes through deliver, so the callback runs later on the main
            // thread, never inside this call.
            deliver(callback, null, new IllegalStateException("meta-data " + API_URL + " is not set"));
            return;
        }
        request("POST", baseUrl + path, body, type, callback);
    }

    private <T> void request(final String method, final String url, final JsonObject body,
                             final Class<T> type, final RequestCallback<T> callback) {
        // Credentials are read on the calling thread when the call is made, not when the request
        // runs.
        String credentials = SettingsStore.getApiId(context) + ":" + SettingsStore.getApiSecret(context);
        // NO_WRAP keeps the encoded credentials free of line breaks, which a header value cannot
        // hold.
        final String authorization = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        EXECUTOR.execute(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    connection.setRequestMethod(method);
                    connection.setRequestProperty("Authorization", authorization);
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(gson.toJson(body).getBytes("UTF-8"));
                        out.close();
                    }
                    int code = connection.getResponseCode();
                    // Any non-2xx answer, such as 404, becomes an IOException that names the
                    // method, URL and code, and reaches onFailed.
                    if (code < 200 || code > 299) {
                        throw new IOException(method + " " + url + " answered HTTP " + code);
                    }
                    String text = read(connection.getInputStream());
                    connection.disconnect();
                    // Gson returns null for an empty body, so onSuccess may receive null.
                    deliver(callback, (type == String.class) ? (T) text : gson.fromJson(text, type), null);
                } catch (Exception e) {
                    deliver(callback, null, e);
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // The whole body is decoded once at the end, so a multi-byte UTF-8 character split across
        // 4096-byte reads stays intact.
        return bytes.toString("UTF-8");
    }

    private <T> void deliver(final RequestCallback<T> callback, final T response, final Throwable error) {
        // A null callback means the caller does not want the result; the result is discarded.
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess(response);
                } else {
                    callback.onFailed(error);
                }
            }
        });
    }
}
