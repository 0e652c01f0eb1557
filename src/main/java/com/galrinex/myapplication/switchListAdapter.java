/*
 * Builds one list row per switch from parallel arrays that the caller passes in, where each index
 * describes the same switch: ID, name, Wi-Fi name and password, group ID and online flag. Each
 * row's triangle icon opens a popup menu. The setting and timer items start switchsetting or
 * switch_timer with that switch's values as extras. The delete item stores the switch's ID and
 * name in fields, asks for confirmation, then runs deleteSwitch, which calls the delete script
 * over HTTP on a background thread and then recreates the hosting Activity so the list is loaded
 * again.
 */
package com.galrinex.myapplication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class switchListAdapter extends BaseAdapter {
    private String[] str_switchID;
    private String[] str_switch;
    private String[] str_wifiName;
    private String[] str_wifiPass;
    private String[] str_switchGroupID;
    /**
     * One flag per switch: true shows the Wi-Fi icon on the row, false leaves the layout's default
     * image.
     */
    private boolean[] str_switchStatus;
    private Context objContext;
    ProgressDialog currentWifiProgress;
    ProgressDialog pd6;
    HttpURLConnection urlConnection = null;
    String TAG = "smartfarm";
    /**
     * Written by the delete menu item and read later by deleteSwitch.doInBackground. They are
     * shared by all rows, so the switch of the most recent delete tap is the one sent.
     */
    String deleteSwitchID,deleteSwitchName;

    /**
     * Keeps the arrays by reference. Every array must be at least as long as str_switch, because
     * getCount uses its length and getView indexes all of them at the same position.
     */
    public switchListAdapter(Context objContext, String[] arrayID,String[] str_switch
            , String[] str_wifiName, String[] str_wifiPass
            , String[] str_switchGroupID, boolean[] str_switchStatus) {
        this.objContext = objContext;
        str_switchID = arrayID;
        this.str_switch = str_switch;
        this.str_wifiName = str_wifiName;
        this.str_wifiPass = str_wifiPass;
        this.str_switchGroupID = str_switchGroupID;
        this.str_switchStatus = str_switchStatus;
    }

    @Override
    public int getCount() {
        // The row count comes from the names array, so three names give rows 0 to 2.
        return str_switch.length;
    }
    @Override
    public Object getItem(int position) {
        // No item objects or IDs are exposed; rows are identified only by their position.
        return null;
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Element 0 of a fresh exception's stack trace is the current method, so this logs
        // "switchListAdapter|getView".
        Log.d(TAG,this.getClass().getSimpleName() + "|"
                + new Exception().getStackTrace()[0].getMethodName());

        LayoutInflater inflater = (LayoutInflater) objContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and the recycled view is ignored, so text color and
        // icon from an earlier row never carry over.
        View rowView = inflater.inflate(R.layout.switchlistview, parent, false);

        TextView ListItemTxt = rowView.findViewById(R.id.switchListItem);
        ListItemTxt.setText(str_switch[position]);
        // highlight switches that still need setup
        if (str_switch[position].equals("required_setup")){
            ListItemTxt.setTextColor(rowView.getContext().getColor(R.color.Red));
        }

        ImageView statusWifi = rowView.findViewById(R.id.switchStatus);
        // The icon is set only for online switches; offline rows keep whatever image the layout
        // defines.
        if (str_switchStatus[position]){
            statusWifi.setImageResource(R.drawable.ic_wifi_strength);
        }
        ImageView config = rowView.findViewById(R.id.switchConfig);
        config.setImageResource(R.drawable.triangle);

        config.setOnClickListener(new View.OnClickListener() {
            // The five-argument PopupMenu constructor used below exists only from LOLLIPOP_MR1
            // (API 22).
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(view.getContext(),view, Gravity.RIGHT, R.attr.actionOverflowMenuStyle, 0);
                popupMenu.inflate(R.menu.switch_popup);
                popupMenu.show();

                // The listener captures the final position, so each row's menu acts on that row's
                // index in every array.
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        int id = menuItem.getItemId();
                        Log.d(TAG, "menuSelected: " + id);

                        // The three checks are separate ifs. Each compares against a different
                        // menu ID, so at most one branch runs per click.
                        if (id == R.id.setting){
                            Log.d(TAG, menuItem.toString());
                            Intent myIntent = new Intent(view.getContext(), switchsetting.class);
                            // These extra keys must match the keys the started activity reads;
                            // renaming one here needs the same change there.
                            myIntent.putExtra("selectedSwitchID",str_switchID[position]);
                            myIntent.putExtra("selectedSwitch",str_switch[position]);
                            myIntent.putExtra("selectedWifiName",str_wifiName[position]);
                            myIntent.putExtra("selectedWifiPass",str_wifiPass[position]);
                            myIntent.putExtra("selectedSwitchGroupID",str_switchGroupID[position]);
                            myIntent.putExtra("statusSwitch",str_switchStatus[position]);

                            view.getContext().startActivity(myIntent);

                        }

                        if (id == R.id.timer){
                            Log.d(TAG, menuItem.toString());
                            Intent myIntent = new Intent(view.getContext(), switch_timer.class);

                            myIntent.putExtra("selectedSwitchID",str_switchID[position]);
                            myIntent.putExtra("selectedSwitch",str_switch[position]);
                            myIntent.putExtra("selectedWifiName",str_wifiName[position]);
                            myIntent.putExtra("selectedWifiPass",str_wifiPass[position]);
                            myIntent.putExtra("selectedSwitchGroupID",str_switchGroupID[position]);
                            myIntent.putExtra("statusSwitch",str_switchStatus[position]);

                            view.getContext().startActivity(myIntent);
                        }

                        if (id == R.id.delete){
                            Log.d(TAG, menuItem.toString()+" Deleted ");
                            Log.d(TAG, "str_switchID: " + str_switchID[position]);
                            Log.d(TAG, "str_switch: " + str_switch[position]);
                            Log.d(TAG, "str_wifiName: " + str_wifiName[position]);
                            // The password is masked, unlike the other fields logged here.
                            Log.d(TAG, "str_wifiPass: ***");
                            Log.d(TAG, "str_switchGroupID: " + str_switchGroupID[position]);
                            Log.d(TAG, "str_switchStatus: " + str_switchStatus[position]);
                            // Copied into fields because the confirmation dialog and the
                            // background task run later and read these fields, not the row
                            // position.
                            deleteSwitchID = str_switchID[position];
                            deleteSwitchName = str_switch[position];

                            confirm_delete();

                        }

                        // Returning false reports the click as not consumed.
                        return false;
                    }
                });
            }
        });

        return rowView;
    }


    /**
     * The dialog is built on objContext, which must be an Activity context for it to show. "No"
     * has a null listener, so it only closes the dialog.
     */
    private void confirm_delete(){
        new AlertDialog.Builder(objContext)
                .setTitle("Delete!")
                .setMessage("Do you want to delete?")

                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A new task is created on each "Yes", because an AsyncTask instance can
                        // run only once.
                        new deleteSwitch().execute();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    /**
     * The class is inner, not static, so it can read the adapter's fields and objContext; the
     * annotation silences lint's warning about that reference.
     */
    @SuppressLint("StaticFieldLeak")
    private class deleteSwitch extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, this.getClass().getSimpleName()  +  "|"  +  new Exception().getStackTrace()[0].getMethodName());

            // Allows network work under StrictMode for this thread. The check holds on every
            // release after GINGERBREAD.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            try {
                // Both values are URL-encoded as UTF-8, and String.valueOf turns null into "null".
                // For example, ID "7" and name "Pump A" become deleteId=7 and deleteName=Pump+A.
                URL url = new URL("http://farm-server.example/smartfarm/delete_switch.php"
                        + "?deleteId=" + URLEncoder.encode(String.valueOf(deleteSwitchID), "UTF-8")
                        + "&&deleteName=" + URLEncoder.encode(String.valueOf(deleteSwitchName), "UTF-8")
                );

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();

                // Opening the input stream makes the request complete; the response body is never
                // read.
                urlConnection.getInputStream();
            } catch(Exception e) {
                // Any failure is only logged. onPostExecute still runs, so the dialog closes and
                // the Activity is recreated either way.
                Log.d(TAG, this.getClass().getSimpleName()  +  "|"  +  new Exception().getStackTrace()[0].getMethodName() + "2131558480" + e.toString());
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG, this.getClass().getSimpleName()  +  "|"  +  new Exception().getStackTrace()[0].getMethodName());
            super.onPreExecute();

            // Not cancelable, so the user cannot dismiss it until onPostExecute runs.
            pd6 = new ProgressDialog(objContext);
            pd6.setMessage("Deleting..");
            pd6.setCancelable(false);
            pd6.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d(TAG, this.getClass().getSimpleName()  +  "|"  +  new Exception().getStackTrace()[0].getMethodName());

            // The arrays are unchanged at this point, so this redraws the same rows.
            notifyDataSetChanged();
            pd6.dismiss();
            // the lists are the server's: load them again, without the deleted switch
            ((Activity) objContext).recreate();
        }
    }


}
