/*
 * Shows the switches in the signed-in member's group for the "Home" switch group, and lets a tap
 * flip one between ON and OFF. When the view is created, the fragment reads the stored user
 * preferences, probes the server and runs switchDownload. That task fetches a JSON array and
 * spreads each object's fields over parallel string arrays, which homeSwitchList then hands to
 * homeAdapter. A tap stores the new status and member ID in fields and starts
 * update_switch_status, which posts them with Volley; an "Uploaded" reply starts another download
 * so the list shows the server's state.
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

public class tab1 extends Fragment {

    /**
     * Log tag for most lines here; the JSON parse failure in switchDownload logs under "swd"
     * instead.
     */
    String TAG = "smartfarm";

    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Sent as the switchGroup query parameter of each download; onCreateView sets it to "Home"
     * before the first one.
     */
    String switchGroup;

    /**
     * Each switchDownload run reassigns this shared field.
     */
    HttpURLConnection urlConnection = null;

    ListView objSwitchList;
    /**
     * pd covers a download and pd1 covers a status update; each task's onPostExecute dismisses its
     * own dialog.
     */
    ProgressDialog pd, pd1;

    /**
     * Filled by getUserPrefs, with an empty string for any missing key; of these, only
     * prefsMemberGroup goes into requests.
     */
    String prefsMemberGroup, prefsUserID, prefsUserEmail, prefsUserPassword, prefsUserFnameLname, prefsUserLevel, prefsUserEMEI;
    /**
     * Parallel arrays: index i in each holds one field of the i-th JSON object, so a list position
     * maps straight to the same index in every array.
     */
    String [] arrGroupID, arrMemberID, arrWifiName, arrWifiPass, arrSwitchName, arrSwitchGroupID, arrSwitchStatus;
    /**
     * Written by the item click listener and read by update_switch_status, so they hold the values
     * from the most recent tap.
     */
    String newSwitchStatus, newMemberID;


    /**
     * Keys for the POST body built in getParams.
     */
    public static final String KEY_GROUP_ID = "postGroupID";
    public static final String KEY_MEMBER_ID = "postMemberID";
    public static final String KEY_STATUS = "postStatus";


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Takes the method name from the top frame of a fresh exception's stack trace; the same
        // logging pattern repeats through the file.
        Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName() );

        final View view = inflater.inflate(R.layout.tab1_layout, container , false);
        // Must be set, and the prefs loaded, before the download starts, because doInBackground
        // builds its URL from switchGroup and prefsMemberGroup.
        switchGroup = "Home";
        getUserPrefs();
        objSwitchList = view.findViewById(R.id.homeSwitch);
        // The probe runs on the calling thread with a 5000 ms connect timeout; if it fails, no
        // download starts and the list stays empty.
        if(isConnectedToServer("http://smartfarm.example/smartfarm/sync_home_switch_to_device.php", 5000)) {
            new switchDownload().execute();
        }

        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if(isConnectedToServer("http://smartfarm.example/smartfarm/sync_home_switch_to_device.php", 5000)) {
                            new switchDownload().execute();
                        }
                        // Runs straight after the task starts, so the swipe spinner stops while
                        // the progress dialog covers the download.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );



        return view;
    }

    public void getUserPrefs (){
        Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName() );

        // Reads the app-private "userPrefs" file through the application context, so getActivity()
        // must be non-null here.
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        prefsMemberGroup = pref.getString("memberGroup", "");
        prefsUserID = pref.getString("userID", "");
        prefsUserEmail = pref.getString("userEmail", "");
        prefsUserPassword = pref.getString("userPassword", "");
        prefsUserFnameLname = pref.getString("userFnameLname", "");
        prefsUserLevel = pref.getString("userLevel", "");
        prefsUserEMEI = pref.getString("userEMEI", "");

        Log.d(TAG, "prefsMemberGroup : " +prefsMemberGroup);
        Log.d(TAG, "prefsUserID : " +prefsUserID);
        Log.d(TAG, "prefsUserEmail : " +prefsUserEmail);
        Log.d(TAG, "prefsUserFnameLname : " +prefsUserFnameLname);
        Log.d(TAG, "prefsUserLevel : " +prefsUserLevel);
        Log.d(TAG, "prefsUserEMEI : " +prefsUserEMEI);

    }
    /**
     * Background fetch and parse of the switch list; onPostExecute rebuilds the list only when at
     * least one switch name was parsed.
     */
    private class switchDownload extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());

            InputStream inputStream = null;

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            try {
                // The member group and switch group are appended as the groupID and switchGroup
                // query parameters, joined by "&&".
                URL url = new URL("http://smartfarm.example/smartfarm/sync_home_switch_to_device.php?groupID=" + prefsMemberGroup + "&&switchGroup=" + switchGroup);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                inputStream = urlConnection.getInputStream();

            } catch (Exception e) {
                // If opening the stream fails, inputStream stays null, so the read below throws
                // and result stays "".
                Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName() + getString(R.string.error) + e.toString());
            }


            String result = "";
            try {
                // readLine strips line terminators, so a multi-line body is joined into one string
                // before parsing.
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
                    // An empty or non-array body makes this constructor throw, which leads to the
                    // catch below.
                    JSONArray jArray = new JSONArray(result);
                    JSONObject jObject = null;

                    // Every array gets the element count; for example, a reply of 3 objects yields
                    // seven arrays of length 3.
                    arrGroupID = new String[jArray.length()];
                    arrMemberID = new String[jArray.length()];
                    arrWifiName = new String[jArray.length()];
                    arrWifiPass = new String[jArray.length()];
                    arrSwitchName = new String[jArray.length()];
                    arrSwitchGroupID = new String[jArray.length()];
                    arrSwitchStatus = new String[jArray.length()];

                    for (int i = 0; i < jArray.length(); i++) {
                        jObject = jArray.getJSONObject(i);
                        // getString throws on a missing key, which abandons the loop midway and
                        // jumps to the catch.
                        arrGroupID[i] = jObject.getString("groupID");
                        arrMemberID[i] = jObject.getString("memberID");
                        arrWifiName[i] = jObject.getString("wifi_name");
                        arrWifiPass[i] = jObject.getString("wifi_pass");
                        arrSwitchName[i] = jObject.getString("switchName");
                        arrSwitchGroupID[i] = jObject.getString("switchGroup");
                        arrSwitchStatus[i] = jObject.getString("switchstatus");
                    }


                } catch (Exception e) {
                    Log.d("swd", getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName() + "Error from Up value ==> " + e.toString());
                    // An empty name array makes onPostExecute skip homeSwitchList, so the previous
                    // adapter, if any, stays on screen.
                    arrSwitchName= new String[0];
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());

            super.onPreExecute();
            // Non-cancelable, so it blocks interaction until onPostExecute dismisses it.
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Scanning Home Switch...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());

            // The dialog is dismissed whether or not the list was rebuilt.
            if(arrSwitchName.length >0){
                homeSwitchList();
            }
            pd.dismiss();
        }
    }

    /**
     * Each call builds a new homeAdapter from the current arrays and re-registers the click
     * listener, replacing the previous ones.
     */
    private void homeSwitchList(){
        Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName() );
        homeAdapter adapter = new homeAdapter(getActivity(), arrMemberID , arrSwitchName, arrWifiName, arrWifiPass, arrSwitchGroupID, arrSwitchStatus );
        objSwitchList.setAdapter(adapter);

        objSwitchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggle the tapped switch
                if(arrSwitchStatus[position].equals("ON")){
                    // Only an exact "ON" becomes "OFF"; any other value, such as "OFF" or "on",
                    // becomes "ON".
                    newSwitchStatus = "OFF";

                }else{
                    newSwitchStatus ="ON";

                }

                // The member ID at the tapped position identifies the switch in the update
                // request.
                newMemberID =arrMemberID[position];


                new update_switch_status().execute();
            }
        });

    }

    /**
     * doInBackground only queues a Volley request and returns at once; the server's reply arrives
     * later through the listeners on the main thread.
     */
    private class update_switch_status extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName() );
            super.onPreExecute();
            pd1 = new ProgressDialog(getActivity());
            pd1.setMessage("Update new status...");
            pd1.setCancelable(false);
            pd1.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName() );

            // Copied into finals so getParams uses the values read when this task started, even if
            // another tap changes the fields later.
            final String postGroupID = prefsMemberGroup;
            final String postMemberID = newMemberID;
            final String postStatus = newSwitchStatus;

            Log.d(TAG, "postGroupID: "+ postGroupID);
            Log.d(TAG, "postMemberID: "+ postMemberID);
            Log.d(TAG, "postStatus: "+ postStatus);


            // A new queue is created for each update and stopped in both listeners once a reply or
            // error arrives.
            RequestQueue objRequestQueue = Volley.newRequestQueue(getActivity());
            // Group, member ID and status are sent twice: as URL query parameters and again as the
            // POST body from getParams.
            StringRequest objStringRequest = new StringRequest(Request.Method.POST, "http://smartfarm.example/smartfarm/switchcontrol.php?groupID=" + prefsMemberGroup + "&&memberID=" + newMemberID + "&&switchStatus=" + newSwitchStatus,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            objRequestQueue.stop();
                            //this code will be executing when your request is success


                            if (response.trim().equals("Uploaded")) {
                                // Reached only when the trimmed reply is exactly "Uploaded"; it
                                // starts a new download to reload the statuses, and any other
                                // reply produces no message.
                                Toast.makeText(getActivity(), getString(R.string.completed), Toast.LENGTH_LONG).show();
                                new switchDownload().execute();

                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            objRequestQueue.stop();
                            //this is a method and its for handling error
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

            // Adding the request starts it asynchronously; the queue dispatches it on its own
            // threads.
            objRequestQueue.add(objStringRequest);




            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(TAG, getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName() );

            super.onPostExecute(aVoid);

            // Runs right after the request is queued and before any reply, so the list is rebuilt
            // from the old arrays; fresh data comes from the download started in onResponse.
            homeSwitchList();

            pd1.dismiss();
        }
    }


    /**
     * Returns true if a connection to the URL opens within the timeout and false on any exception;
     * no response body is read.
     */
    private boolean isConnectedToServer(String url, int timeout) {
        try{
            URL myUrl = new URL(url);
            URLConnection connection = myUrl.openConnection();
            // Copies the current thread policy and adds permitNetwork, so the connect call is
            // allowed on the thread that calls this method.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy()).permitNetwork().build());
            connection.setConnectTimeout(timeout);
            connection.connect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
