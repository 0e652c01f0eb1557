/*
 * Shows the switches of the "Garden" group for the member group saved in preferences, and flips
 * one switch's status when its row is tapped. onCreateView loads the saved user values, checks
 * that the server answers, then runs switchDownload, which fetches a JSON array and spreads each
 * object across parallel arrays that gardenSwitchList binds to the list. A tap stores the row's
 * member ID and the opposite status in fields, and update_switch_status posts them with Volley. On
 * an "Uploaded" reply it starts a fresh download, so the list is redrawn from server data.
 */
package com.galrinex.myapplication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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

public class tab2 extends Fragment{

    /**
     * Log tag used by every debug line here; the nested tasks reach it through the outer fragment
     * instance.
     */
    String TAG = "smartfarm";
    ListView objSwitchList;

    /**
     * Held as a field, so each switchDownload run overwrites the connection left by the previous
     * one.
     */
    HttpURLConnection urlConnection = null;

    /**
     * These user values are filled by getUserPrefs, and each one is the empty string when its key
     * is absent from the store.
     */
    String prefsUserID;
    String prefsUserEmail;
    String prefsUserPassword;
    String prefsUserFnameLname;
    String prefsUserLevel;
    String prefsUserEMEI;
    /**
     * prefsMemberGroup supplies the groupID for both the download query and the status update.
     */
    String prefsMemberGroup;
    /**
     * Set to "Garden" in onCreateView before any download, because the download query reads it.
     */
    String switchGroup;

