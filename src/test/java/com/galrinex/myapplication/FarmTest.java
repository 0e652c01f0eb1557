package com.galrinex.myapplication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import stubs.FarmServer;

/** Starts the farm server stand-in afresh for each test; helpers to wait for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class FarmTest {

    @Before
    public void startServer() throws Exception {
        FarmServer.start();
        scan(); // the phone sees no access point unless a test says otherwise
    }

    static void scan(ScanResult... accessPoints) {
        shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(accessPoints));
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** the seeded member of group 1 signed in, as LoginActivity leaves the prefs */
    static void signIn() {
        context().getSharedPreferences("userPrefs", Context.MODE_PRIVATE).edit()
                .putString("memberGroup", "1").putString("userID", "1").putString("userEmail", "anan@farm.example").apply();
    }

    /** runs the main looper until the condition holds (AsyncTask, Volley and the server work on other threads) */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** the texts that the list's rows show: "name status;" a row */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            List<CharSequence> texts = new ArrayList<>();
            for (int c = 0; c < row.getChildCount(); c++) {
                if (row.getChildAt(c) instanceof TextView) {
                    texts.add(((TextView) row.getChildAt(c)).getText());
                }
            }
            sb.append(TextUtils.join(" ", texts)).append(';');
        }
        return sb.toString();
    }

    /** the tabs screen that openTab built last: after a recreate, get() gives the new one */
    static ActivityController<MainActivity> tabs;

    static MainActivity openTab(int position) {
        tabs = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = tabs.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** the row's menu item, as the user picks it from the row's triangle */
    static void pick(ListView list, int position, int configId, int item) {
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(configId).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /** a pull to refresh, as the user's swipe ends it */
    static void pull(SwipeRefreshLayout layout) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }
}
