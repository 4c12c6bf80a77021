/*
 * Hosts two tabs in a ViewPager, the first filled by TrainerUpcomingTabFragment and the second by
 * TrainerHistoryTabFragment. Each time the screen resumes, the action bar title is set to
 * Constants.todayDate.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.R;

public class TrainerScheduleFragment extends Fragment {

  ViewPager mViewPager;
  MyFragmentPagerAdapter pagerAdapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_my_schedule, container, false);

    // The child fragment manager ties the tab fragments' lifecycle to this fragment rather than to
    // the activity.
    pagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager());
    mViewPager = view.findViewById(R.id.pager);
    mViewPager.setAdapter(pagerAdapter);

    // Give the TabLayout the ViewPager
    TabLayout tabLayout = view.findViewById(R.id.sliding_tabs);
    // setupWithViewPager creates one tab per page and takes each label from getPageTitle.
    tabLayout.setupWithViewPager(mViewPager);

    return view;
  }


  @Override
  public void onResume() {
    super.onResume();

    if (getActivity() instanceof AppCompatActivity) {
      AppCompatActivity activity = (AppCompatActivity) getActivity();
      if (activity.getSupportActionBar() != null)
        activity.getSupportActionBar().setTitle(Constants.todayDate());
    }
  }


  public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * PAGE_COUNT must match the length of tabTitles and the cases in getItem, because getPageTitle
     * indexes the array by position.
     */
    final int PAGE_COUNT = 2;

    private String tabTitles[] = new String[] { "活動", "歷史" };

    public MyFragmentPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {

      // The pager asks only for positions below getCount, which are 0 and 1, so the null return is
      // never reached.
      switch (position) {
        case 0:
          return TrainerUpcomingTabFragment.newInstance();

        case 1:
          return TrainerHistoryTabFragment.newInstance();
      }

      return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {

      return tabTitles[position];
    }
  }
}
