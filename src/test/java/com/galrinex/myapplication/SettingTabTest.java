/*
 * Robolectric tests of the MainActivity page opened with openTab(4), which lists the signed-in
 * group's switches, marks the one named in a Wi-Fi scan and lists scanned devices not yet
 * registered. Setup signs in, feeds two scan results, opens the page and polls until the switch
 * list has an adapter, so each test starts from a loaded list. The tests drive row menus through
 * pick and check the started intents, dialogs and toasts, and they read or change FarmServer.state
 * to check or force what the server holds.
 */
package com.galrinex.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import stubs.FarmServer;

public class SettingTabTest extends FarmTest {

    private MainActivity activity;
    private ListView switches, newDevices;

    @Before
    public void openSettingTab() throws Exception {
        signIn();
        // "Sprinkler" shares its name with a listed switch, while "EasyConnect" is expected only
        // in the new-device list.
        scan(ShadowScanResult.newInstance("Sprinkler", "00:11:22:33:44:55", "", -50, 2437),
                ShadowScanResult.newInstance("EasyConnect", "00:11:22:33:44:66", "", -40, 2412));
        activity = openTab(4);
        switches = activity.findViewById(R.id.switchList);
        newDevices = activity.findViewById(R.id.switchList2);
        waitFor(() -> switches.getAdapter() != null);
    }

    @Test
    public void listsShowTheGroupsSwitchesThoseInRangeAndNewDevices() throws Exception {
        // rows ends each row's text with a semicolon, so this string fixes both the four names and
        // their order.
        assertEquals("HouseLight;PorchLight;Sprinkler;WaterPump;", rows(switches));
        // Of rows 0 to 3, only row 2, Sprinkler, the scanned name, is expected to show a status
        // drawable.
        for (int i = 0; i < 4; i++) {
            ImageView wifi = switches.getAdapter().getView(i, null, switches).findViewById(R.id.switchStatus);
            assertEquals("row " + i, i == 2, wifi.getDrawable() != null);
        }
        // With EasyConnect in the scan, the new-device header is expected visible and the second
        // list holds only that name.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.new_easy_device).getVisibility());
        assertEquals("EasyConnect;", rows(newDevices));
    }

    @Test
    public void switchRowMenuOpensSettingAndTimerAndDeletes() throws Exception {
        // pick takes the row position, the row's menu button and the menu item to choose; row 2 is
        // Sprinkler.
        pick(switches, 2, R.id.switchConfig, R.id.setting);
        // getNextStartedActivity removes the intent it returns, so each later check sees only the
        // intent its own pick started.
        Intent setting = shadowOf(activity).getNextStartedActivity();
        assertEquals(switchsetting.class.getName(), setting.getComponent().getClassName());
        assertEquals("103", setting.getStringExtra("selectedSwitchID"));
        assertEquals("Sprinkler", setting.getStringExtra("selectedSwitch"));
        assertEquals("Garden", setting.getStringExtra("selectedSwitchGroupID"));
        assertTrue(setting.getBooleanExtra("statusSwitch", false));

        pick(switches, 3, R.id.switchConfig, R.id.timer);
        Intent timer = shadowOf(activity).getNextStartedActivity();
        assertEquals(switch_timer.class.getName(), timer.getComponent().getClassName());
        assertEquals("104", timer.getStringExtra("selectedSwitchID"));

        pick(switches, 1, R.id.switchConfig, R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> FarmServer.where(FarmServer.state.getJSONArray("switches"), "memberID", "102").length() == 0);
        // Four rows remain on the server while only three show afterwards, so the server's switch
        // array also holds a row this list does not show.
        assertEquals(4, FarmServer.state.getJSONArray("switches").length());
        waitFor(() -> rows(tabs.get().findViewById(R.id.switchList)).equals("HouseLight;Sprinkler;WaterPump;"));
    }

    @Test
    public void newDeviceRowFetchesTheFarmWifiForItsSetting() throws Exception {
        final switchListAdapter2 adapter = (switchListAdapter2) newDevices.getAdapter();
        // The expected Wi-Fi extras depend on arrWifiName being filled, so the test polls for it
        // before picking.
        waitFor(() -> adapter.arrWifiName != null && adapter.arrWifiName.length > 0);
        pick(newDevices, 0, R.id.switchConfig2, R.id.setting);
        Intent setting = shadowOf(activity).getNextStartedActivity();
        assertEquals(switchsetting.class.getName(), setting.getComponent().getClassName());
        assertEquals("1", setting.getStringExtra("selectedSwitchID"));
        assertEquals("FarmNet", setting.getStringExtra("selectedWifiName"));
        assertEquals("farmpass1", setting.getStringExtra("selectedWifiPass"));

        pick(newDevices, 0, R.id.switchConfig2, R.id.timer);
        // For a device not yet set up, Timer gives only a toast and starts no activity.
        assertEquals("This option only available after setting", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // no farm Wi-Fi on record: Setting still opens, with the Wi-Fi left for the user to enter
        FarmServer.state.put("easy", new JSONArray());
        // With the easy array empty, FarmServer's sync_all_easy_to_device.php answers the literal
        // text null, so the next line only waits for arrWifiName to be set, not to have entries.
        final ListView fresh = openTab(4).findViewById(R.id.switchList2);
        waitFor(() -> fresh.getAdapter() != null && ((switchListAdapter2) fresh.getAdapter()).arrWifiName != null);
        pick(fresh, 0, R.id.switchConfig2, R.id.setting);
        Intent blank = shadowOf(tabs.get()).getNextStartedActivity();
        assertEquals(switchsetting.class.getName(), blank.getComponent().getClassName());
        assertNull(blank.getStringExtra("selectedWifiName"));
    }

    @Test
    public void signOutClearsThePrefsAndOpensLogin() {
        activity.findViewById(R.id.sign_out).performClick();
        assertFalse(context().getSharedPreferences("userPrefs", Context.MODE_PRIVATE).contains("memberGroup"));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertNotNull(login);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void unreachableOrFailingServerLeavesTheTabUsable() throws Exception {
        FarmServer.stop();
        openTab(4);
        assertEquals(activity.getString(R.string.Network_not_available), ShadowToast.getTextOfLatestToast());

        // start() rereads the seed file into state on every call, so the page loads again from the
        // seeded data.
        FarmServer.start();
        FarmServer.state.remove("switches"); // the server now answers each call with an error text
        // With no switches array, FarmServer's answer throws a JSONException, which handle sends
        // back as an "Error ..." body with status 200; the list still gets an adapter, but no
        // rows.
        final ListView failed = openTab(4).findViewById(R.id.switchList);
        waitFor(() -> failed.getAdapter() != null);
        assertEquals("", rows(failed));
    }
}
