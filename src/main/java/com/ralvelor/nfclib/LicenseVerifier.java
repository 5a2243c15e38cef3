/*
 * Decides at registration time whether the library may work. checkLicense runs one HTTP POST on a
 * separate thread and waits a bounded time. It then sets the static failure flag of NxpNfcLib
 * unless the server accepted the key and the licence manager also reports a valid licence. The
 * request body is built from the static key, ids and package size of NxpNfcLib, plus the
 * activity's package name. Every failure, from a missing server property to a malformed answer,
 * ends as false, so the caller sees no exception and only the flag changes.
 */
package com.ralvelor.nfclib;

import android.app.Activity;

import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Verifies the package key given to {@link NxpNfcLib#registerActivity} for this device and app:
 * the key is registered with the licence server, whose address is the system property
 * {@link #SERVER_PROPERTY}. A refusal, no answer or no server set leaves the library
 * unregistered, so no card operation passes the check.
 */
class LicenseVerifier {

    private static final String TAG = "LicenseVerifier";

    /** Base address of the licence server, e.g. "http://127.0.0.1:8080/". */
    static final String SERVER_PROPERTY = "com.ralvelor.nfclib.licenseServer";

    /**
     * Used as both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MS = 2000;

    /** Takes the library's AES-CBC engine, unused: no licence is kept on the device. */
    LicenseVerifier(ICryptoGram aesCbc) {
    }

    /**
     * Registers the key on a worker thread (no network on the UI thread) and waits for the answer.
     * The library counts as registered only when the server accepts the key and the licence
     * manager holds a valid licence; otherwise it stays unregistered. Nothing is thrown here,
     * because the app only catches NxpNfcLibException around registerActivity.
     */
    void checkLicense(final Activity activity) {
        // A one-element array lets the anonymous Runnable store a result that the calling thread
        // reads after join.
        final boolean[] accepted = {false};
        Thread registration = new Thread(new Runnable() {
            @Override
            public void run() {
                accepted[0] = register(activity.getPackageName());
            }
        }, TAG);
        registration.start();
        try {
            // Waits at most 2 × 2000 = 4000 ms, which covers the worker's connect and read
            // timeouts together.
            registration.join(2L * TIMEOUT_MS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption; accepted is
            // then judged as it stands.
            Thread.currentThread().interrupt();
        }
        // This method only sets the flag and never clears it, so a later successful call here does
        // not undo an earlier failure.
        if (!accepted[0] || !LicenseManager.isLicenseValid()) {
            NxpNfcLib.registrationFailed = true;
        }
    }

    /**
     * POSTs {"key", "package", "ids", "packageSize"} to &lt;server&gt;/register. The key is
     * accepted only on HTTP 200 with the answer {"status":"registered"}.
     */
    private boolean register(String packageName) {
        String server = System.getProperty(SERVER_PROPERTY);
        // A missing or empty server property counts as a refusal, not an error.
        if (server == null || server.isEmpty()) {
            NxpLogUtils.d(TAG, "No licence server set.");
            return false;
        }
        HttpURLConnection connection = null;
        try {
            JSONObject request = new JSONObject();
            request.put("key", NxpNfcLib.key);
            request.put("package", packageName);
            JSONArray ids = new JSONArray();
            // A null ids array sends an empty JSON array, and null entries become JSON null, so
            // the positions are kept.
            if (NxpNfcLib.ids != null) {
                for (String id : NxpNfcLib.ids) {
                    ids.put(id == null ? JSONObject.NULL : id);
                }
            }
            request.put("ids", ids);
            request.put("packageSize", NxpNfcLib.packageSize);

            // Both forms of the base address give exactly one slash before "register": a base
            // ending in a slash gets "register" appended directly, and any other base gets
            // "/register".
            URL url = new URL(server.endsWith("/") ? server + "register" : server + "/register");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes(Charset.forName("UTF-8")));
            out.close();

            int code = connection.getResponseCode();
            // For codes 400 and up the body comes from the error stream, which may be null; that
            // case is read as an empty body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : readAll(in);
            // The status is parsed only on HTTP 200. An empty or non-JSON body then makes the
            // JSONObject constructor throw, and the catch turns that into false.
            boolean registered = code == HttpURLConnection.HTTP_OK
                    && "registered".equals(new JSONObject(body).optString("status"));
            NxpLogUtils.d(TAG, "Licence server answered " + code + ": " + body);
            return registered;
        } catch (Exception e) {
            NxpLogUtils.d(TAG, "Licence server not reachable: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                // Runs on every path, including after the return inside try.
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Loops until read reports the end of the stream with -1.
        while ((n = in.read(buffer)) > 0) {
            data.write(buffer, 0, n);
        }
        in.close();
        // Decoded as UTF-8, the same charset as the request.
        return new String(data.toByteArray(), Charset.forName("UTF-8"));
    }
}
