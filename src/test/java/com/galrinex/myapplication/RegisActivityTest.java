/*
 * Robolectric tests of registration in regisActivity and of UserTable. Before each test
 * READ_PHONE_STATE is granted and the phone gets a fixed number, device id and SIM serial. Each
 * test then fills the five form fields and clicks apply. The tests cover a successful sign-up
 * followed by a duplicate, one error per bad field with nothing posted, sign-up without the
 * phone-state permission, the error dialog when the server is down, and the row ids UserTable
 * returns.
 */
package com.galrinex.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.FarmServer;

public class RegisActivityTest extends FarmTest {

    private regisActivity activity;

    @Before
    public void openForm() {
        // the phone: its number, device id and SIM serial
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The phone values are set before the activity is built; the device id set here is the one
        // later expected as the member's emeiID.
        TelephonyManager phone = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setLine1Number("0811112222");
        shadowOf(phone).setDeviceId("356938035643825");
        shadowOf(phone).setSimSerialNumber("8966001111222233");
        activity = Robolectric.buildActivity(regisActivity.class).setup().get();
    }

    /**
     * Fills first name, last name, email, password and repeated password in that order, then
     * clicks apply once.
     */
    private void fill(String first, String last, String email, String password, String repeat) {
        int[] ids = {R.id.firstName, R.id.lastName, R.id.memberEmail, R.id.newPassword, R.id.rePassword};
        String[] values = {first, last, email, password, repeat};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(values[i]);
        }
        activity.findViewById(R.id.apply).performClick();
    }

    /**
     * Reads the stored members with that email straight from FarmServer.state, so the assertions
     * see what the server kept.
     */
    private static JSONArray members(String email) throws Exception {
        return FarmServer.where(FarmServer.state.getJSONArray("members"), "userEmail", email);
    }

    @Test
    public void newMemberIsAddedThenTheSameEmailIsADuplicate() throws Exception {
        fill("Somchai", "Rice", "somchai@farm.example", "paddy99", "paddy99");
        // Waits until both the next activity has started and the check-your-email toast is
        // showing.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
                && activity.getString(R.string.please_check_email_for_manual).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The server assigns the group and memberID, and both must also reach the preferences.
        assertEquals("3", members("somchai@farm.example").getJSONObject(0).getString("groupID"));
        assertEquals("356938035643825", members("somchai@farm.example").getJSONObject(0).getString("emeiID"));
        SharedPreferences prefs = context().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        assertEquals("3", prefs.getString("memberGroup", null));
        assertEquals(members("somchai@farm.example").getJSONObject(0).getString("memberID"), prefs.getString("userID", null));

        // Clicking apply again resends the same form; the duplicate-email toast must appear and
        // the server must still hold one member with that email.
        activity.findViewById(R.id.apply).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.duplicate_email)));
        assertEquals(1, members("somchai@farm.example").length());
    }

    @Test
    public void eachBadFieldGetsItsErrorAndNothingIsPosted() throws Exception {
        // Each case gives five field values, the field that should show the error and the expected
        // message, with one bad field per case.
        Object[][] cases = {
                {"", "Rice", "somchai@farm.example", "paddy99", "paddy99", R.id.firstName, R.string.error_field_required},
                {"Somchai", "Rice", "somchai-at-farm", "paddy99", "paddy99", R.id.memberEmail, R.string.error_invalid_email},
                {"Somchai", "Rice", "somchai@farm.example", "paddy", "paddy", R.id.newPassword, R.string.error_invalid_password},
                {"Somchai", "Rice", "somchai@farm.example", "paddy99", "paddy98", R.id.rePassword, R.string.error_password_not_match},
        };
        for (Object[] c : cases) {
            fill((String) c[0], (String) c[1], (String) c[2], (String) c[3], (String) c[4]);
            // The error is checked right after the click, without waitFor, then cleared so the
            // next case starts with no leftover message.
            CharSequence error = ((TextView) activity.findViewById((Integer) c[5])).getError();
            assertEquals(activity.getString((Integer) c[6]), String.valueOf(error));
            ((TextView) activity.findViewById((Integer) c[5])).setError(null);
        }
        // Across all four cases no dialog was shown and no member was posted.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, members("somchai@farm.example").length());
    }

    @Test
    public void withoutThePhoneStatePermissionTheMemberIsStillRegistered() throws Exception {
        // Denies phone state, grants READ_SMS and makes the telephony shadow refuse phone-state
        // reads; sign-up must still succeed, with an empty emeiID.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        fill("Somchai", "Rice", "somchai@farm.example", "paddy99", "paddy99");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("", members("somchai@farm.example").getJSONObject(0).getString("emeiID"));
    }

    @Test
    public void serverDownShowsInternetError() throws Exception {
        // With the server stopped the request fails, and the app must show an alert titled
        // "INTERNET ERROR".
        FarmServer.stop();
        fill("Somchai", "Rice", "somchai@farm.example", "paddy99", "paddy99");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "INTERNET ERROR".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    @Test
    public void userTableKeepsEachMember() {
        // Works on the app's local database alone, with no server involved.
        UserTable table = new UserTable(context());
        long first = table.addValueToUser("1", "1", "Anan", "Farmer", "anan@farm.example", "green123", "Admin", "2026-01-05", "0812345678", "356938035643809", "8966001234567890", "2026-01-05");
        long second = table.addValueToUser("2", "2", "Malee", "Grower", "malee@farm.example", "orchard9", "Admin", "2026-02-10", "0898765432", "356938035643817", "8966009876543210", "2026-02-10");
        // Two inserts in a row get consecutive _id values.
        assertEquals(first + 1, second);
        // Opens "smartfarm.db" by name to read the row back by the id addValueToUser returned.
        try (android.database.Cursor c = context().openOrCreateDatabase("smartfarm.db", 0, null)
                .rawQuery("SELECT userEmail FROM userTABLE WHERE _id = ?", new String[]{String.valueOf(second)})) {
            c.moveToFirst();
            assertEquals("malee@farm.example", c.getString(0));
        }
    }
}
