/*
 * Builds a tab that lists the switches registered to the user's member group and marks which ones
 * are within Wi-Fi range, plus a second list of nearby access points whose name matches the
 * setup-mode network. onCreateView reads the saved login values, takes one Wi-Fi scan snapshot
 * into wifi_ssid and probes the server. Only if the probe connects does it start switchDownload
 * and build the setup-mode list. switchDownload fills the parallel switch arrays off the main
 * thread, then onPostExecute runs check_near_device against wifi_ssid and hands the results to
 * switchList. Both pull-to-refresh handlers recreate the activity so the whole sequence runs
 * again.
 */
package com.galrinex.myapplication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class tab5 extends Fragment {

    String TAG = "smartfarm";
    HttpURLConnection urlConnection = null;
    WifiManager mWifiManager;
    ListView objSwitchList,objSwitchList2;
    SwipeRefreshLayout swipeRefreshLayout,swipeRefreshLayout2;
    String prefsMemberGroup, prefsUserID, prefsUserEmail, prefsUserPassword, prefsUserFnameLname, prefsUserLevel,prefsUserEMEI;
    /**
     * Parallel arrays: index i of arrGroupID, arrMemberID, arrWifiName, arrWifiPass, arrSwitchName
     * and arrSwitchGroupID all come from the i-th JSON object of the download, while arrEasyID
     * holds positions in wifi_ssid rather than server IDs.
     */
    String[] arrGroupID,arrMemberID,arrWifiName,arrWifiPass,arrSwitchName,arrSwitchGroupID,strNearSwitchStatus,arrEasyID,arrEasyName,wifi_ssid;
    ProgressDialog pd;
    /**
     * status[i] is true when switch i's name matched an SSID in the scan snapshot;
     * check_near_device builds it.
     */
    boolean[] status;
    LinearLayout new_easy_device;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Index 0 of a fresh Exception's stack trace is the current method, so this logs the class
        // and method name without hard-coding them.
        Log.d(TAG,getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
        final View rootView = inflater.inflate(R.layout.tab5_layout, container, false);
        new_easy_device = rootView.findViewById(R.id.new_easy_device);
        // Must run before switchDownload starts, because the download puts prefsMemberGroup into
        // its request query.
        getUserPrefs();

        objSwitchList = rootView.findViewById(R.id.switchList);
        objSwitchList2 = rootView.findViewById(R.id.switchList2);
        Button sign_out = rootView.findViewById(R.id.sign_out);
        sign_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "sign_out");

                // Clearing the whole "userPrefs" file removes every value getUserPrefs reads;
                // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing LoginActivity
                // in the task.
                SharedPreferences.Editor editor = rootView.getContext().getSharedPreferences("userPrefs", Context.MODE_PRIVATE).edit();
                editor.clear();
                editor.apply();

                Intent signOutPage = new Intent(rootView.getContext(), LoginActivity.class);
                signOutPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(signOutPage);
            }
        });
        mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // startScan only requests a scan, and getScanResults returns the results the system
        // currently holds, so wifi_ssid may come from an earlier scan or be empty.
        mWifiManager.startScan();
        List<ScanResult> mScanResults = mWifiManager.getScanResults();
        wifi_ssid = new String[mScanResults.size()];
        for (int i = 0; i < mScanResults.size(); i++) {
            wifi_ssid[i] = mScanResults.get(i).SSID;
            Log.d(TAG, "wifi: " + wifi_ssid[i]);
        }
        // The probe runs on the main thread with a 5000 ms connect timeout. On failure nothing is
        // downloaded, neither list gets an adapter, and only the toast appears.
        if(isConnectedToServer("http://farm-server.example/smartfarm/sync_user_to_device.php", 5000)) {
            // execute returns at once, so the setup-mode list below is built without waiting for
            // the switch download.
            new switchDownload().execute();
            List<String> easyArrID = new ArrayList<>();
            List<String> easyArrName = new ArrayList<>();
            Log.d(TAG, "wifi_ssid length: " + wifi_ssid.length);
            if(wifi_ssid.length > 0){
                // Collect nearby access points that are new devices in setup mode
                for (int i = 0; i < wifi_ssid.length; i++) {
                    if (wifi_ssid[i].equals(getString(R.string.EasyConnect))) {
                        // Records the match's index in wifi_ssid as text. For a scan of [home,
                        // setup, office, setup], where setup is the EasyConnect name, arrEasyID
                        // becomes ["1","3"] and arrEasyName holds the setup name twice.
                        easyArrID.add(String.valueOf(i));
                        easyArrName.add(wifi_ssid[i]);
                    }
                }
                if(easyArrID.size() > 0) {
                    new_easy_device.setVisibility(View.VISIBLE);
                    arrEasyID = new String[easyArrID.size()];
                    arrEasyName = new String[easyArrName.size()];
                    for (int c = 0; c < easyArrID.size(); c++) {
                        arrEasyID[c] = easyArrID.get(c);
                        arrEasyName[c] = easyArrName.get(c);
                    }
                    switchList2();
                }
                Log.d(TAG,"finish easy array");
            }
        }else{
            Toast.makeText(getActivity(), getString(R.string.Network_not_available), Toast.LENGTH_LONG).show();
        }
        swipeRefreshLayout = rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // recreate rebuilds the activity, which reruns onCreateView with a new
                        // scan, probe and download; the refresh spinner is then cleared.
                        getActivity().recreate();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        swipeRefreshLayout2 = rootView.findViewById(R.id.swiperefresh2);
        swipeRefreshLayout2.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getActivity().recreate();
                        swipeRefreshLayout2.setRefreshing(false);
                    }
                }
        );
        return rootView;
    }

    /**
     * Called only from onPostExecute once the arrays are filled. The match is exact,
     * case-sensitive equality between an SSID and a switch name. Entries with no match stay null,
     * so switch names [pump, fan] against a scan of [fan] give status [false, true].
     */
    public void check_near_device(){
        Log.d(TAG,getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
        strNearSwitchStatus = new String[arrMemberID.length];
        status = new boolean[arrMemberID.length];
        for(int i=0;i<arrSwitchName.length;i++){
            for(int j=0;j<wifi_ssid.length;j++){
                if(wifi_ssid[j].equals(arrSwitchName[i])){
                    strNearSwitchStatus[i] = getString(R.string.available);
                }
            }
            // Calling equals on the label rather than on the entry means a null entry gives false
            // instead of throwing.
            status[i] = getString(R.string.available).equals(strNearSwitchStatus[i]);
        }
    }

    public void switchList() {
        Log.d(TAG,getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
        // The adapter gets the parallel arrays and status flags, so all of them must describe the
        // same switches in the same order.
        switchListAdapter objAdapter = new switchListAdapter(getActivity(), arrMemberID, arrSwitchName, arrWifiName, arrWifiPass, arrSwitchGroupID, status);
        objSwitchList.setAdapter(objAdapter);
    }
    public void switchList2() {
        Log.d(TAG,getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
        switchListAdapter2 objAdapter2 = new switchListAdapter2(getActivity(), arrEasyID, arrEasyName);
        objSwitchList2.setAdapter(objAdapter2);
    }

    /**
     * Runs the download on a background thread, fills fields that onPostExecute then reads on the
     * main thread, and holds a blocking dialog meanwhile.
     */
    private class switchDownload extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG,getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Scanning switch");
            // The dialog cannot be dismissed by the user; it closes only in onPostExecute.
            pd.setCancelable(false);
            pd.show();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            Log.d(TAG,getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                // permitAll lets this worker thread do disk and network work without StrictMode
                // penalties.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            InputStream is = null;
            try {
                URL url = new URL("http://farm-server.example/smartfarm/sync_all_switch_to_device.php?id="+prefsMemberGroup);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                is = urlConnection.getInputStream();
            }catch (Exception e) {
                // When opening fails, is stays null, so the read below throws, is logged, and
                // result stays the empty string.
                Log.d(TAG,getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName()+ getString(R.string.error) + e.toString());
            }
            // An empty result is not "null", so it goes on to JSON parsing, fails, and the catch
            // leaves all six arrays at length zero.
            String result = "";
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line breaks, so the body is joined into one string before
                    // parsing.
                    sb.append(line);
                }
                is.close();
                result = sb.toString();
            } catch (Exception e) {
                Log.d(TAG,getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName()+ getString(R.string.error) + e.toString());
            }
            Log.d(TAG, result);
            // The literal text "null" from the server means no switches. That branch resets only
            // arrWifiName, so arrSwitchName keeps whatever it held, and if it is still null,
            // onPostExecute skips the list.
            if (!result.equals("null")) {
                try {
                    JSONArray jsonArrayAction = new JSONArray(result);
                    arrGroupID = new String[jsonArrayAction.length()];
                    arrMemberID = new String[jsonArrayAction.length()];
                    arrWifiName = new String[jsonArrayAction.length()];
                    arrWifiPass = new String[jsonArrayAction.length()];
                    arrSwitchName = new String[jsonArrayAction.length()];
                    arrSwitchGroupID = new String[jsonArrayAction.length()];
                    for (int i = 0; i < jsonArrayAction.length(); i++) {
                        JSONObject jsonObject = jsonArrayAction.getJSONObject(i);
                        // getString throws when a key is missing, so one incomplete object sends
                        // the whole response to the catch and every array becomes empty.
                        arrGroupID[i] = jsonObject.getString("groupID");
                        arrMemberID[i] = jsonObject.getString("memberID");
                        arrWifiName[i] = jsonObject.getString("wifi_name");
                        arrWifiPass[i] = jsonObject.getString("wifi_pass");
                        arrSwitchName[i] = jsonObject.getString("switchName");
                        arrSwitchGroupID[i] = jsonObject.getString("switchGroup");
                    }
                } catch (Exception e) {
                    Log.d(TAG,getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName()+ "Error from Up value ==> " + e.toString());
                    arrGroupID = new String[0];
                    arrMemberID = new String[0];
                    arrWifiName = new String[0];
                    arrWifiPass = new String[0];
                    arrSwitchName = new String[0];
                    arrSwitchGroupID = new String[0];
                }
            }else{
                Log.d(TAG,"No data");
                arrWifiName = new String[0];
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d(TAG,getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
            // Skips matching and the adapter when no switch array was ever set, while the dialog
            // is still dismissed below on both paths.
            if(arrSwitchName != null) {
                check_near_device();
                switchList();
            }
            pd.dismiss();
        }

    }
    public void getUserPrefs(){
        Log.d(TAG,getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());

        // The empty-string defaults mean that, with no saved login, the download query carries an
        // empty member group.
        SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        prefsMemberGroup  = prefs.getString("memberGroup","");
        prefsUserID  = prefs.getString("userID","");
        prefsUserEmail  = prefs.getString("userEmail","");
        prefsUserPassword  = prefs.getString("userPassword","");
        prefsUserFnameLname  = prefs.getString("userFnameLname","");
        prefsUserLevel  = prefs.getString("userLevel","");
        prefsUserEMEI  = prefs.getString("userEMEI","");
        Log.d(TAG, "prefsMemberGroup : " + prefsMemberGroup);
        Log.d(TAG, "prefsUserID : " + prefsUserID);
        Log.d(TAG,"prefsUserEmail : "+prefsUserEmail);
        // Logs "***" when a password is stored and an empty string when none is.
        Log.d(TAG,"prefsUserPassword : "+(prefsUserPassword.isEmpty() ? "" : "***"));
        Log.d(TAG,"prefsUserFnameLname : "+prefsUserFnameLname);
        Log.d(TAG,"prefsUserLevel : "+prefsUserLevel);
        Log.d(TAG,"prefsUserEMEI : "+prefsUserEMEI);
    }
    /**
     * Returns true once a connection is made within timeout milliseconds. It never reads the
     * response, so an HTTP error status still counts as reachable, and any exception, including a
     * bad URL or a timeout, gives false.
     */
    public boolean isConnectedToServer(String url, int timeout) {
        Log.d(TAG,getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
        try{
            URL myUrl = new URL(url);
            URLConnection connection = myUrl.openConnection();
            // Builds on the current policy and adds only network permission, so the connect can
            // run on the main thread from onCreateView; the relaxed policy stays on that thread
            // after the method returns.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy()).permitNetwork().build());
            connection.setConnectTimeout(timeout);
            connection.connect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
