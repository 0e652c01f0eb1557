/*
 * Registers a new admin member from a sign-up form and then stores that member's details on the
 * device. btnApply validates the five form fields and starts uploadMember, which reads phone
 * identifiers and posts the member to a server through Volley. Both Volley callbacks start
 * sync_user, which downloads the member list as JSON, finds the row whose email equals the one
 * entered, saves group, ID, credentials and level into the "userPrefs" shared preferences, and
 * opens LoginActivity. The two tasks communicate only through this activity's fields, so btnApply
 * must fill the form fields before either task reads them.
 */
package com.galrinex.myapplication;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class regisActivity extends AppCompatActivity {

    /**
     * Every Log.d call in this class logs under this tag, with the class name and the current
     * method name taken from a new exception's stack trace.
     */
    String TAG = "smartfarm";
    ProgressDialog pd, pd1;
    HttpURLConnection urlConnection = null;
    /**
     * Parallel arrays filled by sync_user, one slot per JSON row, so index i in each array refers
     * to the same downloaded member.
     */
    String[] arrGroupID,arrMemberID,arrFname,arrLname,arrUserEmail,arrUserPassword,arrUserLevel,arrRegisDate,arrPhone,arrEMEI,arrSerial,arrPaymentDate,arrFcm_token,arrUserPhone,arrUserEMEI,arrUserSerial;
    private EditText edtNewFirstname,edtNewLastname,edtNewEmail,edtNewPassword,edtRePassword,edtGroupID,edtUserID,edtUserLevel,edtRegisDate,edtUserPhone,edtUserEMEI,edtUserSerial,edtPaymentDate;
    /**
     * The three device fields start as empty strings and keep them when checkPhoneNumber returns
     * early without permission, so the upload then sends empty values for them.
     */
    private String strMemberLevel, strNewFirstname, strNewLastname, strNewEmail, strNewPassword, strRePassword, strGroupID, strRegisDate, strUserPhone = "", strUserEMEI = "", strUserSerial = "",strPaymentDate, strUserID;
    private View mProgressView;
    private UserTable objUserTABLE;
    /**
     * POST parameter names sent to the server; getParams pairs each form or device value with one
     * of these keys.
     */
    public static final String KEY_MEMBER_FIRSTNAME = "postMemberFirstname";
    public static final String KEY_MEMBER_LASTNAME = "postMemberLastname";
    public static final String KEY_MEMBER_EMAIL = "postMemberEmail";
    public static final String KEY_MEMBER_PASSWORD = "postMemberPassword";
    public static final String KEY_MEMBER_PHONE = "postUserPhone";
    public static final String KEY_MEMBER_EMEI = "postUserEMEI";
    public static final String KEY_MEMBER_SERIAL = "postUserSerial";
    public static final String KEY_MEMBER_LEVEL = "postUserLevel";
    /**
     * Group ID of the downloaded row whose email matches the one just registered, set inside
     * sync_user's parsing loop.
     */
    String memberGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regis);
        Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
        objUserTABLE = new UserTable(this);
        edtNewFirstname = findViewById(R.id.firstName);
        edtNewLastname = findViewById(R.id.lastName);
        edtNewEmail = findViewById(R.id.memberEmail);
        edtNewPassword = findViewById(R.id.newPassword);
        edtRePassword = findViewById(R.id.rePassword);
        // mProgressView is used only by showProgress.
        mProgressView = findViewById(R.id.download_progress);
    }

    /**
     * Sets visibility immediately and again when the fade ends, so the final state matches show
     * even if the alpha animation is cut short; below API 13 it only toggles visibility.
     */
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }}

    public void btnApply(View v) {
        strNewFirstname = edtNewFirstname.getText().toString();
        strNewLastname = edtNewLastname.getText().toString();
        strNewEmail = edtNewEmail.getText().toString();
        strNewPassword = edtNewPassword.getText().toString();
        strRePassword = edtRePassword.getText().toString();
        edtNewFirstname.setError(null);

        if (TextUtils.isEmpty(strNewFirstname)) {
            edtNewFirstname.setError(getString(R.string.error_field_required));
            edtNewFirstname.requestFocus();
        } else if (TextUtils.isEmpty(strNewLastname)) {
            edtNewLastname.setError(getString(R.string.error_field_required));
            edtNewLastname.requestFocus();
        } else if (TextUtils.isEmpty(strNewEmail)) {
            edtNewEmail.setError(getString(R.string.error_field_required));
            edtNewEmail.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(strNewEmail).matches()) {
            edtNewEmail.setError(getString(R.string.error_invalid_email));
            edtNewEmail.requestFocus();
        } else if(strNewPassword.equals("")) {
            edtNewPassword.setError(getString(R.string.error_field_required));
            edtNewPassword.requestFocus();
        } else if (strNewPassword.length() < 6) {
            edtNewPassword.setError(getString(R.string.error_invalid_password));
            edtNewPassword.requestFocus();
        } else if(strRePassword.equals("")) {
            edtRePassword.setError(getString(R.string.error_field_required));
            edtRePassword.requestFocus();
        } else if (!strNewPassword.equals(strRePassword)) {
            edtRePassword.setError(getString(R.string.error_password_not_match));
            edtRePassword.requestFocus();
        } else {
            // A new task object is made on each press because an AsyncTask instance can be
            // executed only once.
            new uploadMember().execute();
        }
    }


    /**
     * Called from onPreExecute of both tasks, so it runs on the UI thread before doInBackground
     * reads these fields. It does not request READ_PHONE_STATE; without it, the previous values
     * stay unchanged.
     */
    private void checkPhoneNumber() {
        Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
        TelephonyManager tMgr = (TelephonyManager)getSystemService(regisActivity.TELEPHONY_SERVICE);
        Log.d(TAG, "1_1");
        if (ActivityCompat.checkSelfPermission(regisActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return; }
		else {
                strUserPhone = tMgr.getLine1Number(); //phone number
                strUserEMEI = tMgr.getDeviceId(); //emei
                strUserSerial = tMgr.getSimSerialNumber();	}
    }



    /**
     * doInBackground only builds and queues a Volley request, which runs on Volley's own threads.
     * onPostExecute therefore dismisses the dialog as soon as the request is queued, before the
     * server answers.
     */
    private class uploadMember extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
            checkPhoneNumber();
            pd = new ProgressDialog(regisActivity.this);
            pd.setMessage("uploading...");
            pd.setCancelable(false);
            pd.show();	}
        @Override
        protected Void doInBackground(Void... arg0) {
            Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
            // Every registration from this screen is sent with level "Admin", and sync_user later
            // saves this same value.
            strMemberLevel = "Admin";
            // Copied into final locals so the anonymous request can capture them; getParams reads
            // them later, when Volley sends the request.
            final String postMemberFirstname = strNewFirstname;
            final String postMemberLastname = strNewLastname;
            final String postMemberEmail = strNewEmail;
            final String postMemberPassword = strNewPassword;
            final String postUserPhone = strUserPhone;
            final String postUserEMEI = strUserEMEI;
            final String postUserSerial = strUserSerial;
            final String postUserLevel = strMemberLevel;
            // A new Volley queue is created for each upload.
            RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
            StringRequest request = new StringRequest(Request.Method.POST, "http://smartfarm-server.example/smartfarm/upload_addnewmember.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    // The reply is trimmed and tested in order: exactly "Uploaded" is success, any
                    // reply containing "EmailDuplicate" shows the duplicate message with the raw
                    // reply, and anything else is shown as an error followed by the reply text.
                    if (s.trim().equals("Uploaded")) {
                        Toast.makeText(regisActivity.this, getString(R.string.please_check_email_for_manual), Toast.LENGTH_LONG).show(); }
                    else if (s.trim().contains("EmailDuplicate")) {
                        Toast.makeText(regisActivity.this, getString(R.string.duplicate_email)+":"+s, Toast.LENGTH_LONG).show(); }
                    else {
                        Toast.makeText(regisActivity.this, getString(R.string.error)+s, Toast.LENGTH_LONG).show();
                    }
                    // sync_user is started after every server reply, whatever its text, so the
                    // screen moves on to LoginActivity even when registration failed.
                    new sync_user().execute();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Toast.makeText(regisActivity.this, getString(R.string.error)+volleyError.toString(), Toast.LENGTH_LONG).show();
                    // Network or HTTP failures also chain into sync_user, after the error toast.
                    new sync_user().execute();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put(KEY_MEMBER_FIRSTNAME, postMemberFirstname);
                    params.put(KEY_MEMBER_LASTNAME, postMemberLastname);
                    params.put(KEY_MEMBER_EMAIL, postMemberEmail);
                    params.put(KEY_MEMBER_PASSWORD, postMemberPassword);
                    params.put(KEY_MEMBER_PHONE, postUserPhone);
                    params.put(KEY_MEMBER_EMEI, postUserEMEI);
                    params.put(KEY_MEMBER_SERIAL, postUserSerial);
                    params.put(KEY_MEMBER_LEVEL, postUserLevel);
                    return params;
                }
            };
            requestQueue.add(request);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPreExecute();
            Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
            // Runs once doInBackground returns, which is right after the request is queued.
            pd.dismiss();	}
    }

    /**
     * Downloads the whole member list over HttpURLConnection in the background, stores the
     * matching member in preferences, and then opens LoginActivity.
     */
    private class sync_user extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
            // Reads the device identifiers again, so the strUserEMEI saved to preferences reflects
            // the permission state at sync time.
            checkPhoneNumber();
            pd1 = new ProgressDialog(regisActivity.this);
            pd1.setMessage("downloading...");
            pd1.setCancelable(false);
            pd1.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
            // Relaxes the StrictMode thread policy with permitAll for this worker thread on API
            // levels above 9.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
                        .build();
                StrictMode.setThreadPolicy(policy);
            }
            InputStream inputStream = null;
            String result = "";
            try {
                URL url = new URL("http://smartfarm-server.example/smartfarm/sync_user_to_device.php");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                inputStream = urlConnection.getInputStream();
            } catch (Exception e) {
                Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName() + getString(R.string.error) + e.toString());
                runOnUiThread(new Runnable() { public void run() { serverdown(); } });
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine strips line breaks, so the lines are joined without separators; JSON
                // parsing still works on the joined text.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                result = sb.toString();
            } catch (Exception e) {
                Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName() + getString(R.string.error) + e.toString());
            }
            try {
                // Expects a top-level JSON array of objects, each with the thirteen string keys
                // read below. A missing key makes getString throw into the outer catch, which ends
                // the loop; rows already processed, and any preferences already saved, are kept.
                JSONArray jArray = new JSONArray(result);
                arrGroupID = new String[jArray.length()];
                arrMemberID = new String[jArray.length()];
                arrFname = new String[jArray.length()];
                arrLname = new String[jArray.length()];
                arrUserEmail = new String[jArray.length()];
                arrUserPassword = new String[jArray.length()];
                arrUserLevel = new String[jArray.length()];
                arrPhone = new String[jArray.length()];
                arrEMEI = new String[jArray.length()];
                arrSerial = new String[jArray.length()];
                arrRegisDate = new String[jArray.length()];
                arrPaymentDate = new String[jArray.length()];
                arrFcm_token = new String[jArray.length()];
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_data = jArray.getJSONObject(i);
                    arrGroupID[i] = json_data.getString("groupID");
                    arrMemberID[i] = json_data.getString("memberID");
                    arrFname[i] = json_data.getString("fname");
                    arrLname[i] = json_data.getString("lname");
                    arrUserEmail[i] = json_data.getString("userEmail");
                    arrUserPassword[i] = json_data.getString("userPassword");
                    arrUserLevel[i] = json_data.getString("userLevel");
                    arrPhone[i] = json_data.getString("userPhone");
                    arrEMEI[i] = json_data.getString("emeiID");
                    arrSerial[i] = json_data.getString("userSerial");
                    arrRegisDate[i] = json_data.getString("regisDate");
                    arrPaymentDate[i] = json_data.getString("paymentDate");
                    arrFcm_token[i] = json_data.getString("fcm");
                    // Matches on the exact, case-sensitive email typed in the form. The inner loop
                    // writes the preferences once for each row in the same group, but every write
                    // uses row i's memberID and the form values, so a group of three members
                    // produces three identical writes.
                    if (arrUserEmail[i].equals(strNewEmail)) {
                        memberGroup = arrGroupID[i];
                        for (int y = 0; y < jArray.length(); y++) {
                            if (memberGroup.equals(arrGroupID[y])) {
                                String postMemberID = json_data.getString("memberID");
                                // Private "userPrefs" file that holds the registered member's
                                // group, ID, email, password, full name, level and device ID.
                                SharedPreferences mSettings = getApplicationContext().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = mSettings.edit();
                                editor.putString("memberGroup", memberGroup);
                                editor.putString("userID", postMemberID);
                                editor.putString("userEmail", strNewEmail);
                                editor.putString("userPassword", strNewPassword);
                                editor.putString("userFnameLname", strNewFirstname +" "+ strNewLastname);
                                // strMemberLevel was set to "Admin" by uploadMember before this
                                // task started.
                                editor.putString("userLevel", strMemberLevel);
                                editor.putString("userEMEI", strUserEMEI);
                                // apply stores the edits in memory at once and writes them to disk
                                // asynchronously.
                                editor.apply();
                            }
                        }
                    }
                }}
            catch (Exception e) {
                Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName() + "Error from Up value ==> " + e.toString());
            }
            return null;
        }



        @Override
        protected void onPostExecute(Void result) {
            super.onPreExecute();
            Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
            // With FLAG_ACTIVITY_CLEAR_TOP, if a LoginActivity is already on the back stack, the
            // activities above it, including this one, are removed.
            Intent intent = new Intent(regisActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // pd1 is dismissed only after the login screen has been launched.
            pd1.dismiss();	}
    }

    /**
     * Passes fixed literal values to objUserTABLE.addValueToUser.
     */
    private void registerData() {
        Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
        objUserTABLE.addValueToUser("1", "1", "fname", "lname", "userName", "123456", "Admin", "20170804", "000 000 0000", "1234567890", "123456789", "20170805");
    }
    private void serverdown() {
        Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
        // Non-cancelable alert whose only button, "Exit", closes this activity through finish.
        AlertDialog.Builder builder = new AlertDialog.Builder(regisActivity.this);
        builder.setTitle("INTERNET ERROR");
        builder.setMessage("Please try again");
        builder.setIcon(R.drawable.ic_launcher_background);
        builder.setCancelable(false);
        DialogInterface.OnClickListener ListenerOK = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
        builder.setNegativeButton("Exit", ListenerOK);
        builder.show();
    }    private void nodata() {
        Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
        // Same dialog as serverdown but with a download-error message and a different icon; its
        // Exit button also calls finish.
        AlertDialog.Builder builder = new AlertDialog.Builder(regisActivity.this);
        builder.setTitle("INTERNET ERROR");
        builder.setMessage("Download data error please check your connection");
        builder.setIcon(R.drawable.ic_launcher_foreground);
        builder.setCancelable(false);
        DialogInterface.OnClickListener ListenerOK = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
        builder.setNegativeButton("Exit", ListenerOK);
        builder.show();
    }
}
