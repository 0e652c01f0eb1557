/*
 * Lists the timers of one switch. onCreate takes the switch id and name from the launching intent,
 * then timerDownload fetches the timer rows as a JSON array on a worker thread and copies their
 * fields into six parallel arrays. Back on the UI thread it hands those arrays to a new
 * switchTimerListAdapter. The adapter reports back through success, and true runs the download
 * again so the list shows the change.
 */
package com.galrinex.myapplication;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class switch_timer extends AppCompatActivity implements switchTimerListAdapter.dataChangeCallback {

    String TAG = "smartfarm";
    ProgressDialog pd;
    HttpURLConnection urlConnection = null;
    ListView objTimerList;
    String strSwitchID;
    /**
     * Parallel arrays: index i in each one belongs to the same timer row. The worker thread writes
     * them and onPostExecute reads them.
     */
    String[] arrSwitchID, arrTimerID, arrTimerON, arrTimerOFF, arrSwitchName, arrDailyStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_timer);
        Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
        // This switch id is what the request sends as the memberID query parameter.
        strSwitchID = getIntent().getStringExtra("selectedSwitchID");
        setTitle(getIntent().getStringExtra("selectedSwitch"));
        objTimerList = findViewById(R.id.timerList);
        new timerDownload().execute();
    }

    @Override
    public void success(boolean check) {
        Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
        // false leaves the current list as it is.
        if (check) {
            new timerDownload().execute();
        }
    }

    private class timerDownload extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
            pd = new ProgressDialog(switch_timer.this);
            pd.setMessage("downloading timer...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
            try {
                // String.valueOf turns a missing extra into the text "null" before encoding, so
                // the request then goes out with memberID=null; URLEncoder percent-encodes
                // characters such as spaces or "&".
                URL url = new URL("http://farm-server.example/smartfarm/sync_timer_to_device.php?memberID=" + URLEncoder.encode(String.valueOf(strSwitchID), "UTF-8"));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                JSONArray jArray = new JSONArray(sb.toString());
                // All six arrays are sized from the array length before the loop, so an empty JSON
                // array gives six empty arrays and an empty list.
                arrSwitchID = new String[jArray.length()];
                arrTimerID = new String[jArray.length()];
                arrTimerON = new String[jArray.length()];
                arrTimerOFF = new String[jArray.length()];
                arrSwitchName = new String[jArray.length()];
                arrDailyStatus = new String[jArray.length()];
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_data = jArray.getJSONObject(i);
                    arrSwitchID[i] = json_data.getString("memberID");
                    arrTimerID[i] = json_data.getString("timerID");
                    arrTimerON[i] = json_data.getString("timerON");
                    arrTimerOFF[i] = json_data.getString("timerOFF");
                    arrSwitchName[i] = json_data.getString("switchName");
                    arrDailyStatus[i] = json_data.getString("dailyStatus");
                }
            } catch (Exception e) {
                Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName() + getString(R.string.error) + e.toString());
                // On failure only arrSwitchID is replaced with an empty array; the other five keep
                // whatever they held, from this run or an earlier one.
                arrSwitchID = new String[0];
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
            // Each run sets a new adapter instead of updating the old one, and the dialog is
            // dismissed only after the list is set.
            objTimerList.setAdapter(new switchTimerListAdapter(switch_timer.this, arrSwitchID, arrTimerID, arrTimerON, arrTimerOFF, arrSwitchName, arrDailyStatus));
            pd.dismiss();
        }
    }
}
