/*
 * Shows the mall screen as three swipeable tabs (product categories, uncollected purchases and
 * collected purchases) under a tab strip, with a toolbar item naming the currently selected yoga
 * centre. Tapping that item opens a single-choice dialog of all centres. Picking one stores the
 * centre's ID through CentreHelper, retitles the toolbar item and posts an UpdateCentreEvent on
 * the default EventBus so subscribers can reload for the new centre. The dialog's click handler
 * writes to centreMenuItem, which is only assigned once onCreateOptionsMenu has run.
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

public class MallFragment extends Fragment {

    ViewPager mViewPager;
    MallPagerAdapter pagerAdapter;
    private MenuItem centreMenuItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_my_schedule, container, false);
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        pagerAdapter = new MallPagerAdapter(getChildFragmentManager());

        mViewPager = view.findViewById(R.id.pager);
        mViewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = view.findViewById(R.id.sliding_tabs);
        // Tabs are built from the adapter's getPageTitle values, so this must come after
        // setAdapter.
        tabLayout.setupWithViewPager(mViewPager);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_centre, menu);

        centreMenuItem = menu.findItem(R.id.action_centre);
        // The title comes from the stored selection, so it stays correct when the menu is rebuilt.
        centreMenuItem.setTitle(CentreHelper.getSelectedCentre(getContext()).name);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_centre) {
            showCentrePickerDialog();
            return true;
        }
        // Returning false leaves any other menu item to other handlers.
        return false;
    }

    private void showCentrePickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.drawable.logo_artwork);
        builder.setTitle("選擇瑜珈中心");

        final ArrayList<Centre> centres = CentreHelper.getAllCentres(getContext());
        final CentresAdapter adapter = new CentresAdapter(getContext(), centres);

        // The returned index pre-checks the row of the current centre in the list just loaded.
        int selected = CentreHelper.getSelectedIndex(getContext(), centres);
        builder.setSingleChoiceItems(adapter, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The title is updated and the ID stored before the event is posted, so
                // subscribers that read CentreHelper already see the new centre.
                centreMenuItem.setTitle(centres.get(which).name);
                CentreHelper.setSelectedID(getContext(), centres.get(which).centreID);

                // The event carries no data; a receiver has to read the selected ID from
                // CentreHelper itself.
                EventBus.getDefault().post(new Constants.UpdateCentreEvent());
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast and the action bar lookup are both guarded, so a host without a support action
        // bar simply keeps its title.
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            if (appCompatActivity.getSupportActionBar() != null) {
                appCompatActivity.getSupportActionBar().setTitle(R.string.mall);
            }
        }
    }

    /**
     * A non-static inner class, because the titles are read through the enclosing fragment's
     * getString. The fragment therefore has to be attached when the adapter is created.
     */
    public class MallPagerAdapter extends FragmentPagerAdapter {
        /**
         * getItem's cases and tabTitles both cover positions 0 to 2 only, so this count has to
         * stay in step with them.
         */
        final int PAGE_COUNT = 3;
        private String tabTitles[] = new String[]{getString(R.string.products), getString(R.string.uncollected), getString(R.string.collected)};

        public MallPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it holds no fragment yet for the position;
            // after that the existing fragment is reused.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = ProductCategoryTabFragment.newInstance();
                    break;
                case 1:
                    fragment = UncollectedTabFragment.newInstance();
                    break;
                case 2:
                    fragment = CollectedTabFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }


}
