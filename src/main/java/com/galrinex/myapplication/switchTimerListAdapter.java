/*
 * Shows each stored timer as a list row whose switch is labelled with its start and stop times,
 * and links that switch to device alarms and to a farm web server. Turning a switch on opens a
 * repeat dialog; choosing OK schedules a daily repeating broadcast to MyAlarm and posts daily
 * status "1". Turning it off cancels that broadcast and posts status "0". A long press asks for
 * confirmation, sends a delete request and then notifies the host through dataChangeCallback. The
 * listeners pass work along through shared fields (requestCode, strSwitch, alarmStart, dailyStatus
 * and the delete IDs), so each field must be set before the dialog or background task that reads
 * it runs.
 */
package com.galrinex.myapplication;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class switchTimerListAdapter extends BaseAdapter {

    String TAG = "smartfarm";
    /**
     * The six arrays are parallel: index i in each one describes the same timer row. getCount uses
     * only str_switchID, so the other arrays must be at least as long.
     */
    private String[] str_switchID;
    private String[] str_timerID;
    private String[] str_timerON;
    private String[] str_timerOFF;
    private String[] str_timerSwitchName;
    /**
     * "1" marks a timer that repeats daily and shows the switch checked; any other value shows it
     * unchecked.
     */
    private String[] str_dailyStatus;
    private Context objContext;
    ProgressBar pb;
    HttpURLConnection urlConnection = null;
    String strSwitch;
    String dailyStatus;
    /**
     * Holds the parsed timer ID of the last toggled row. setAlarm and clearAlarm use it as the
     * PendingIntent request code, and updateDailyStatus posts it as the timer ID, so the alarm and
     * the server record refer to the same timer.
     */
    int requestCode;// this requestCode is timerID
    /**
     * The long-click listener sets these, and deleteTimer reads them later on a background thread.
     */
    String delete_memberID,delete_timerID;
    ProgressDialog pd3, pd6;
    dataChangeCallback dataChangeCallback;
    /**
     * Points to the switch from the latest getView call or the latest toggle; the Cancel button in
     * timerList unchecks whatever it holds.
     */
    Switch listSwitch;
    /**
     * The start time of the row being enabled; its epoch millis become the first trigger time in
     * setAlarm.
     */
    Date alarmStart=null;
    /**
     * Because an int field defaults to 0, OK in timerList calls dailyRepeat even if the user never
     * taps the list item.
     */
    int selectRepeat;
    /**
     * These are the POST field names that updateDailyStatus sends.
     */
    public static final String KEY_TIMER_ID  = "postTimerID";
    public static final String KEY_TIMER_STATUS   = "postTimerStatus";


    public switchTimerListAdapter(Context context, String[] str_switchID, String[] str_timerID, String[] str_timerON, String[] str_timerOFF, String[] str_timerSwitchName, String[] str_dailyStatus) {
        this.objContext = context;
        this.str_switchID = str_switchID;
        this.str_timerID = str_timerID;
        this.str_timerON = str_timerON;
        this.str_timerOFF = str_timerOFF;
        this.str_timerSwitchName = str_timerSwitchName;
        this.str_dailyStatus = str_dailyStatus;
        // The cast throws ClassCastException unless the context implements dataChangeCallback, so
        // only such a host can create this adapter.
        this.dataChangeCallback = (dataChangeCallback) context;
    }

    @Override
    public int getCount() {
        return str_switchID.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());

        LayoutInflater inflater = (LayoutInflater) objContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call; convertView is not reused.
        final View rowView = inflater.inflate(R.layout.timer_listview_item, parent, false);
        //get start and off time
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date cvStart = null, cvStop = null;
        try {
            cvStart = sdf.parse(str_timerON[position]);
            cvStop = sdf.parse(str_timerOFF[position]);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat sdfM = new SimpleDateFormat("dd MMM yy HH:mm");
        String strStart = sdfM.format(cvStart);
        String strStop = sdfM.format(cvStop);
        // strSwitch keeps the name from the most recent getView call, and both alarm methods put
        // it in the intent.
        strSwitch = str_timerSwitchName[position];


        listSwitch = rowView.findViewById(R.id.repeatSwitch);
        //repeat switch reflects the daily status
        listSwitch.setText(strStart + " - " + strStop);
        // The checked state is set before the listener is attached, so this initial setChecked
        // does not schedule or clear anything.
        if (str_dailyStatus[position].equals("1")) {
            listSwitch.setChecked(true);
        } else {
            listSwitch.setChecked(false);
        }
        //if the toggle is on repeat switch, alarm auto set/ cancel alarm

        listSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                listSwitch = (Switch) compoundButton; // the row that asks, for the repeat dialog's Cancel

                if (isChecked) {
                    //set alarm on start
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        // If parsing fails, alarmStart keeps its value from an earlier row.
                        alarmStart = sdf.parse(str_timerON[position]);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, listSwitch.getText().toString());
                    // Integer.parseInt throws NumberFormatException if the timer ID is not
                    // numeric.
                    requestCode = Integer.parseInt(str_timerID[position]);//timer ID
                    timerList();

                } else {
                    Log.d(TAG, "clear all alarm");
                    requestCode = Integer.parseInt(str_timerID[position]);//timer ID
                    clearAlarm();
                }
            }
        });
        //delete by long click
        listSwitch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Log.d(TAG,"Long click press");
                // The IDs are copied into fields because the confirm dialog's Yes callback runs
                // later, outside this row's scope.
                delete_memberID = str_switchID[position];
                delete_timerID = str_timerID[position];


                dialogConfirmDelete();

                // Returning true consumes the long press, so the switch does not also toggle when
                // the finger lifts.
                return true;
            }
        });
        return rowView;
    }

    public void dialogConfirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(objContext);
        builder.setTitle("Delete Record");
        builder.setMessage(R.string.confirm_delete);
        builder.setCancelable(true);
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG,"delete this: "+delete_memberID);
                    Log.d(TAG,"timerID this: "+delete_timerID);
                    // deleteTimer uses the delete_memberID and delete_timerID values stored by the
                    // most recent long press.
                    new deleteTimer().execute();
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog ad = builder.create();
        ad.show();
    }


    /**
     * The host implements this interface; deleteTimer calls success(true) after a delete so the
     * host can reload the list.
     */
    public interface dataChangeCallback {
        void success(boolean check);
    }

    public void timerList() {
        Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());

        // The dialog has one choice, so index 0 always means daily.
        String[] items = {objContext.getResources().getString(R.string.daily)};


        AlertDialog.Builder builder = new AlertDialog.Builder(objContext);
        builder.setTitle("Select repeat");
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int selectedID) {
                if (selectedID == 0) {
                    selectRepeat = 0;//daily

                }
            }
        });
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectRepeat == 0) {
                            dailyRepeat();

                        }
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unchecking fires onCheckedChanged with false, so cancelling here also
                        // runs clearAlarm and posts status "0" for this timer.
                        listSwitch.setChecked(false);
                    }
                });
        AlertDialog ad = builder.create();
        ad.show();
    }


    private void clearAlarm() {
        Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
        //<editor-fold desc="remove  timer">
        AlarmManager alarmManager = (AlarmManager) objContext.getSystemService(Context.ALARM_SERVICE);

        //Intent to MyAlarm
        Intent myIntent = new Intent(objContext, MyAlarm.class);
        //pass switch name to the alarm receiver
        myIntent.putExtra("SwitchName", strSwitch);

        // PendingIntent matching ignores extras. Building the intent with the same MyAlarm class
        // and request code as setAlarm therefore finds the alarm that setAlarm scheduled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(objContext, requestCode, myIntent, 0);
        //removed alarm using intent
        alarmManager.cancel(pendingIntent);
        //</editor-fold>

        //<editor-fold desc="clear repeat">
        dailyStatus = "0";
        new updateDailyStatus().execute();
        //</editor-fold>
        Toast.makeText(objContext, "clear alarm", Toast.LENGTH_SHORT).show();

    }

    public void dailyRepeat() {
        Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());

        //<editor-fold desc="if version >= 26">
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setAlarm();
        }
        //</editor-fold>

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setAlarm() {
        Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());

        AlarmManager alarmManager = (AlarmManager) objContext.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(objContext, MyAlarm.class);
        myIntent.putExtra("SwitchName", strSwitch);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(objContext, requestCode, myIntent, 0);
        // RTC_WAKEUP uses wall-clock time and wakes the device, repeating every 24 hours from
        // alarmStart. If the start time is already past, the first firing happens immediately.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmStart.getTime(), AlarmManager.INTERVAL_DAY, pendingIntent);

        dailyStatus = "1";
        new updateDailyStatus().execute();
        Toast.makeText(objContext, "time is set", Toast.LENGTH_SHORT).show();
    }


    /**
     * Shows a blocking progress dialog, then builds and queues a Volley POST carrying requestCode
     * and dailyStatus. Volley sends the request on its own thread and delivers the response to the
     * main thread, so onPostExecute runs once the request is queued, not when the reply arrives.
     */
    private class updateDailyStatus extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
            super.onPreExecute();
            pd3 = new ProgressDialog(objContext);
            pd3.setMessage("updating timer");
            pd3.setCancelable(false);
            pd3.show();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());

            // The shared fields are copied into finals here, so a later toggle cannot change what
            // this request sends.
            final String postTimerID = String.valueOf(requestCode);
            final String postTimerStatus = dailyStatus;
            Log.d(TAG,"postTimerID: "+postTimerID);
            String url = "http://farm-server.example/smartfarm/update_switch_status.php";

            StringRequest strRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            // The server reports success with the body "Updated"; any other body
                            // is shown after the error text.
                            if (response.trim().equals("Updated")) {
                                Toast.makeText(objContext, objContext.getString(R.string.completed), Toast.LENGTH_LONG).show();

                            } else {
                                Toast.makeText(objContext, objContext.getString(R.string.error) + response, Toast.LENGTH_LONG).show();


                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            //Displaying an error message on toast if any error occurs
                            Toast.makeText(objContext, objContext.getString(R.string.error) + error.toString(), Toast.LENGTH_LONG).show();

                        }
                    }) {


                // Volley form-encodes this map as the POST body.
                @Override

                protected Map<String, String> getParams() {
                    //Passing parameters using map
                    Map<String, String> params = new HashMap<String, String>();
                    //Adding parameters
                    params.put(KEY_TIMER_ID, postTimerID);
                    params.put(KEY_TIMER_STATUS, postTimerStatus);

                    return params;
                }
            };


            // A new request queue is created for each update.
            RequestQueue rQueue = Volley.newRequestQueue(objContext);
            rQueue.add(strRequest);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
            super.onPostExecute(aVoid);
            Toast.makeText(objContext, objContext.getString(R.string.completed), Toast.LENGTH_SHORT).show();

            pd3.dismiss();
        }
    }

    private class deleteTimer extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());

            // The permit-all policy applies only to this worker thread.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            try {

                // The member and timer IDs are URL-encoded into the query; String.valueOf turns a
                // null ID into the text "null".
                String aURL ="http://farm-server.example/smartfarm/delete_timer.php?memID="
                        +URLEncoder.encode(String.valueOf(delete_memberID), "UTF-8")
                        +"&&timeID="+URLEncoder.encode(String.valueOf(delete_timerID), "UTF-8");
                URL url = new URL(aURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                // Opening the input stream sends the request and waits for the response status;
                // the body is never read.
                urlConnection.getInputStream();

            } catch (Exception e) {
                // Exceptions are only logged, so onPostExecute still reports success(true) to the
                // host.
                Log.d(TAG,getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName()+R.string.app_name + e.toString());
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
            super.onPreExecute();
            pd6 = new ProgressDialog(objContext);
            pd6.setMessage("Timer schedule record deleting");
            pd6.setCancelable(false);
            pd6.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.d(TAG,this.getClass().getSimpleName()+"|"+new Exception().getStackTrace()[0].getMethodName());
            // Tells the host to refresh its data after the delete request.
            dataChangeCallback.success(true);
            pd6.dismiss();
        }


    }
}