    /**
     * Parallel arrays: index i of each holds one field of the i-th JSON object, so a list position
     * picks the same switch in all seven arrays.
     */
    String arrGroupID[];
    String arrMemberID[];
    String arrWifiName[];
    String arrWifiPass[];
    String arrSwitchName[];
    String arrSwitchGroupID[];
    String arrSwitchStatus[];
    /**
     * Written by the item click listener and read by update_switch_status; these two fields carry
     * the tapped row into the background task.
     */
    String newMemberID;
    String newSwitchStatus;
    /**
     * pd covers a download and pd1 covers a status update; each task run replaces the reference.
     */
    ProgressDialog pd,pd1;
    SwipeRefreshLayout swipeRefreshLayout;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Logs "class|method"; element 0 of a freshly built exception's stack trace is the current
        // method.
        Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());

        View view =inflater.inflate(R.layout.tab2_layout,container,false);
        switchGroup = "Garden";

        // Preferences must be loaded before the first download so prefsMemberGroup is set when the
        // URL is built.
        getUserPrefs();

        objSwitchList = view.findViewById(R.id.gardenSwitch);

        // The download runs only if a connection succeeds within the 5000 ms connect timeout;
        // otherwise the list stays empty.
        if (isConnectedToServer("http://farm-server.example/smartfarm/sync_home_switch_to_device.php",5000)){
            new switchDownload().execute();
        }

        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (isConnectedToServer("http://farm-server.example/smartfarm/sync_home_switch_to_device.php",5000)){
                    new switchDownload().execute();
                }
                // The swipe spinner is stopped at once because the download shows its own progress
                // dialog.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        return view;
    }

    public void getUserPrefs(){
        Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
        // Get Prefs
        SharedPreferences prefsUserData = getActivity().getApplicationContext().
                getSharedPreferences("userPrefs",Context.MODE_PRIVATE);
        prefsMemberGroup = prefsUserData.getString("memberGroup","");
        prefsUserID = prefsUserData.getString("userID","");
        prefsUserEmail = prefsUserData.getString("userEmail","");
        prefsUserPassword =prefsUserData.getString("userPassword","");
        prefsUserFnameLname = prefsUserData.getString("userFnameLname","");
        prefsUserLevel = prefsUserData.getString("userLevel","");
        prefsUserEMEI = prefsUserData.getString("userEMEI","");

        Log.d(TAG,"prefsMemberGroup : "+prefsMemberGroup);
        Log.d(TAG,"prefsUserID : "+prefsUserID);
        Log.d(TAG,"prefsUserEmail : "+prefsUserEmail);
        Log.d(TAG,"prefsUserFnameLname : "+prefsUserFnameLname);
        Log.d(TAG,"prefsUserLevel : "+prefsUserLevel);
        Log.d(TAG,"prefsUserEMEI : "+prefsUserEMEI);
    }

    /**
     * Runs the GET and the parsing off the UI thread. The arrays it fills are read on the UI
     * thread in onPostExecute, after doInBackground has returned.
     */
    private class switchDownload extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());

            // Allows everything on this worker thread on any API level above Gingerbread.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            InputStream inputStreamGet = null;
            try {
                URL urlGet = new URL("http://farm-server.example/smartfarm/sync_home_switch_to_device.php?groupID="+prefsMemberGroup+"&&switchGroup="+switchGroup);
                urlConnection = (HttpURLConnection) urlGet.openConnection();
                urlConnection.connect();
                // If any step fails, the error is logged and inputStreamGet stays null, so the
                // reader below throws, that error is caught, and resultGet stays "".
                inputStreamGet = urlConnection.getInputStream();
            }
            catch(Exception eGet) {
                Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName()+getString(R.string.error) + eGet.toString());
            }

            String resultGet = "";
            try{
                BufferedReader readerGet = new BufferedReader(new InputStreamReader(inputStreamGet, StandardCharsets.UTF_8));
                StringBuilder sbGet = new StringBuilder();
                String lineGet;
                // Lines are joined with no separator, which the JSON parser does not need.
                while ((lineGet = readerGet.readLine()) != null)
                {
                    sbGet.append(lineGet);
                }
                inputStreamGet.close();
                resultGet = sbGet.toString();
            }
            catch(Exception eGet){
                Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName()+getString(R.string.error) + eGet.toString());
            }

            if(resultGet!=null || resultGet!="null" || resultGet!="") {
                try {
                    // A body that is empty or is not a JSON array throws here and lands in the
                    // catch below.
                    JSONArray jsonarray = new JSONArray(resultGet);
                    // All seven arrays take the response length; for example, a 3-object reply
                    // gives each array 3 slots.
                    arrGroupID = new String[jsonarray.length()];
                    arrMemberID = new String[jsonarray.length()];
                    arrWifiName = new String[jsonarray.length()];
                    arrWifiPass = new String[jsonarray.length()];
                    arrSwitchName = new String[jsonarray.length()];
                    arrSwitchGroupID = new String[jsonarray.length()];
                    arrSwitchStatus = new String[jsonarray.length()];

                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        // getString throws when a key is missing, so a single incomplete object
                        // sends the whole parse to the catch.
                        arrGroupID[i] = jsonobject.getString("groupID");
                        arrMemberID[i] = jsonobject.getString("memberID");
                        arrWifiName[i] = jsonobject.getString("wifi_name");
                        arrWifiPass[i] = jsonobject.getString("wifi_pass");
                        arrSwitchName[i] = jsonobject.getString("switchName");
                        arrSwitchGroupID[i] = jsonobject.getString("switchGroup");
                        arrSwitchStatus[i] = jsonobject.getString("switchstatus");
                    }
                } catch (Exception e) {
                    Log.d("swd",this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName()+"Error from Up value ==> " + e.toString());
                    // A zero length is what onPostExecute checks to skip binding; for example, a
                    // "" body fails to parse and ends here.
                    arrSwitchName = new String[0];
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
            super.onPreExecute();
            // A non-cancelable dialog blocks taps until onPostExecute dismisses it.
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Scanning Garden Switch...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
            // With no entries the adapter is not rebuilt, and whatever list was bound before stays
            // on screen.
            if(arrSwitchName.length>0) {
                gardenSwitchList();
            }

            pd.dismiss();
        }
    }

    public void gardenSwitchList(){
        Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
        // A new adapter is built from the current arrays on every call, so each reload replaces
        // the whole list.
        homeAdapter objSwitch = new homeAdapter(getActivity(),arrMemberID,arrSwitchName,arrWifiName,arrWifiPass,arrSwitchGroupID,arrSwitchStatus);
        objSwitchList.setAdapter(objSwitch);
        objSwitchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The comparison is case-sensitive: "ON" becomes "OFF", and any other value, such
                // as "OFF" or "off", becomes "ON".
                if(arrSwitchStatus[position].equals("ON")){
                    newSwitchStatus="OFF";
                }else{
                    newSwitchStatus="ON";
                }

                // Both fields are set before the task starts because update_switch_status reads
                // them rather than taking parameters.
                newMemberID = arrMemberID[position];

                new update_switch_status().execute();
            }
        });
    }

    /**
     * doInBackground only queues the Volley request, so the task finishes before the server
     * replies, and the listeners handle the reply later.
     */
    private class update_switch_status extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
            // The finals snapshot the fields when the task runs; getParams uses these copies when
            // Volley calls it later on its own thread.
            final String postGroupID = prefsMemberGroup;
            final String postMemberID = newMemberID;
            final String postStatus = newSwitchStatus;
            Log.d(TAG,"postGroupID: "+postGroupID);
            Log.d(TAG,"postMemberID: "+postMemberID);
            Log.d(TAG,"postStatus: "+postStatus);

            // A new queue is made for each update, and whichever listener fires stops it after the
            // single response.
            RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
            StringRequest stringRequest =
                    new StringRequest(Request.Method.POST, "http://farm-server.example/smartfarm/switchcontrol.php"+"?groupID="+prefsMemberGroup+"&&memberID="+newMemberID+"&&switchStatus="+newSwitchStatus,
                            new com.android.volley.Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    requestQueue.stop();
                                    // Only a body that is exactly "Uploaded" after trimming counts
                                    // as success and triggers a fresh download; any other body
                                    // shows nothing.
                                    if (response.trim().equals("Uploaded")) {
                                        Toast.makeText(getActivity(), getString(R.string.completed), Toast.LENGTH_LONG).show();
                                        new switchDownload().execute();
                                    }
                                }
                            }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            requestQueue.stop();
                            Toast.makeText(getActivity(),getString(R.string.error)+error.toString(), Toast.LENGTH_LONG).show();
                        }
                    })
                    {
                        // Sends the same three values in the form body under the KEY_ names,
                        // alongside the copies already in the query string.
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put(KEY_GROUP_ID,postGroupID);
                            map.put(KEY_MEMBER_ID,postMemberID);
                            map.put(KEY_STATUS,postStatus);
                            return map;
                        }
                    };
            requestQueue.add(stringRequest);
            return null;
        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
            super.onPreExecute();
            pd1 = new ProgressDialog(getActivity());
            pd1.setMessage("Update new status...");
            pd1.setCancelable(false);
            pd1.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
            super.onPostExecute(result);
            // Runs just after the request is queued, so it rebinds the arrays as they were before
            // the server answered; the new status appears only after the follow-up download.
            gardenSwitchList();
            pd1.dismiss();
        }
    }

    // Update to server and Check internet connection
    public static final String KEY_GROUP_ID = "postGroupID";
    public static final String KEY_MEMBER_ID = "postMemberID";
    public static final String KEY_STATUS = "postStatus";
    /**
     * Returns true once connect succeeds within timeout milliseconds. Any exception, such as a
     * malformed URL, a timeout or a refused connection, returns false. Nothing is read from the
     * connection.
     */
    public boolean isConnectedToServer(String url, int timeout) {
        try{
            URL myUrl = new URL(url);
            URLConnection connection = myUrl.openConnection();
            // Copies the thread's current policy and adds permitNetwork, so the blocking connect
            // is allowed when called from the UI thread, as onCreateView does.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy()).permitNetwork().build());
            connection.setConnectTimeout(timeout);
            connection.connect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
