/*
 * Builds the rows of a switch list. Each row shows a switch name and its status text, green when
 * the status is exactly "ON" and red otherwise. The constructor takes seven arrays but keeps only
 * the context, the names and the statuses.
 */
package com.galrinex.myapplication;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class homeAdapter extends BaseAdapter {
    private String[] str_switch;
    private String[] str_switchStatus;
    private Context objContext;
    String TAG = "smartfarm";

    public homeAdapter(Context objContext, String[] arrayID, String[] str_switch
            , String[] str_wifiName, String[] str_wifiPass
            , String[] str_switchGroupID, String[] str_switchStatus) {
        this.objContext = objContext;
        this.str_switch = str_switch;
        this.str_switchStatus = str_switchStatus;
    }

    @Override
    public int getCount() {
        // The row count follows the names array, so the status array must be at least as long or
        // getView throws for the extra rows.
        return str_switch.length;
    }
    @Override
    public Object getItem(int position) {
        // Items and ids are not exposed: getItem gives null and every id is 0.
        return null;
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Log.d(TAG,this.getClass().getSimpleName() + "|"
                + new Exception().getStackTrace()[0].getMethodName());

        LayoutInflater inflater = (LayoutInflater) objContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; the recycled view argument is not used.
        View rowView = inflater.inflate(R.layout.homelistview, parent, false);

        TextView ListItemTxt = rowView.findViewById(R.id.switchListItem);
        ListItemTxt.setText(str_switch[position]);

        TextView statusTxt = rowView.findViewById(R.id.switchOnOff);
        statusTxt.setText(str_switchStatus[position]);
        // The comparison is case-sensitive and null-tolerant: "on" or a null status both give red.
        statusTxt.setTextColor(objContext.getColor("ON".equals(str_switchStatus[position]) ? R.color.Green : R.color.Red));
        return rowView;
    }
}
