/*
 * Tests of the group pages and the all-switch page of MainActivity. Each list shows a switch's
 * name and status, and a tap flips that switch on FarmServer, after which the list shows the new
 * status. A pull refresh picks up a change made straight in the server state, and a tap that never
 * reaches the server ends in an error toast. status reads a switch's status from FarmServer.state.
 */
package com.galrinex.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.FarmServer;

public class SwitchTabsTest extends FarmTest {

    @Before
    public void member() {
        signIn();
    }

    /**
     * Switch IDs sit under the memberID key; getJSONObject(0) throws when no such row exists.
     */
    private static String status(String switchID) throws Exception {
        return FarmServer.where(FarmServer.state.getJSONArray("switches"), "memberID", switchID)
                .getJSONObject(0).getString("switchstatus");
    }

    @Test
    public void groupTabsListTheirSwitchesAndATapFlipsOne() throws Exception {
        MainActivity activity = openTab(0);
        final ListView home = activity.findViewById(R.id.homeSwitch);
        final ListView garden = activity.findViewById(R.id.gardenSwitch);
        waitFor(() -> rows(home).equals("HouseLight ON;PorchLight OFF;") && rows(garden).equals("Sprinkler OFF;"));

        // each tab reloads once the server has taken the tap
        home.performItemClick(null, 1, 0);
        waitFor(() -> rows(home).equals("HouseLight ON;PorchLight ON;"));
        assertEquals("ON", status("102"));
        garden.performItemClick(null, 0, 0);
        waitFor(() -> rows(garden).equals("Sprinkler ON;"));

        // a change made elsewhere shows after a pull
        FarmServer.where(FarmServer.state.getJSONArray("switches"), "memberID", "101").getJSONObject(0).put("switchstatus", "OFF");
        // HouseLight was set OFF only in the server state, so only the refresh brings that into
        // the list.
        pull((SwipeRefreshLayout) home.getParent());
        waitFor(() -> rows(home).equals("HouseLight OFF;PorchLight ON;"));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        final ListView other = activity.findViewById(R.id.otherSwitch);
        waitFor(() -> rows(other).equals("WaterPump ON;"));
        other.performItemClick(null, 0, 0);
        waitFor(() -> rows(other).equals("WaterPump OFF;"));
    }

    @Test
    public void aTapTheServerNeverGetsIsNotReportedCompleted() throws Exception {
        final MainActivity activity = openTab(0);
        final ListView home = activity.findViewById(R.id.homeSwitch);
        waitFor(() -> rows(home).equals("HouseLight ON;PorchLight OFF;"));
        FarmServer.stop();
        home.performItemClick(null, 1, 0);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(activity.getString(R.string.error)));
        // showedToast checks every toast shown, so no completed toast may have appeared at any
        // point.
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.completed)));
    }

    @Test
    public void allTabListsTheGroupAndFlipsASwitch() throws Exception {
        final ListView all = openTab(3).findViewById(R.id.allSwitch);
        waitFor(() -> rows(all).equals("HouseLight ON;PorchLight OFF;Sprinkler OFF;WaterPump ON;"));
        // Position 3 is WaterPump, ID 104; the row with ID 201, which this list does not show, is
        // also checked to be OFF afterwards.
        all.performItemClick(null, 3, 0);
        waitFor(() -> rows(all).equals("HouseLight ON;PorchLight OFF;Sprinkler OFF;WaterPump OFF;"));
        assertEquals("OFF", status("104"));
        assertEquals("OFF", status("201"));
    }
}
