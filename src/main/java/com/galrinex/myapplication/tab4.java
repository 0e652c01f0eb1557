/*
 * Shows the switches of the user's member group in a list and lets a tap flip a switch between ON
 * and OFF on the server. On creation it reads the group and user values from the "userPrefs"
 * preferences, probes the server, and if the probe connects it runs switchDownload. That task
 * fills seven parallel arrays from a JSON array, and allSwitchList binds them to the ListView. A
 * tap sets newSwitchStatus and newMemberID from the tapped row and runs update_switch_status,
 * which posts the change and, once the server answers "Uploaded", downloads the list again.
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

public class tab4 extends Fragment {

    /**
     * pd belongs to switchDownload and pd1 to update_switch_status; each task creates a new dialog
     * in onPreExecute and dismisses it in onPostExecute.
     */
    ProgressDialog pd,pd1;

    // Log tag
    String TAG = "smartfarm";

    /**
     * The tap listener sets newSwitchStatus and newMemberID, and update_switch_status reads them
     * when it builds its request.
     */
    String switchGroup,prefsMemberGroup,newSwitchStatus,newMemberID;
    ListView objSwitchList;
    HttpURLConnection urlConnection = null;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Names under which update_switch_status sends the group, member and status in the POST body.
     */
    public static final String KEY_MEMBER_ID = "postMemberID";
    public static final String KEY_GROUP_ID = "postGroupID";
    public static final String KEY_STATUS = "postStatus";

    // array to add All Switch
    String[] arrSwitchName,arrSwitchGroupID,arrSwitchStatus,arrMemberID,arrWifiName,arrWifiPass,arrGroupID;

    // userpreferences key
    String prefsUserID,prefsUserEmail,prefsUserPassword,prefsUserFnameLname,prefsUserLevel,prefsUserEMEI;

    /**
     * Inflates tab4_layout, loads the preferences before any download needs prefsMemberGroup, and
     * starts a download only if the probe in isConnectedToServer connects within 5000 ms.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Element 0 of a fresh exception's stack trace is the method running here, so this logs
        // the class and method name.
        Log.d("swd",this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
        View root = inflater.inflate(R.layout.tab4_layout, container, false);

        // add KEY PREFERENCES
        getUserPrefs();

        //link listview from GUI
        objSwitchList = root.findViewById(R.id.allSwitch);

        // check the connection to sever
        if(isConnectedToServer("http://farmswitch.example/smartfarm/sync_all_switch_to_device.php",5000)){
            // call function to load switch list
            new switchDownload().execute();
        }

        // call the fucntion to refresh data to user
        // declare the refresh value
        swipeRefreshLayout = root.findViewById(R.id.swiperefresh);
        // A pull to refresh repeats the same probe and download, then hides the indicator at once;
        // the loading dialog shown by switchDownload covers the wait instead.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // check the connection to sever
                if(isConnectedToServer("http://farmswitch.example/smartfarm/sync_all_switch_to_device.php",5000)){
                    // call function to load switch list
                    new switchDownload().execute();
                }

                //stop the refreshing indicator
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        return root;
    }
    /**
     * Each key that is absent from "userPrefs" comes back as the empty string; prefsMemberGroup
     * goes into both the download query and the update request.
     */
    public void getUserPrefs(){

        Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
        //get info fron KEY PREFERENCES
        SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("userPrefs",Context.MODE_PRIVATE);
        prefsMemberGroup = settings.getString("memberGroup","");
        prefsUserID = settings.getString("userID","");
        prefsUserEmail = settings.getString("userEmail","");
        prefsUserPassword = settings.getString("userPassword","");
        prefsUserFnameLname = settings.getString("userFnameLname","");
        prefsUserLevel = settings.getString("userLevel","");
        prefsUserEMEI = settings.getString("userEMEI","");

        Log.d(TAG,"prefsMemberGroup : "+prefsMemberGroup);
        Log.d(TAG,"prefsUserID : "+prefsUserID);
        Log.d(TAG,"prefsUserEmail : "+prefsUserEmail);
        Log.d(TAG,"prefsUserFnameLname : "+prefsUserFnameLname);
        Log.d(TAG,"prefsUserLevel : "+prefsUserLevel);
        Log.d(TAG,"prefsUserEMEI : "+prefsUserEMEI);
    }
    // this funciton to load all list to listview
    private void allSwitchList() {
        Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
        // Builds a new adapter from the current arrays, which share one index per switch, so row
        // position N reads element N of each array.
        homeAdapter adapter = new homeAdapter(getActivity(), arrMemberID,arrSwitchName,arrWifiName,arrWifiPass,arrSwitchGroupID,arrSwitchStatus);
        objSwitchList.setAdapter(adapter);

        // this function to click the status switch from ON TO OFF
        objSwitchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // check the switch status if it ON || OFF

                if(arrSwitchStatus[position].equals("ON"))
                {
                    newSwitchStatus = "OFF";
                }else {
                    newSwitchStatus = "ON";
                }

                // get the selected member id
                newMemberID = arrMemberID[position];
                        // call function to update new status to sever
                new update_switch_status().execute();
            }
        });

    }

    // function to update new swtitch status
    private class update_switch_status extends AsyncTask<Void,Void,Void>{

        @Override
        protected void onPreExecute() {
            Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
            super.onPreExecute();
            // showing the progress dialog
            pd1 = new ProgressDialog(getActivity());
            pd1.setMessage("Update new status...");
            pd1.setCancelable(false);
            pd1.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());

                // Copies the fields into locals because getParams runs later on Volley's thread; a
                // second tap that changes the fields in the meantime cannot change the body of
                // this request.
                String postGroupID = prefsMemberGroup;
                String postMemberID = newMemberID;
                String postStatus = newSwitchStatus;
                Log.d(TAG, "postGroupID: " + postGroupID);
                Log.d(TAG, "postMemberID: " + postMemberID);
                Log.d(TAG, "postStatus: " + postStatus);
                // get Request Queue
                RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
                // build the url
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://farmswitch.example/smartfarm/switchcontrol.php?groupID="+prefsMemberGroup+"&&memberID="+newMemberID+"&&switchStatus="+newSwitchStatus, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Each update builds its own queue, and both the success path and the
                        // error path stop it after the one reply.
                        requestQueue.stop();

                        // Only a trimmed reply of exactly "Uploaded" shows the completed toast and
                        // starts a fresh switchDownload; any other reply does nothing visible.
                        if (response.trim().equals("Uploaded")) {
                            Toast.makeText(getActivity(), getString(R.string.completed), Toast.LENGTH_LONG).show();
                            // call the value from new switch status
                            new switchDownload().execute();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                        // Shows the error string followed by the Volley error text.
                        Toast.makeText(getActivity(), getString(R.string.error) + error.toString(), Toast.LENGTH_LONG).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {

                        // Creating Map String Params.
                        Map<String, String> params = new HashMap<String, String>();

                        // Adding All values to Params.
                        params.put(KEY_GROUP_ID, postGroupID);
                        params.put(KEY_MEMBER_ID, postMemberID);
                        params.put(KEY_STATUS, postStatus);

                        return params;
                    }

                };
                // Only queues the request; the reply arrives later on the main thread through the
                // listeners above.
                requestQueue.add(stringRequest);
            return null;
        }

        /**
         * Runs as soon as the request is queued, before the server answers, so the list is rebuilt
         * from the arrays already held and the dialog closes early; the refreshed values appear
         * only after the reload started by the success listener.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
            super.onPostExecute(aVoid);

            // reload the list
            allSwitchList();
            //close dialog
            pd1.dismiss();
        }
    }
    // this function for load switch from server

    private class switchDownload extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());

            // Above API level 9 this sets a thread policy on the worker thread that allows every
            // kind of operation.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            InputStream inputStream = null;

            // declare the value of URL connection
            try {
                // Asks for the switches of the stored member group; if prefsMemberGroup is empty,
                // the id parameter is sent with no value.
                URL url = new URL("http://farmswitch.example/smartfarm/sync_all_switch_to_device.php?id="+prefsMemberGroup);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();

                // If opening the connection or the stream throws, the error is logged and
                // inputStream stays null.
                inputStream = urlConnection.getInputStream();
            } catch (Exception e) {
                Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName()+getString(R.string.error) + e.toString());
            }

            // add the value of all array same as in table switch
            // declare the value of BufferedReader column and add the value of string builder and StandardCharsets.UTF_8
            String downloadValue = "";
            try {
                // A null inputStream makes this constructor throw, so downloadValue stays empty
                // and the JSON step below fails.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

                StringBuilder sb = new StringBuilder();

                String line;
                // readLine drops the line breaks, so the pieces are joined into one string, which
                // suits JSON whose content holds no line breaks.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();

                // Holds the whole body, which the next step expects to be a JSON array of switch
                // objects.
                downloadValue = sb.toString();
            } catch (Exception e) {
                Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName()+getString(R.string.error) + e.toString());
            }

            // load the value from downloant to array
            try {
                if(downloadValue!=null || downloadValue!="null" || downloadValue!="") {
                    // reference the variable same as the table name in DB
                    JSONArray jsonArray = new JSONArray(downloadValue);

                    // append the value of all switch current to array
                    arrGroupID = new String[jsonArray.length()];
                    arrMemberID = new String[jsonArray.length()];
                    arrWifiName = new String[jsonArray.length()];
                    arrWifiPass = new String[jsonArray.length()];
                    arrSwitchName = new String[jsonArray.length()];
                    arrSwitchGroupID = new String[jsonArray.length()];
                    arrSwitchStatus = new String[jsonArray.length()];

                    // get the value of switch array of json
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // getString throws if an object lacks any of the seven keys; the catch
                        // then leaves only arrSwitchName reset to empty.
                        JSONObject co = jsonArray.getJSONObject(i);

                        arrGroupID[i] = co.getString("groupID");
                        arrMemberID[i] = co.getString("memberID");
                        arrWifiName[i] = co.getString("wifi_name");
                        arrWifiPass[i] = co.getString("wifi_pass");
                        arrSwitchName[i] = co.getString("switchName");
                        arrSwitchGroupID[i] = co.getString("switchGroup");
                        arrSwitchStatus[i] = co.getString("switchstatus");
                    }
                }
            } catch (Exception e) {
                // Reached on an empty or malformed body or a missing key, for example when the
                // download failed and downloadValue is "".
                Log.d("swd",this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName()+"Error from Up value ==> " + e.toString());
                // make the switch name array empty
                arrSwitchName = new String[0];
            }

            return null;
        }

        // for listview loading widget setup
        @Override
        protected void onPreExecute() {
            Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
            super.onPreExecute();
            // Showing progress dialog
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Loading Switch...");
            pd.setCancelable(false);
            pd.show();
        }

        // this funcito to collect value to listview
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());

            // inform receive the value form server
            if(arrSwitchName.length>0){
                // call the function to load data to list
                allSwitchList();
            }
            //close dialog
            pd.dismiss();
        }
    }

    // this function checkinng the connection to sever
    private boolean isConnectedToServer(String url, int timeout) {
        // Reports whether a connection to the URL opens within the timeout; any exception,
        // including a timeout or a bad URL, gives false.
        try{
            URL myUrl = new URL(url);
            URLConnection connection = myUrl.openConnection();
            // Adds network access to the calling thread's current policy, since onCreateView and
            // onRefresh call this on the main thread.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy()).permitNetwork().build());
            // The timeout covers only connecting; nothing is read, so no read timeout is set.
            connection.setConnectTimeout(timeout);
            connection.connect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
