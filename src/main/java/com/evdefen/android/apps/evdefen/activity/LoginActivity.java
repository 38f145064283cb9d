/*
 * Collects a server URL, username and password, and checks them through a chain of background
 * tasks before the screen closes. Pressing OK starts FindDashboardTask, which reduces the URL to
 * the server root and follows HTTP redirects by hand until it lands on a URL ending in
 * secure/Dashboard.jspa. On success it starts VerifyLicenseTask for the enterprise flavor or
 * VerifyCredentialsTask otherwise, and the license task in turn starts the credentials task. Each
 * task disables both buttons before it runs and re-enables them when it fails, so only one chain
 * runs at a time. The credentials task stores the verified settings and finishes the activity.
 * verifyLicense posts a hashed description of the install and records approvals and repeated
 * failures in shared preferences.
 */
package com.evdefen.android.apps.evdefen.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evdefen.android.apps.evdefen.EvdefenApp;
import com.evdefen.android.apps.evdefen.FlurryEvent;
import com.evdefen.android.apps.evdefen.Prefs;
import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.Updater;
import com.evdefen.android.apps.evdefen.client.AbstractClient;
import com.evdefen.android.apps.evdefen.connect.RemoteException;
import com.evdefen.android.apps.evdefen.ssl.MyHttpClient;
import com.evdefen.android.apps.jira.lite.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class LoginActivity extends Activity {
    /**
     * Set to true on every onCreate and never cleared in this class, so once the login screen has
     * been created in this process it stays true.
     */
    static public boolean RUN_ONCE = false;

    EditText mServer;
    EditText mUsername;
    EditText mPassword;

    Button mDone;
    Button mCancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RUN_ONCE = true;

        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content is set. The icon drawable can only be applied after the layout
        // exists.
        this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialog_login);
        this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.evdefen);
        setTitle(R.string.preferences_login);

        mServer = (EditText) findViewById(R.id.server);
        mUsername = (EditText) findViewById(R.id.username);
        mPassword = (EditText) findViewById(R.id.password);

        mDone = (Button) findViewById(R.id.ok);
        mCancel = (Button) findViewById(R.id.cancel);

        if (savedInstanceState == null) {
            mUsername.setText(Prefs.getUsername());
            mPassword.setText(Prefs.getPassword());
            mServer.setText(EvdefenApp.sSharedPrefs.getString(Prefs.SERVER, "http://"));
        }

        /*** Callbacks set ************************************************************************/
        View.OnClickListener onOk = new View.OnClickListener() {
            public void onClick(View view) {
                // Disabled at once so a second tap can't start a parallel chain before the task's
                // onPreExecute disables both buttons. FindDashboardTask enables it again if the
                // lookup fails.
                mDone.setEnabled(false);
                // The username is lowercased and trimmed, while the password and server go as
                // typed. The server is normalised in the task's constructor.
                new FindDashboardTask(LoginActivity.this,
                                      mDone,
                                      mCancel,
                                      mServer.getText().toString(),
                                      mUsername.getText().toString().toLowerCase().trim(),
                                      mPassword.getText().toString()
                                      ).execute();
            }
        };
        mDone.setOnClickListener(onOk);

        View.OnClickListener onCancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The warning only appears while no login has ever been verified. Cancel always
                // finishes the screen, whether or not the warning is shown.
                if (!EvdefenApp.sSharedPrefs.getBoolean(Prefs.VERIFIED_SETTINGS, false)) {
                    Toast.makeText(LoginActivity.this,
                            "You can launch this again from Home Menu > Settings > Login details. " +
                            "Without these settings, unfortunately we " +
                            "won't be able to download any information.",
                            Toast.LENGTH_LONG).show();
                }
                finish();
            }
        };
        mCancel.setOnClickListener(onCancel);
    }

    /**************** Changing screen orientation ******************/

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onRestoreInstanceState, or a rotation loses what
        // the user typed.
        outState.putString("username", mUsername.getText().toString());
        outState.putString("password", mPassword.getText().toString());
        outState.putString("server", mServer.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mUsername.setText(savedInstanceState.getString("username"));
        mPassword.setText(savedInstanceState.getString("password"));
        mServer.setText(savedInstanceState.getString("server"));
    }

    /**************** Background Tasks ******************/

    public static class FindDashboardTask extends AsyncTask<Void, Void, RemoteException> {
        /**
         * Kept exactly as typed so the logged event parameters can show both the input and the
         * resolved location. mLocation is rewritten as redirects are followed.
         */
        final String mOriginalServer;
        String mLocation;
        Context mContext;
        Button mDone;
        Button mCancel;
        String mUsername;
        String mPassword;

        public FindDashboardTask(Context context,
                                 Button done,
                                 Button cancel,
                                 String server,
                                 String username,
                                 String password) {
            mOriginalServer = server;
            mLocation = mOriginalServer;
            if (!mLocation.endsWith("secure/Dashboard.jspa")) {
                mLocation = sanitizeServer(server);
            }
            mContext = context;
            mDone = done;
            mCancel = cancel;
            mUsername = username;
            mPassword = password;
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the buttons are already disabled
            // while the network work runs.
            Toast.makeText(mContext, "Locating dashboard...", Toast.LENGTH_LONG).show();
            mDone.setEnabled(false);
            mCancel.setEnabled(false);
        }

        @Override
        protected RemoteException doInBackground(Void... nothing) {
            // A dashboard URL skips the whole lookup and returns success. onPostExecute then
            // accepts it based on the path alone.
            if (!mLocation.endsWith("secure/Dashboard.jspa")) {
                HttpResponse response = null;
                // Seeded with 301 so the loop body runs at least once. On that first pass response
                // is still null, so the Location step is skipped and mLocation is fetched as it
                // is.
                int status = HttpStatus.SC_MOVED_PERMANENTLY;

                try {
                    // Follow redirects manually to learn the final dashboard location
                    while (status == HttpStatus.SC_MOVED_PERMANENTLY ||
                           status == HttpStatus.SC_MOVED_TEMPORARILY) {
                        // From the second pass on, the previous 301 or 302 must carry a Location
                        // header, which becomes the next URL. Without the header the chain stops
                        // with an error naming the status.
                        if (response != null) {
                            final Header location = response.getFirstHeader("Location");
                            if (location == null) {
                                return new RemoteException("Status: " + status +
                                                           " without location");
                            } else {
                                mLocation = location.getValue();
                            }
                        }

                        HttpClient httpClient = new MyHttpClient();
                        HttpClientParams.setRedirecting(httpClient.getParams(), false);
                        HttpGet httpGet = new HttpGet(mLocation);
                        response = httpClient.execute(httpGet);
                        // A null response counts as 404. That ends the loop and is reported as a
                        // status mismatch.
                        if (response == null) {
                            status = HttpStatus.SC_NOT_FOUND;
                        } else {
                            status = response.getStatusLine().getStatusCode();
                        }
                    }
                    // Only 200 counts as success. Any other status ends the loop here and is
                    // reported, including redirect codes other than 301 and 302, such as 303 or
                    // 307.
                    if (status == HttpStatus.SC_OK) {
                        return null;
                    } else {
                        return new RemoteException("Status: " + HttpStatus.SC_OK +
                                                   " != " + status);
                    }
                } catch (Exception e) {
                    // Network, protocol and URL errors are returned rather than thrown, so
                    // onPostExecute can report them on the UI thread.
                    return new RemoteException(e);
                }
            }

            // Return null on success
            return null;
        }

        @Override
        public void onPostExecute(RemoteException e) {
            // Reaching a 200 is not enough: the final URL must also end with the dashboard path. A
            // redirect to some other page that answers 200 is reported as an incorrect server URL.
            boolean error = e != null;
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("original", mOriginalServer);
            parameters.put("server", mLocation);
            boolean success = mLocation != null &&
                              mLocation.endsWith("secure/Dashboard.jspa");
            if (error || !success) {
                mDone.setEnabled(true);
                mCancel.setEnabled(true);
                String errorText = error
                                    ? "Failed: " + e.getMessage()
                                    : "Server URL seems to be incorrect: " + mLocation;
                Toast.makeText(mContext, errorText, Toast.LENGTH_LONG).show();
                parameters.put("error", errorText);
                // On the "incorrect URL" branch e is null, so the log entry carries only the text.
                Log.e("Evdefen-log", errorText, e);
                FlurryEvent.onEvent("onFindDashboardFailed", parameters);
            } else {
                Log.i("Evdefen-log", "Found: " + mLocation + " - was: " + mOriginalServer);
                // The next task is started only when the context is an Activity, since the last
                // task finishes it by casting. With any other context the chain ends after the
                // success is logged.
                if (mContext instanceof Activity) {
                    parameters.put("found", Boolean.toString(success));
                    FlurryEvent.onEvent("onFindDashboardSuccess", parameters);
                    // The flavor decides whether the license check runs before the credentials
                    // check; every other flavor goes straight to credentials.
                    if (EvdefenApp.sFlavor == EvdefenApp.Flavor.ENTERPRISE) {
                        new VerifyLicenseTask(mContext,
                                              mDone,
                                              mCancel,
                                              mLocation,
                                              mUsername,
                                              mPassword).execute();
                    } else {
                        new VerifyCredentialsTask(mContext,
                                                  mDone,
                                                  mCancel,
                                                  mLocation,
                                                  mUsername,
                                                  mPassword).execute();
                    }
                }
            }
        }
    }

    /**
     * Middle link of the chain, used only for the enterprise flavor. It starts
     * VerifyCredentialsTask once verifyLicense approves the install.
     */
    public static class VerifyLicenseTask extends AsyncTask<Void, Void, RemoteException> {
        Context mContext;
        Button mDone;
        Button mCancel;

        public final String mLocation;
        public final String mUsernameString;
        public final String mPasswordString;

        public VerifyLicenseTask(Context context,
                                 Button done,
                                 Button cancel,
                                 String location,
                                 String username,
                                 String password) {
            mContext = context;
            mDone = done;
            mCancel = cancel;

            mLocation = sanitizeServer(location);
            mUsernameString = username;
            mPasswordString = password;
        }

        @Override
        public void onPreExecute() {
            Toast.makeText(mContext, "Verifying license...", Toast.LENGTH_LONG).show();
            mDone.setEnabled(false);
            mCancel.setEnabled(false);
        }

        @Override
        protected RemoteException doInBackground(Void... nothing) {
            try {
                // A false result is thrown as a RemoteException. The catch below then wraps it,
                // just as it wraps any error that verifyLicense itself throws.
                if (!LoginActivity.verifyLicense(mLocation, mUsernameString)) {
                    throw new RemoteException(
                        "License Verification Failed - please contact support@helpdesk.example for help.");
                }
            } catch (Exception e) {
                return new RemoteException(e);
            }

            // Return null on success
            return null;
        }

        @Override
        public void onPostExecute(RemoteException e) {
            boolean error = e != null;
            // On failure both buttons come back so the user can edit and retry. On success they
            // stay disabled while the credentials task runs.
            if (error) {
                Toast.makeText(mContext, "Failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                mDone.setEnabled(true);
                mCancel.setEnabled(true);
            } else if (mContext instanceof Activity) {
                new VerifyCredentialsTask(mContext,
                                          mDone,
                                          mCancel,
                                          mLocation,
                                          mUsernameString,
                                          mPasswordString).execute();
            }
        }
    }

    /**
     * Last link of the chain. It connects with the given credentials, installs the client, stores
     * the verified settings and closes the login screen.
     */
    public static class VerifyCredentialsTask extends AsyncTask<Void, Void, RemoteException> {
        Context mContext;
        Button mDone;
        Button mCancel;

        public final String mLocation;
        public final String mUsernameString;
        public final String mPasswordString;

        public VerifyCredentialsTask(Context context,
                                     Button done,
                                     Button cancel,
                                     String location,
                                     String username,
                                     String password) {
            mContext = context;
            mDone = done;
            mCancel = cancel;

            mLocation = sanitizeServer(location);
            mUsernameString = username;
            mPasswordString = password;
        }

        @Override
        public void onPreExecute() {
            Toast.makeText(mContext, "Verifying credentials...", Toast.LENGTH_LONG).show();
            mDone.setEnabled(false);
            mCancel.setEnabled(false);
        }

        @Override
        protected RemoteException doInBackground(Void... nothing) {
            try {
                // The server that gets saved is the connected client's own mConnect.mServer, not
                // mLocation. Whatever adjustment the connection made is what Prefs keeps.
                AbstractClient client = Updater.getConnectedClient(mLocation,
                                                                   mUsernameString,
                                                                   mPasswordString);
                Updater.setClient(client);
                final String fixedServer = client.mConnect.mServer;
                Prefs.setVerifiedSettings(mUsernameString, mPasswordString, fixedServer);
            } catch (Exception e) {
                // RemoteExceptions pass through unchanged so their own message reaches the toast;
                // anything else is wrapped.
                return e instanceof RemoteException ? (RemoteException) e : new RemoteException(e);
            }

            // Return null on success
            return null;
        }

        @Override
        public void onPostExecute(RemoteException e) {
            boolean error = e != null;
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("server", mLocation);
            // Only an MD5 hash of the username goes into the event parameters; the server is
            // logged as it is.
            parameters.put("username", StringUtils.getMd5Hash(mUsernameString));
            if (error) {
                parameters.put("error", e.getMessage());
                FlurryEvent.onEvent("onLoginFailed", parameters);

                Toast.makeText(mContext, "Failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                mDone.setEnabled(true);
                mCancel.setEnabled(true);
            } else {
                FlurryEvent.onEvent("onLoginSuccess", parameters);

                // The activity closes only on success. On failure the buttons are re-enabled so
                // the form stays usable.
                if (mContext instanceof Activity) {
                    ((Activity)mContext).finish();
                }
            }
        }
    }

    //
    // License Authentication
    //
    public static boolean verifyLicense(String server, String username) throws RemoteException {
        // Starts true so that non-enterprise flavors return true at once, without any network
        // call.
        boolean status = true;

        if (EvdefenApp.sFlavor != EvdefenApp.Flavor.ENTERPRISE) {
            return status; // Bail out - not required
        }

        HashMap<String, String> parameters = new HashMap<String, String>();
        try {
            final String URL = "http://license.example/verify";
            HttpPost httppost = new HttpPost(URL);
            
            // Browser-compatible multipart with a fixed boundary. Each part added below is
            // mirrored into parameters so the logged events show exactly what was sent.
            MultipartEntity multipartEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE,
                    "----WebKitFormBoundarytiOn1zckMyFOM7uv",
                    Charset.defaultCharset());
            
            final String serverString = server;
            // The plain username is never sent. Its MD5 hash is used in the request, in the key
            // and in the expected reply.
            final String usernameString = StringUtils.getMd5Hash(username);
            final String platform = "android";
            final String flavor = "enterprise";
            final String version = EvdefenApp.sVersion;
            final String type = "jira";
            multipartEntity.addPart("server", new StringBody(serverString));
            parameters.put("server", serverString);
            multipartEntity.addPart("username", new StringBody(usernameString));
            parameters.put("username", usernameString);
            multipartEntity.addPart("platform", new StringBody(platform));
            parameters.put("platform", platform);
            multipartEntity.addPart("flavor", new StringBody(flavor));
            parameters.put("flavor", flavor);
            multipartEntity.addPart("version", new StringBody(version));
            parameters.put("version", version);
            multipartEntity.addPart("type", new StringBody(type));
            parameters.put("type", type);

            final String key = usernameString + "@" + serverString +
                               "on" + platform + "using" + type + "-" + flavor + "v" + version;
            final String md5Key = StringUtils.getMd5Hash(key);
            multipartEntity.addPart("key", new StringBody(md5Key));
            parameters.put("key", md5Key);

            httppost.setEntity(multipartEntity);

            HttpClient httpClient = new MyHttpClient();
            HttpResponse response = httpClient.execute(httppost);
            int statusCode = response.getStatusLine().getStatusCode();
            // A non-200 status is thrown here and lands in the catch below, so it counts as a
            // failure there too.
            if (statusCode != HttpStatus.SC_OK) {
                throw new RemoteException("Status Code: " + statusCode + " != " + HttpStatus.SC_OK);
            }

            // Success, InputStream of contents must match the magic one
            InputStream in = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            // Only the first line of the reply is read. Approval requires it to equal the MD5 hash
            // of the username hash, "@", the server, "*" and the constant below; a null line means
            // denial.
            String content = reader.readLine();
            in.close();
            final String magic = "LICENSE_SECRET_PLACEHOLDER";
            status = (content != null &&
                      content.equals(StringUtils.getMd5Hash(usernameString + "@" + serverString + "*" + magic)));
            // An approval clears "BRB" and resets the "LF" failure counter to 0. A denial sets
            // "BRB" but leaves the counter as it was.
            if (status) {
                Prefs.setFalse("BRB");
                EvdefenApp.sSharedPrefs.edit().putInt("LF", 0).commit();
                FlurryEvent.onEvent("onLicenseApproved", parameters);
            } else {
                FlurryEvent.onEvent("onLicenseDenied", parameters);
                Prefs.setTrue("BRB");
            }
        } catch (Exception e) {
            // Every error, including a non-200 status, bumps "LF" until it reaches 10. For
            // example, with LF at 9 a failure stores 10, and the next failure finds 10, sets "BRB"
            // and leaves the counter at 10. The error is always rethrown wrapped, so the caller
            // sees an exception rather than false.
            parameters.put("error", e.getMessage());

            // Veto on 10 consecutive failures
            int failureCounter = EvdefenApp.sSharedPrefs.getInt("LF", 0);
            if (failureCounter >= 10) {
                Prefs.setTrue("BRB");
            } else {
                failureCounter++;
                EvdefenApp.sSharedPrefs.edit().putInt("LF", failureCounter)
                                             .commit();
            }
            parameters.put("count", Integer.toString(failureCounter));
            FlurryEvent.onEvent("onLicenseFailed", parameters);
            throw new RemoteException(e);
        }
        return status;
    }

    static String sanitizeServer(String server) {
        String serverWithSlash = server.replace(" ", "")
                                       .replaceFirst("rpc/soap/jira.*$", "")
                                       .replaceFirst("secure/Dashboard.jspa$", "")
                                       .replaceFirst("secure/?$", "");
        if (!serverWithSlash.endsWith("/")) {
            serverWithSlash += "/";
        }
        return serverWithSlash;
    }
}
