/*
 * Robolectric tests of the login flow against the local FarmServer. A correct email and password
 * must finish LoginActivity, start MainActivity and leave the member's data in "userPrefs". A
 * wrong password must put the error on the password field and leave everything else unchanged.
 */
package com.galrinex.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends FarmTest {

    /**
     * Builds a new activity on each call, fills both fields and clicks the button; it returns
     * before the background task ends, so callers must wait.
     */
    private LoginActivity login(String email, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.loginPassword)).setText(password);
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    @Test
    public void seededMemberLogsInAndSeesTheTabs() throws Exception {
        final LoginActivity activity = login("anan@farm.example", "green123");
        // On success finish is the last step, so once isFinishing holds the preferences are
        // already written.
        waitFor(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = context().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        // The expected values are those of the member seeded in FarmServer.
        assertEquals("1", prefs.getString("memberGroup", ""));
        assertEquals("1", prefs.getString("userID", ""));
        assertEquals("Anan Farmer", prefs.getString("userFnameLname", ""));
        assertEquals("356938035643809", prefs.getString("userEMEI", ""));
    }

    @Test
    public void wrongPasswordStaysWithAnError() throws Exception {
        final LoginActivity activity = login("anan@farm.example", "wrong-password");
        final EditText password = activity.findViewById(R.id.loginPassword);
        // The error appears only in onPostExecute, so its presence marks the end of the task.
        waitFor(() -> password.getError() != null);
        assertEquals(activity.getString(R.string.error_incorrect_password), password.getError().toString());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An empty memberGroup shows that the failed attempt wrote no preferences.
        assertEquals("", context().getSharedPreferences("userPrefs", Context.MODE_PRIVATE).getString("memberGroup", ""));
    }
}
