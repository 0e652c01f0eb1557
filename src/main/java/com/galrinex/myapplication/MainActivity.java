/*
 * Shows the main tabbed screen: a ViewPager whose page count and titles come from the R.array.tabs
 * string array, with tabAdapter turning each page index into a new fragment.
 */
package com.galrinex.myapplication;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class MainActivity extends AppCompatActivity {

    String TAG = "smartfarm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new tabAdapter(getSupportFragmentManager(), getResources().getStringArray(R.array.tabs)));
    }

    /**
     * Static nested class, so it holds no reference to the activity; FragmentPagerAdapter decides
     * when getItem runs and keeps the fragments it gets.
     */
    private static class tabAdapter extends FragmentPagerAdapter {
        private final String[] titles;

        tabAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: return new tab1();
                case 1: return new tab2();
                case 2: return new tab3();
                case 3: return new tab4();
                // Index 4 and above all get tab5, so titles beyond five repeat tab5 pages; with
                // fewer titles the later cases are never reached.
                default: return new tab5();
            }
        }

        @Override
        public int getCount() {
            // The page count follows the titles array, not the number of fragment classes.
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
