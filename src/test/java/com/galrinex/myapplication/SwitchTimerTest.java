/*
 * Tests of the switch_timer screen for switch 103, Sprinkler, whose list shows each FarmServer
 * timer as a Switch labelled with its start and end. Checking a row asks through a dialog whether
 * to repeat. Answering Daily schedules a daily RTC_WAKEUP alarm at the start time and stores
 * dailyStatus 1, and unchecking cancels it and stores 0. Setup builds the screen with the extra
 * keys the setting page sends and waits for the two timers, 11 and 12.
 */
package com.galrinex.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.Switch;

import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.FarmServer;

public class SwitchTimerTest extends FarmTest {

    private ListView timers;
    private ShadowAlarmManager alarms;

    @Before
    public void openTimers() throws Exception {
        signIn();
        // The shadow of the AlarmManager lets tests read and fire the alarms the screen schedules.
        alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        switch_timer activity = Robolectric.buildActivity(switch_timer.class, new Intent()
                .putExtra("selectedSwitchID", "103").putExtra("selectedSwitch", "Sprinkler")).setup().get();
        timers = activity.findViewById(R.id.timerList);
        waitFor(() -> timers.getAdapter() != null && timers.getAdapter().getCount() == 2);
    }

    private Switch row(int position) {
        // Gets a row from the adapter with no recycled view; the cancel and long-press tests use
        // getChildAt, the rows the list itself laid out.
        return (Switch) timers.getAdapter().getView(position, null, timers);
    }

    private static String daily(String timerID) throws Exception {
        // Throws once the timer is gone from FarmServer.
        return FarmServer.where(FarmServer.state.getJSONArray("timers"), "timerID", timerID).getJSONObject(0).getString("dailyStatus");
    }

    /** repeat on, Daily, OK */
    private void repeatDaily(Switch repeat) {
        repeat.setChecked(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the caller's asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void repeatOnSetsADailyAlarmAndOffCancelsIt() throws Exception {
        Switch first = row(0);
        assertEquals("18 Dec 26 06:00 - 18 Dec 26 06:30", first.getText().toString());
        assertFalse(first.isChecked());
        assertTrue(row(1).isChecked());

        repeatDaily(first);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger time must equal the row's start time, parsed in the JVM's default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-18 06:00:00").getTime(), alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        waitFor(() -> daily("11").equals("1"));

        first.setChecked(false);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        waitFor(() -> daily("11").equals("0"));
    }

    @Test
    public void cancelTurnsBackTheRowThatAskedOnly() throws Exception {
        Switch first = (Switch) timers.getChildAt(0);
        first.setChecked(true);
        // Cancel must uncheck only timer 11 and leave timer 12 on, both on screen and on the
        // server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isChecked());
        assertTrue(((Switch) timers.getChildAt(1)).isChecked());
        waitFor(() -> daily("11").equals("0"));
        assertEquals("1", daily("12"));
    }

    /** a finger held on the view past the long-press time, then lifted */
    private static void hold(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // In Robolectric's paused looper, idleFor also advances SystemClock, so the up event
        // arrives after the tap timeout plus the long-press timeout plus 100 ms, once the long
        // press has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressDeletesTheTimerAndTheListReloads() throws Exception {
        Switch second = (Switch) timers.getChildAt(1);
        hold(second);
        // The long press opens the delete dialog without toggling the switch.
        assertTrue(second.isChecked());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> timers.getAdapter().getCount() == 1);
        assertEquals("18 Dec 26 06:00 - 18 Dec 26 06:30", row(0).getText().toString());
        assertEquals(0, FarmServer.where(FarmServer.state.getJSONArray("timers"), "timerID", "12").length());
    }

    @Test
    public void theAlarmReachesMyAlarmWithTheSwitchName() throws Exception {
        repeatDaily(row(0));
        // fireAlarm delivers the alarm's intent, and the toast must carry the name from the
        // selectedSwitch extra.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> ShadowToast.showedToast("Timer of Sprinkler went off"));
    }
}
