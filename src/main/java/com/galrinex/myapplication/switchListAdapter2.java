/*
 * Lists switches by ID and name, one row each, for switches that are not yet set up. Every getView
 * call starts an easyDownload task that fetches a JSON array of Wi-Fi names and passwords into the
 * arrWifiName and arrWifiPass fields while a progress dialog is shown. The row's popup menu acts
 * only on the setting item, which opens switchsetting with the row's ID and the first downloaded
 * Wi-Fi name and password; every other item shows a toast. The setting item therefore reads
 * whatever the latest finished download left in those fields.
 */
package com.galrinex.myapplication;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class switchListAdapter2 extends BaseAdapter {
    private String[] str_switch, str_switchID;
    /**
     * Replaced as whole arrays by easyDownload on its background thread and read at index 0 by the
     * setting menu item.
     */
    String[] arrWifiName, arrWifiPass;
    HttpURLConnection urlConnection = null;
    private Context objContext;
    /**
     * Holds the dialog of the most recently started task; each task keeps its own reference to
     * dismiss.
     */
    ProgressDialog pd;
    String TAG = "smartfarm";

    /**
     * The ID array sets the row count, so the names array must be at least as long.
     */
    public switchListAdapter2(Context objContext, String[] arrayID, String[] str_switch) {
        this.objContext = objContext;
        str_switchID = arrayID;
        this.str_switch = str_switch;
    }

    @Override
    public int getCount() {
        // Unlike switchListAdapter, the count comes from the ID array, not the names.
        return str_switchID.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());

        LayoutInflater inflater = (LayoutInflater) objContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.switchlistview2, parent, false);


        // Runs on every row bind, so three rows drawn start three downloads and three dialogs,
        // each overwriting the same Wi-Fi fields.
        new easyDownload().execute();

        TextView ListItemTxt2 = rowView.findViewById(R.id.switchListItem2);
        ListItemTxt2.setText(str_switch[position]);

        ImageView statusWifi = rowView.findViewById(R.id.switchStatus);
        // The Wi-Fi icon is shown on every row regardless of status.
        statusWifi.setImageResource(R.drawable.ic_wifi_strength);

        ImageView config = rowView.findViewById(R.id.switchConfig2);

        config.setImageResource(R.drawable.triangle);

        config.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
            @Override
            public void onClick(View v) {

                PopupMenu popupMenu = new PopupMenu(v.getContext(), v, Gravity.RIGHT, R.attr.actionOverflowMenuStyle, 0);
                popupMenu.inflate(R.menu.switch_popup);
                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        int id = menuItem.getItemId();
                        Log.d(TAG, "menuSelected: " + id);

                        // Only index 0 of the downloaded arrays is used, whatever the row
                        // position, and statusSwitch is always sent as true.
                        if (id == R.id.setting) {
                            Log.d(TAG, menuItem.toString());
                            Intent myIntent = new Intent(v.getContext(), switchsetting.class);
                            myIntent.putExtra("selectedSwitchID", str_switchID[position]);
                            myIntent.putExtra("selectedWifiName", arrWifiName[0]);
                            myIntent.putExtra("selectedWifiPass", arrWifiPass[0]);
                            myIntent.putExtra("statusSwitch", true);
                            v.getContext().startActivity(myIntent);
                        } else{
                            Toast.makeText(objContext,"This option only available after setting",Toast.LENGTH_SHORT).show();
                        }


                        return false;
                    }
                });
            }
        });
        return rowView;
    }

    @SuppressLint("StaticFieldLeak")
    private class easyDownload extends AsyncTask<Void, Void, Void> {
        // the dialog shown by this task, so that each task dismisses its own
        private ProgressDialog taskDialog;

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());

            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            // Stays null if the connection fails; the reader below then throws, the catch logs it,
            // and result stays "".
            InputStream inputStream = null;
            try {
                URL url = new URL("http://farm-server.example/smartfarm/sync_all_easy_to_device.php");

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                inputStream = urlConnection.getInputStream();

            } catch (Exception e) {
                Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName() + "2131558480" + e.toString());
            }

            String result = "";
            try {

                // readLine drops line breaks, so a multi-line reply is joined into one string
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
                Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName() + "2131558480" + e.toString());
            }
            Log.d(TAG, "received " + result.length() + " chars");

            // Only a literal "null" reply takes the no-data branch. An empty result fails JSON
            // parsing and reaches the catch below, which has the same outcome.
            if (!result.equals("null")) {
                try {
                    // For example, a reply with two objects gives two-element arrays, and the
                    // first object's wifi_name becomes arrWifiName[0].
                    JSONArray jsonArray = new JSONArray(result);
                    arrWifiName = new String[jsonArray.length()];
                    arrWifiPass = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonData = jsonArray.getJSONObject(i);

                        // getString throws if a key is missing. The catch then replaces both
                        // arrays, dropping entries already parsed.
                        arrWifiName[i] = jsonData.getString("wifi_name");
                        arrWifiPass[i] = jsonData.getString("wifi_pass");
                    }

                } catch (Exception e) {
                    Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName() + "Error from Up value ==> " + e.toString());
                    // One-element arrays keep index 0 valid for the setting item; that entry is
                    // null.
                    arrWifiName = new String[1];
                    arrWifiPass = new String[1];
                }
            } else {
                Log.d(TAG, "No data");
                arrWifiName = new String[1];
                arrWifiPass = new String[1];
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());

            // The shared field is overwritten by each task that starts.
            pd = new ProgressDialog(objContext);
            pd.setMessage("downloading..");
            pd.setCancelable(false);
            pd.show();
            // Captures this task's own dialog before another task can reassign pd.
            taskDialog = pd;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
            taskDialog.dismiss();
        }
    }
}
