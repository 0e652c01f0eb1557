/*
 * Shows the switches in the "Others" group as a list, downloads their state from a PHP server and
 * lets the user toggle one by tapping it. On creation the fragment loads the user's stored
 * preferences, checks that the server is reachable, then starts the download task, which fills
 * seven parallel arrays that the list adapter reads. A tap flips the chosen row's status and
 * starts the update task, which posts the new status through Volley. When the server answers
 * "Uploaded", the download task runs again. Pull-to-refresh repeats the connectivity check and
 * download.
 */
package com.galrinex.myapplication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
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
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for the third tab; all its state lives in instance fields shared by the click handler
 * and both AsyncTasks.
 */
public class tab3 extends Fragment {

    String TAG = "smartfarm";
    ListView objSwitchList;
    /**
     * Values copied from the "userPrefs" store by getUserPrefs; prefsMemberGroup is the group ID
     * sent in every request.
     */
    String prefsMemberGroup, prefsUserID, prefsUserEMEI, prefsUserEmail, prefsUserPassword, prefsUserFnameLname, prefsUserLevel;
    String switchGroup;
    /**
     * Holds the connection opened by the latest download; each download overwrites it.
     */
    HttpURLConnection urlConnection = null;
    /**
     * Parallel arrays rebuilt together on each successful download, so index i in every array
     * describes the same switch and the same list row.
     */
    String[] arrGroupID, arrMemberID, arrWifiName, arrWifiPass, arrSwitchName, arrSwitchGroupID, arrSwitchStatus;
    /**
     * Set by the list click handler and read by update_switch_status, so the click must happen
     * before the task runs.
     */
    String newSwitchStatus, newMemberID;
    /**
     * pd belongs to the download task and pd1 to the update task; each onPostExecute dismisses the
     * dialog its onPreExecute created.
     */
    ProgressDialog pd, pd1;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Names of the POST body parameters built in update_switch_status.getParams.
     */
    public static final String KEY_STATUS = "postStatus";
    public static final String KEY_MEMBER_ID = "postMemberID";
    public static final String KEY_GROUP_ID = "postGroupID";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Element 0 of a fresh Exception's stack trace is the current method, so the log line
        // reads "tab3|onCreateView".
        Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());

        View view = inflater.inflate(R.layout.tab3_layout, container, false);

        // Fixed filter sent as switchGroup in the download query; it limits this tab to switches
        // in the "Others" group.
        switchGroup = "Others";

        // Must run before any download, because the request URL uses prefsMemberGroup.
        getUserPrefs();

        objSwitchList = view.findViewById(R.id.otherSwitch);

        //### Download Switch information from server  ####

        String check_url = "http://switchhub.example/smartfarm/sync_home_switch_to_device.php";
        // Called on the UI thread, so it blocks for up to 5000 ms when the server is unreachable;
        // if the check fails, no download starts and the list stays empty.
        if (isConnectedToServer(check_url, 5000)) {
            new switchDownload().execute();
        }

        //### Refresh control switch #######
        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        // Each pull repeats the reachability check before downloading again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                String check_url = "http://switchhub.example/smartfarm/sync_home_switch_to_device.php";

                if (isConnectedToServer(check_url, 5000)) {
                    new switchDownload().execute();
                }
                // Cleared at once because the download runs asynchronously and shows its own
                // progress dialog.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        return view;
    }

    public void getUserPrefs() {
        Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());

        // A missing key yields "" for every field, so a user who was never stored sends an empty
        // groupID.
        SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        prefsMemberGroup = prefs.getString("memberGroup", "");
        prefsUserID = prefs.getString("userID", "");
        prefsUserEmail = prefs.getString("userEmail", "");
        prefsUserPassword = prefs.getString("userPassword", "");
        prefsUserFnameLname = prefs.getString("userFnameLname", "");
        prefsUserLevel = prefs.getString("userLevel", "");
        prefsUserEMEI = prefs.getString("userEMEI", "");

        // The password is read into a field but left out of these log lines.
        Log.d(TAG, "prefsMemberGroup : " + prefsMemberGroup);
        Log.d(TAG, "prefsUserID : " + prefsUserID);
        Log.d(TAG, "prefsUserEmail : " + prefsUserEmail);
        Log.d(TAG, "prefsUserFnameLname : " + prefsUserFnameLname);
        Log.d(TAG, "prefsUserLevel : " + prefsUserLevel);
        Log.d(TAG, "prefsUserEMEI : " + prefsUserEMEI);

    }

    //################ Method  Other Switch ListView #################

    private void otherSwitchList() {
        Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());

        // The adapter receives the arrays from the latest download, so the row position matches
        // the array index.
        homeAdapter adapter1 = new homeAdapter(getActivity(), arrMemberID, arrSwitchName, arrWifiName, arrWifiPass,
                arrSwitchGroupID, arrSwitchStatus);
        objSwitchList.setAdapter(adapter1);

        objSwitchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                //    ************** Change switch Status ******************

                if (arrSwitchStatus[position].equals("ON")) { newSwitchStatus = "OFF"; }
                else { newSwitchStatus = "ON"; }
                newMemberID = arrMemberID[position];

                // A new task instance is needed on each tap because an AsyncTask can only be
                // executed once.
                new update_switch_status().execute();
            }
        });

    }

    //################# Download Switch Status  ################
    private class switchDownload extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {  //  before run process
            Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
            super.onPreExecute();
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Scanning Other Switch...");
            pd.setCancelable(false);
            pd.show();
        }

        protected Void doInBackground(Void... params) {
            Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());

            // Applies to the background thread only; permitAll lifts the StrictMode limits there.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            InputStream inputStream = null;

            String result = "";

            try {

                // The query values are concatenated as they are, with switchGroup always "Others"
                // from onCreateView.
                URL url = new URL("http://switchhub.example/smartfarm/sync_home_switch_to_device.php?groupID=" + prefsMemberGroup + "&&switchGroup=" + switchGroup);

                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.connect();    //  connect to url

                inputStream = urlConnection.getInputStream();

            } catch (Exception e) {
                // Errors are only logged, so inputStream stays null and the read below fails in
                // turn.
                Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName() + getString(R.string.error) + e.toString());
            }

            //-------- input data from PHP server -----------
            try {
                // If inputStream is null, this throws, the catch logs it and result keeps its
                // initial "".
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                result = sb.toString();
            } catch (Exception e) {
                Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName() + getString(R.string.error) + e.toString());

            }

            if (result != null || result != "null" || result != "") {

                try {
                    // An empty or non-array body throws here and falls to the catch, which leaves
                    // the previous arrays in place apart from arrSwitchName.
                    JSONArray jArray = new JSONArray(result);  // Get Array from server

                    arrGroupID = new String[jArray.length()];
                    arrMemberID = new String[jArray.length()];
                    arrWifiName = new String[jArray.length()];
                    arrWifiPass = new String[jArray.length()];
                    arrSwitchName = new String[jArray.length()];
                    arrSwitchGroupID = new String[jArray.length()];
                    arrSwitchStatus = new String[jArray.length()];

                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject c = jArray.getJSONObject(i);

                        arrGroupID[i] = c.getString("groupID");
                        arrMemberID[i] = c.getString("memberID");
                        arrWifiName[i] = c.getString("wifi_name");
                        arrWifiPass[i] = c.getString("wifi_pass");
                        arrSwitchName[i] = c.getString("switchName");
                        arrSwitchGroupID[i] = c.getString("switchGroup");
                        // Example: a body like [{"memberID":"7","switchstatus":"ON",...}] gives
                        // arrays of length 1, with arrMemberID[0]="7" and arrSwitchStatus[0]="ON".
                        arrSwitchStatus[i] = c.getString("switchstatus");
                    }

                } catch (Exception e) {
                    Log.d("swd", getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName() + "Error from Up value ==> " + e.toString());
                    // Emptying arrSwitchName makes onPostExecute skip rebuilding the list.
                    arrSwitchName = new String[]{};
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());

            for (int i=0; i<arrSwitchName.length; i++) {
                Log.d(TAG, "arrSwitchName: " + arrSwitchName[i]);
            }

            // An empty result keeps whatever adapter the list already had.
            if (arrSwitchName.length > 0) {otherSwitchList();}

            pd.dismiss();
        }
    }

    // ============== Update switch ON OFF status ==============================

    private class update_switch_status extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {  //should run before process
            Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
            super.onPreExecute();
            pd1 = new ProgressDialog(getActivity());
            pd1.setMessage("Update new status...");
            pd1.setCancelable(false);
            pd1.show();
        }

        protected Void doInBackground(Void... params) {
            Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());

            // The fields are copied into finals so that getParams, which runs later on Volley's
            // thread, can capture them.
            final String postGroupID = prefsMemberGroup;
            final String postMemberID = newMemberID;
            final String postStatus = newSwitchStatus;

            Log.d(TAG, "postGroupID: " + postGroupID);
            Log.d(TAG, "postMemberID: " + postMemberID);
            Log.d(TAG, "postStatus: " + postStatus);

            // A new queue is created on every update and stopped in whichever callback fires.
            RequestQueue requestQueue = Volley.newRequestQueue(getActivity());

            // The group, member and status go both in the query string and in the POST body from
            // getParams.
            StringRequest request = new StringRequest(Request.Method.POST, "http://switchhub.example/smartfarm/switchcontrol.php?groupID=" + prefsMemberGroup + "&&memberID=" + newMemberID + "&&switchStatus=" + newSwitchStatus, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    requestQueue.stop();
                    // Only a trimmed body of exactly "Uploaded" counts as success and triggers a
                    // fresh download; any other reply is ignored silently.
                    if (response.trim().equals("Uploaded")) {
                        Toast.makeText(getActivity(), getString(R.string.completed), Toast.LENGTH_LONG).show();
                        new switchDownload().execute();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    requestQueue.stop();
                    // Network or HTTP failures are shown to the user with the Volley error text.
                    Toast.makeText(getActivity(), getString(R.string.error) + error.toString(), Toast.LENGTH_LONG).show();
                }
            }) {

                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();
                    params.put(KEY_GROUP_ID, postGroupID);
                    params.put(KEY_MEMBER_ID, postMemberID);
                    params.put(KEY_STATUS, postStatus);
                    return params;
                }

            };

            // add only queues the request, so doInBackground returns before the server replies.
            requestQueue.add(request);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
            super.onPostExecute(result);
            // Runs as soon as the request is queued, so the list is rebuilt from the arrays as
            // they stood before the reply; the refreshed data comes from the download started in
            // onResponse.
            otherSwitchList();
            pd1.dismiss();
        }
    }

    /**
     * Returns true once a TCP connection opens within timeout milliseconds and false on any
     * exception; no request body is read.
     */
    private boolean isConnectedToServer(String url, int timeout) {
        try {
            URL myUrl = new URL(url);
            URLConnection connection = myUrl.openConnection();
            // Extends the caller's current policy with network permission, so the connect call is
            // allowed on the UI thread.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy()).permitNetwork().build());
            connection.setConnectTimeout(timeout);
            connection.connect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
