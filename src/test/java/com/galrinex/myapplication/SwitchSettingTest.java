/*
 * Tests of the switchsetting screen reached from the page opened with openTab(4): an empty name is
 * refused, an edited switch is saved under its new name and group, and a scanned device is saved
 * as a new switch. Robolectric records started activities without launching them, so each test
 * builds switchsetting from the intent the tab started and drives it through save.
 */
package com.galrinex.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import stubs.FarmServer;

public class SwitchSettingTest extends FarmTest {

    private MainActivity tabs;

    @Before
    public void openSettingTab() throws Exception {
        signIn();
        scan(ShadowScanResult.newInstance("EasyConnect", "00:11:22:33:44:66", "", -40, 2412));
        tabs = openTab(4);
        final ListView switches = tabs.findViewById(R.id.switchList);
        waitFor(() -> switches.getAdapter() != null);
    }

    /**
     * Fills only the name and group fields; the Wi-Fi fields keep what the screen loaded. It
     * returns the same activity, so a build can be chained into it.
     */
    private switchsetting save(switchsetting setting, String name, String group) throws Exception {
        ((EditText) setting.findViewById(R.id.settingSwitchName)).setText(name);
        ((EditText) setting.findViewById(R.id.settingSwitchGroup)).setText(group);
        setting.findViewById(R.id.save).performClick();
        return setting;
    }

    @Test
    public void editedSwitchIsSavedAndListedUnderItsNewNameAndGroup() throws Exception {
        pick(tabs.findViewById(R.id.switchList), 2, R.id.switchConfig, R.id.setting);
        final switchsetting setting = Robolectric.buildActivity(switchsetting.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        EditText name = setting.findViewById(R.id.settingSwitchName);
        assertEquals("Sprinkler", name.getText().toString());
        assertEquals("FarmNet", ((EditText) setting.findViewById(R.id.settingWifiName)).getText().toString());

        // An empty name puts the required-field error on the name box and leaves the screen open.
        save(setting, "", "Home");
        assertEquals(setting.getString(R.string.error_field_required), String.valueOf(name.getError()));
        assertFalse(setting.isFinishing());

        // Sprinkler was OFF and FarmServer keeps a row's status on update, so it shows as DripLine
        // OFF after the two Home switches.
        save(setting, "DripLine", "Home");
        waitFor(() -> setting.isFinishing());
        assertEquals(setting.getString(R.string.completed), ShadowToast.getTextOfLatestToast());
        final ListView home = openTab(0).findViewById(R.id.homeSwitch);
        waitFor(() -> rows(home).equals("HouseLight ON;PorchLight OFF;DripLine OFF;"));
    }

    @Test
    public void newDeviceIsAddedToTheGroup() throws Exception {
        final ListView newDevices = tabs.findViewById(R.id.switchList2);
        final switchListAdapter2 adapter = (switchListAdapter2) newDevices.getAdapter();
        waitFor(() -> adapter.arrWifiName != null && adapter.arrWifiName.length > 0);
        pick(newDevices, 0, R.id.switchConfig2, R.id.setting);
        final switchsetting setting = save(Robolectric.buildActivity(switchsetting.class,
                shadowOf(tabs).getNextStartedActivity()).setup().get(), "FeedMixer", "Others");
        waitFor(() -> setting.isFinishing());
        // getJSONObject(0) throws, failing the test, if FarmServer holds no row with groupID 1 and
        // memberID 0.
        JSONObject added = FarmServer.where(FarmServer.state.getJSONArray("switches"), "groupID", "1", "memberID", "0").getJSONObject(0);
        assertEquals("FeedMixer", added.getString("switchName"));
        // The test never types Wi-Fi values, so these must come from the farm Wi-Fi the new-device
        // list fetched.
        assertEquals("FarmNet", added.getString("wifi_name"));
        assertEquals("farmpass1", added.getString("wifi_pass"));
        assertEquals("Others", added.getString("switchGroup"));
    }
}
