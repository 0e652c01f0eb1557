/*
 * Signs a member in. btnLogin checks that both fields hold text, then starts sync_user, which
 * shows a blocking progress dialog and downloads the whole member list as a JSON array on a worker
 * thread. It then looks for the entry whose userEmail and userPassword equal the typed values. On
 * a match it writes the member's group, id, name, level and device id to the "userPrefs"
 * preferences, which other screens read (switchsetting reads memberGroup), then moves to
 * MainActivity and finishes. The typed values reach the task through strEmail and strPassword, so
 * btnLogin sets them before calling execute.
 */
package com.galrinex.myapplication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Log tag used by every class here; each log line adds the class name and the method name,
     * read from the top frame of a fresh stack trace.
     */
    String TAG = "smartfarm";
    /**
     * Progress dialog of the running sync_user task: created in onPreExecute, dismissed in
     * onPostExecute.
     */
    ProgressDialog pd;
    HttpURLConnection urlConnection = null;
    private EditText edtEmail, edtPassword;
    /**
     * Copy of the typed values taken in btnLogin and read later by sync_user on the worker thread.
     */
    private String strEmail, strPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
        edtEmail = findViewById(R.id.loginEmail);
        edtPassword = findViewById(R.id.loginPassword);
    }

    /**
     * Click handler for the login button. Old errors are cleared first so a message from an
     * earlier attempt does not linger. The email check runs before the password check, so only one
     * field is flagged and focused at a time, and the network task starts only when both hold
     * text.
     */
    public void btnLogin(View v) {
        Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
        strEmail = edtEmail.getText().toString();
        strPassword = edtPassword.getText().toString();
        edtEmail.setError(null);
        edtPassword.setError(null);

        if (TextUtils.isEmpty(strEmail)) {
            edtEmail.setError(getString(R.string.error_field_required));
            edtEmail.requestFocus();
        } else if (TextUtils.isEmpty(strPassword)) {
            edtPassword.setError(getString(R.string.error_field_required));
            edtPassword.requestFocus();
        } else {
            new sync_user().execute();
        }
    }

    /**
     * Opens the registration screen without finishing this one, so Back returns here.
     */
    public void btnRegister(View v) {
        Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
        startActivity(new Intent(LoginActivity.this, regisActivity.class));
    }

    /**
     * Runs one login round trip: onPreExecute and onPostExecute run on the UI thread and own the
     * dialog, and doInBackground does the network and preference work off it.
     */
    private class sync_user extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
            pd = new ProgressDialog(LoginActivity.this);
            pd.setMessage("downloading...");
            // Back cannot close the dialog; it stays until onPostExecute dismisses it.
            pd.setCancelable(false);
            pd.show();
        }

        // answers the member found, "" for no match, null when the member list could not be read
        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
            try {
                URL url = new URL("http://smartfarm-server.example/smartfarm/sync_user_to_device.php");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                // The whole body is read line by line; readLine drops the line breaks, which JSON
                // parsing does not need.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                // A top-level JSON array is expected; anything else throws and ends in the catch,
                // which returns null.
                JSONArray jArray = new JSONArray(sb.toString());
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_data = jArray.getJSONObject(i);
                    // Both values must match exactly, case included. The first matching entry wins
                    // and later ones are not read. getString throws on a missing key, which ends
                    // the whole scan with null instead of skipping that entry.
                    if (json_data.getString("userEmail").equals(strEmail) && json_data.getString("userPassword").equals(strPassword)) {
                        // The preferences are updated here on the worker thread before the return,
                        // and apply changes the in-memory copy at once, so they are in place when
                        // onPostExecute opens MainActivity.
                        SharedPreferences mSettings = getApplicationContext().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = mSettings.edit();
                        editor.putString("memberGroup", json_data.getString("groupID"));
                        editor.putString("userID", json_data.getString("memberID"));
                        editor.putString("userEmail", strEmail);
                        editor.putString("userPassword", strPassword);
                        // The full name is the first and last name joined by one space: "Anan" and
                        // "Farmer" give "Anan Farmer".
                        editor.putString("userFnameLname", json_data.getString("fname") + " " + json_data.getString("lname"));
                        editor.putString("userLevel", json_data.getString("userLevel"));
                        editor.putString("userEMEI", json_data.getString("emeiID"));
                        editor.apply();
                        // The memberID doubles as the success signal; an empty memberID from the
                        // server would be read by onPostExecute as a wrong password.
                        return json_data.getString("memberID");
                    }
                }
                return "";
            } catch (Exception e) {
                // Any failure, such as no connection, an HTTP error, JSON that is not an array or
                // a missing key, is logged and reported as null.
                Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName() + getString(R.string.error) + e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String memberID) {
            super.onPostExecute(memberID);
            Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
            // Dismissed before the branches, so the dialog closes on every outcome.
            pd.dismiss();
            // null means the list could not be fetched or parsed: a network toast is shown and
            // both fields keep their text.
            if (memberID == null) {
                Toast.makeText(LoginActivity.this, getString(R.string.Network_not_available), Toast.LENGTH_LONG).show();
            } else if (memberID.isEmpty()) {
                edtPassword.setError(getString(R.string.error_incorrect_password));
                edtPassword.requestFocus();
            } else {
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // finish takes the login screen off the back stack, so Back from the tabs does not
                // come here.
                finish();
            }
        }
    }
}
