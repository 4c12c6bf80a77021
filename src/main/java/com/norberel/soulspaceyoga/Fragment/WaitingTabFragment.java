/*
 * Shows the current user's waiting-list classes for the selected centre, grouped by date in a
 * sectioned RecyclerView. loadWaitingClass reads the stored user ID and centre ID, queues a
 * request through ApiAdapter, and rebuilds the adapter from the reply's "UserClass" object, with
 * one ClassSection per date key. It reloads on resume, on swipe-to-refresh, and on centre or
 * upcoming-class update events, which arrive through EventBus between onStart and onStop. Each
 * section lists at most three classes. When a section has more, a footer opens ShowAllFragment
 * with the full list. Tapping a class opens ClassFragment.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.Decorators.SimpleDividerItemDecoration;
import com.norberel.soulspaceyoga.Helpers.CentreHelper;
import com.norberel.soulspaceyoga.Model.YogaClass;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * onCreateView sets these view fields, and loadWaitingClass and its callbacks use them. A load
 * must therefore start only after the view exists, which onResume and the refresh listener
 * satisfy.
 */
public class WaitingTabFragment extends Fragment {
    AVLoadingIndicatorView loadingIndicator;
    SectionedRecyclerViewAdapter mAdapter;
    View viewNoRecord;
    RecyclerView recyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    public WaitingTabFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment with an empty argument bundle. This class never reads from that bundle.
     */
    public static WaitingTabFragment newInstance() {
        Bundle args = new Bundle();
        WaitingTabFragment fragment = new WaitingTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with unregister in onStop, so events trigger reloads only while the fragment is
        // started. EventBus throws if the same subscriber is registered twice without
        // unregistering in between.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Both subscribers run on the main thread because loadWaitingClass touches views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateCentreEvent(Constants.UpdateCentreEvent event) {
        loadWaitingClass();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateClassEvent(Constants.UpdateUpcomingClassEvent event) {
        loadWaitingClass();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waiting_tab, container, false);

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadWaitingClass();
                    }
                }
        );

        viewNoRecord = view.findViewById(R.id.viewNoRecord);
        // Stays hidden until a load returns a non-success reply or fails.
        viewNoRecord.setVisibility(View.GONE);

        // The adapter is created empty and attached once. Each load replaces its sections rather
        // than creating a new adapter.
        mAdapter = new SectionedRecyclerViewAdapter();
        recyclerView = view.findViewById(R.id.rvWaitingClass);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        recyclerView.setAdapter(mAdapter);

        loadingIndicator = view.findViewById(R.id.loadingIndicator);

        return view;
    }

    public void loadWaitingClass(){
        // Shown on every load, swipe refreshes included. The success path and the failure path
        // both hide it again.
        loadingIndicator.smoothToShow();

        // The user ID and centre ID are read when the call is made. So after a centre change, an
        // UpdateCentreEvent fetches the new centre's list.
        final String userId = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");
        final int centreId = CentreHelper.getSelectedID(getContext());
        Call<JsonObject> call = ApiAdapter.getInstance().getService().getWaitingList(userId, centreId);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A null body, as with a non-2xx reply, is wrapped in an HttpException and handled
                // by onFailure.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.d("GetWaitingList", response.body().toString());
                // Sections are cleared before "success" is checked. A non-success reply therefore
                // leaves an empty list behind the no-record view instead of old data.
                mAdapter.removeAllSections();
                if (response.body().get("success").getAsInt() == 1) {
                    // "UserClass" maps date strings to arrays of class objects, and each key
                    // becomes one section. Gson's JsonObject keeps insertion order, so sections
                    // follow the server's key order. For example, {"d1":[a,b],"d2":[c]} gives two
                    // sections, one holding a and b and the other holding c.
                    JsonObject userClass = response.body().get("UserClass").getAsJsonObject();
                    for (Map.Entry<String,JsonElement> entry : userClass.entrySet()) {
                        String dateStr = entry.getKey();
                        ArrayList<YogaClass> yogaClasses = new ArrayList<>();
                        for (JsonElement jsonElement : entry.getValue().getAsJsonArray()) {
                            JsonObject classObj = jsonElement.getAsJsonObject();
                            YogaClass yogaClass = new YogaClass();
                            // Each missing string field falls back to an empty string. A missing
                            // Status or Attendance falls back to 1 (see the two lines after the
                            // trainer fields).
                            yogaClass.id = classObj.has("ClassID") ? classObj.get("ClassID").getAsString() : "";
                            yogaClass.scheduleId = classObj.has("ClassScheduleID") ? classObj.get("ClassScheduleID").getAsString() : "";
                            yogaClass.userClassWaitingId = classObj.has("UserClassWaitingID") ? classObj.get("UserClassWaitingID").getAsString() : "";
                            yogaClass.name = classObj.has("Name") ? classObj.get("Name").getAsString() : "";
                            yogaClass.description = classObj.has("Description") ? classObj.get("Description").getAsString() : "";
                            yogaClass.photoUrl = classObj.has("PhotoUrl") ? classObj.get("PhotoUrl").getAsString() : "";
                            yogaClass.startDate = classObj.has("StartDate") ? classObj.get("StartDate").getAsString() : "";
                            yogaClass.endDate = classObj.has("EndDate") ? classObj.get("EndDate").getAsString() : "";
                            yogaClass.credit = classObj.has("Credit") ? classObj.get("Credit").getAsString() : "";
                            yogaClass.trainerId = classObj.has("TrainerID") ? classObj.get("TrainerID").getAsString() : "";
                            yogaClass.trainerName = classObj.has("TrainerName") ? classObj.get("TrainerName").getAsString() : "";
                            yogaClass.trainerDescription = classObj.has("TrainerDescription") ? classObj.get("TrainerDescription").getAsString() : "";
                            yogaClass.trainerPhone = classObj.has("TrainerPhone") ? classObj.get("TrainerPhone").getAsString() : "";
                            yogaClass.trainerPhotoUrl = classObj.has("TrainerPhotoUrl") ? classObj.get("TrainerPhotoUrl").getAsString() : "";
                            yogaClass.status = classObj.has("Status") ? classObj.get("Status").getAsInt() : 1;
                            yogaClass.attendance = classObj.has("Attendance") ? classObj.get("Attendance").getAsInt() : 1;
                            yogaClasses.add(yogaClass);
                        }

                        // The date key is reformatted for the header. That same formatted title is
                        // later passed to ClassFragment and ShowAllFragment.
                        mAdapter.addSection(new ClassSection(Constants.adminDateSectionFormat(dateStr), yogaClasses));
                    }

                    // A success reply whose "UserClass" object is empty still shows the list, with
                    // no sections in it, rather than the no-record view.
                    viewNoRecord.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    viewNoRecord.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                }

                loadingIndicator.smoothToHide();
                // Redraws the whole list once, after all the sections have been replaced.
                mAdapter.notifyDataSetChanged();
                if (mSwipeRefreshLayout.isRefreshing())
                    mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                // Once the fragment is detached, no toast or view change is made, and the printed
                // stack trace is the only effect.
                if (!isAdded()) return;
                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
                // Only the no-record view changes here. The recycler view keeps its earlier
                // visibility and sections.
                viewNoRecord.setVisibility(View.VISIBLE);
                loadingIndicator.smoothToHide();
                if (mSwipeRefreshLayout.isRefreshing())
                    mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Reloads on every resume. Together with the event subscribers and swipe refresh, this can
     * start overlapping requests, and whichever reply arrives last decides the list.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadWaitingClass();
    }

    /**
     * Holds one date's classes. The header shows the formatted date, the items show up to three
     * classes, and the footer appears only when there are more.
     */
    public class ClassSection extends StatelessSection {

        String headerTitle;
        ArrayList<YogaClass> classes;

        ClassSection(String title, ArrayList<YogaClass> classes) {
            super(R.layout.section_simple_header, R.layout.section_upcoming_footer, R.layout.section_upcoming_class_item);

            headerTitle = title;
            this.classes = classes;
        }

        @Override
        public int getContentItemsTotal() {
            // This method also toggles the footer, so whether a footer exists follows the list
            // size each time the adapter asks. Five classes show three items and a footer; three
            // classes show three items and no footer.
            if (classes.size() > 3) {
                setHasFooter(true);
                return 3;
            } else {
                setHasFooter(false);
                return classes.size();
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // position is the index within this section's items. It stays between 0 and 2, so it
            // always falls inside classes.
            final YogaClass yogaClass = classes.get(position);
            itemHolder.tvClassTime.setText(Constants.classDateTimeFormat(yogaClass.startDate, yogaClass.endDate));
            itemHolder.tvClassName.setText(yogaClass.name);
            itemHolder.tvTrainerName.setText(yogaClass.trainerName);
            itemHolder.viewClassDetail.setClickable(true);
            itemHolder.viewClassDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The detail fragment is added on top inside content_main and pushed onto the
                    // back stack. Back then returns here without rebuilding this fragment's view.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_main, ClassFragment.newInstance(headerTitle, yogaClass))
                            .addToBackStack(null)
                            .commit();
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvSectionTitle.setText(headerTitle);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // The footer opens ShowAllFragment with the same header title as the section.
            footerHolder.viewShowAll.setClickable(true);
            footerHolder.viewShowAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the full list, with typeId 3 for the waiting list.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_main, ShowAllFragment.newInstance(headerTitle, 3, classes))
                            .addToBackStack(null)
                            .commit();
                }
            });
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvClassTime;
            private final TextView tvClassName;
            private final TextView tvTrainerName;
            private final TextView tvAlertMsg;
            private final View viewClassDetail;

            ItemViewHolder(View view) {
                super(view);
                viewClassDetail = view.findViewById(R.id.viewClassDetail);
                tvClassTime = view.findViewById(R.id.tvClassTime);
                tvClassName = view.findViewById(R.id.tvClassName);
                tvTrainerName = view.findViewById(R.id.tvTrainerName);
                tvAlertMsg = view.findViewById(R.id.tvAlertMsg);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvSectionTitle;

            HeaderViewHolder(View view) {
                super(view);

                tvSectionTitle = view.findViewById(R.id.tvSectionTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            /**
             * This TextView, looked up from tvSectionShowAllFooter, is the click target that opens
             * the full list.
             */
            private final TextView viewShowAll;

            public FooterViewHolder(View view) {
                super(view);

                viewShowAll = view.findViewById(R.id.tvSectionShowAllFooter);
            }
        }
    }
}
