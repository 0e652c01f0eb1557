/*
 * Edits one switch's settings and posts them to the server with Volley. onCreate fills four text
 * fields from the launching intent's extras and reads the member group saved in "userPrefs" at
 * login. btnSave checks that the switch name is not empty, then sends the group, the switch id and
 * the four field values as form parameters. A reply whose trimmed text is "Updated" closes the
 * screen; any other reply or a Volley error shows a toast and keeps the form open.
 */
package com.galrinex.myapplication;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class switchsetting extends AppCompatActivity {

    String TAG = "smartfarm";
    private EditText edtSwitchName, edtWifiName, edtWifiPass, edtSwitchGroup;
    /**
     * The switch id comes from the intent and cannot be edited; the group is an empty string when
     * no login has saved one.
     */
    String strSwitchID, prefsMemberGroup;
    /**
     * Form field names the server receives; getParams below pairs each one with its value.
     */
    public static final String KEY_GROUP_ID = "postGroupID";
    public static final String KEY_SWITCH_ID = "postSwitchID";
    public static final String KEY_SWITCH_NAME = "postSwitchName";
    public static final String KEY_WIFI_NAME = "postWifiName";
    public static final String KEY_WIFI_PASS = "postWifiPass";
    public static final String KEY_SWITCH_GROUP = "postSwitchGroup";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switchsetting);
        Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
        prefsMemberGroup = getApplicationContext().getSharedPreferences("userPrefs", Context.MODE_PRIVATE).getString("memberGroup", "");
        strSwitchID = getIntent().getStringExtra("selectedSwitchID");
        edtSwitchName = findViewById(R.id.settingSwitchName);
        edtWifiName = findViewById(R.id.settingWifiName);
        edtWifiPass = findViewById(R.id.settingWifiPass);
        edtSwitchGroup = findViewById(R.id.settingSwitchGroup);
        edtSwitchName.setText(getIntent().getStringExtra("selectedSwitch"));
        edtWifiName.setText(getIntent().getStringExtra("selectedWifiName"));
        edtWifiPass.setText(getIntent().getStringExtra("selectedWifiPass"));
        edtSwitchGroup.setText(getIntent().getStringExtra("selectedSwitchGroupID"));
    }

    public void btnSave(View v) {
        Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
        // The values are read once and made final so getParams in the anonymous request can
        // capture them and send them later.
        final String postSwitchName = edtSwitchName.getText().toString();
        final String postWifiName = edtWifiName.getText().toString();
        final String postWifiPass = edtWifiPass.getText().toString();
        final String postSwitchGroup = edtSwitchGroup.getText().toString();
        // Only the name is checked; Wi-Fi name, password and group may be empty and are sent as
        // they are.
        edtSwitchName.setError(null);

        if (TextUtils.isEmpty(postSwitchName)) {
            edtSwitchName.setError(getString(R.string.error_field_required));
            edtSwitchName.requestFocus();
            return;
        }
        // A new request queue is made on every save.
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        StringRequest request = new StringRequest(Request.Method.POST, "http://farm-server.example/smartfarm/update_switch_setting.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // trim allows surrounding spaces or line breaks in the reply; otherwise the match
                // is exact, so "updated" counts as an error.
                if (s.trim().equals("Updated")) {
                    Toast.makeText(switchsetting.this, getString(R.string.completed), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // The raw reply is added to the error text so the user sees what the server
                    // answered.
                    Toast.makeText(switchsetting.this, getString(R.string.error) + s, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(switchsetting.this, getString(R.string.error) + volleyError.toString(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(KEY_GROUP_ID, prefsMemberGroup);
                params.put(KEY_SWITCH_ID, strSwitchID);
                params.put(KEY_SWITCH_NAME, postSwitchName);
                params.put(KEY_WIFI_NAME, postWifiName);
                params.put(KEY_WIFI_PASS, postWifiPass);
                params.put(KEY_SWITCH_GROUP, postSwitchGroup);
                return params;
            }
        };
        requestQueue.add(request);
    }
}
