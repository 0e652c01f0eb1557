package com.galrinex.myapplication;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;

import stubs.FarmServer;

public class SwitchTabsTest extends FarmTest {

    @Before
    public void member() {
        signIn();
    }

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

        home.performItemClick(null, 1, 0);
        waitFor(() -> status("102").equals("ON"));
        pull((SwipeRefreshLayout) home.getParent());
        waitFor(() -> rows(home).equals("HouseLight ON;PorchLight ON;"));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        final ListView other = activity.findViewById(R.id.otherSwitch);
        waitFor(() -> rows(other).equals("WaterPump ON;"));
    }

    @Test
    public void allTabListsTheGroupAndFlipsASwitch() throws Exception {
        final ListView all = openTab(3).findViewById(R.id.allSwitch);
        waitFor(() -> rows(all).equals("HouseLight ON;PorchLight OFF;Sprinkler OFF;WaterPump ON;"));
        all.performItemClick(null, 3, 0);
        waitFor(() -> status("104").equals("OFF"));
        assertEquals("OFF", status("201"));
    }
}
