/*
 * Shows the member's class schedule as three tabs (upcoming, attended and waiting) in a ViewPager
 * linked to a TabLayout, plus an action-bar item naming the selected yoga centre. The pager's
 * adapter uses the child fragment manager, so the tab fragments are nested inside this fragment.
 * Choosing a centre in the picker dialog updates the menu title, stores the centre id through
 * CentreHelper, and posts UpdateCentreEvent on the EventBus.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norberel.soulspaceyoga.Adapter.CentresAdapter;
import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.Helpers.CentreHelper;
import com.norberel.soulspaceyoga.Model.Centre;
import com.norberel.soulspaceyoga.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class MyScheduleFragment extends Fragment {

    ViewPager mViewPager;

    MyFragmentPagerAdapter pagerAdapter;

    private MenuItem centreMenuItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_my_schedule, container, false);

        // The child fragment manager is used because the page fragments live inside this fragment
        // rather than directly in the activity.
        pagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager());
        mViewPager = view.findViewById(R.id.pager);
        mViewPager.setAdapter(pagerAdapter);

        // Give the TabLayout the ViewPager
        TabLayout tabLayout = view.findViewById(R.id.sliding_tabs);
        // Creates one tab per adapter page, each labelled with that page's getPageTitle text.
        tabLayout.setupWithViewPager(mViewPager);

        return view;
    }

    /**
     * Maps pager positions 0 to 2 onto the three tab fragments; PAGE_COUNT must match the length
     * of tabTitles, because getPageTitle indexes the array directly.
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        final int PAGE_COUNT = 3;
        /**
         * getString needs an attached fragment, which holds because the adapter is created inside
         * onCreateView.
         */
        private String[] tabTitles = new String[] {getString(R.string.upcoming), getString(R.string.attended_class), getString(R.string.waiting_class)};

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return UpcomingTabFragment.newInstance();
                case 1:
                    return HistoryTabFragment.newInstance();
                case 2:
                    return WaitingTabFragment.newInstance();
                default:
                    // Unreached while getCount returns 3, since the pager asks only for positions
                    // 0 to 2.
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate so the framework calls the menu methods below for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_centre, menu);

        // Kept in a field so the picker dialog can rename the item after a new centre is chosen.
        centreMenuItem = menu.findItem(R.id.action_centre);

        Centre selectedCentre = CentreHelper.getSelectedCentre(getContext());
        // The title starts as the name of the centre currently stored by CentreHelper.
        centreMenuItem.setTitle(selectedCentre.name);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_centre) {
            showCentrePickerDialog();
            return true;
        }
        // Returning false leaves every other menu item for other handlers.
        return false;
    }

    private void showCentrePickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.drawable.logo_artwork);
        builder.setTitle("選擇瑜珈中心");

        // Declared final so the click listener can index the chosen row through which.
        final ArrayList<Centre> centres = CentreHelper.getAllCentres(getContext());
        // The currently stored centre is preselected. Picking a row updates the title, stores the
        // centre id and then posts UpdateCentreEvent, so subscribers read the new id.
        builder.setSingleChoiceItems(new CentresAdapter(getContext(), centres), CentreHelper.getSelectedIndex(getContext(), centres), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                centreMenuItem.setTitle(centres.get(which).name);
                CentreHelper.setSelectedID(getContext(), centres.get(which).centreID);
                EventBus.getDefault().post(new Constants.UpdateCentreEvent());
                dialog.dismiss();
            }
        });
        // Cancelling only closes the dialog; the stored centre and the menu title stay unchanged.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on each resume because the action bar is shared with other
        // screens.
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(R.string.my_class_schedule);
            }
        }
    }
}
