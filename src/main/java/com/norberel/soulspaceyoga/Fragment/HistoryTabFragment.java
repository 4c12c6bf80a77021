/*
 * Lists the user's booked classes for the currently selected centre, with one section per key of
 * the server's UserClass object. loadHistoryClass is the only load path: it runs on each onResume,
 * on swipe-to-refresh, and on each UpdateCentreEvent received between onStart and onStop. Every
 * successful response first removes all sections and then rebuilds them, so repeated loads replace
 * rows rather than add to them. A section shows at most three classes. When a section has more, it
 * adds a footer that opens ShowAllFragment with that section's full list.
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

import com.google.gson.JsonArray;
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
 * A simple {@link Fragment} subclass.
 */
public class HistoryTabFragment extends Fragment
{
    /**
     * Shown at the start of each load and hidden when the callback finishes.
     */
    AVLoadingIndicatorView loadingIndicator;
    RecyclerView recyclerView;
    /**
     * Shown instead of the list when the server reports a success value other than 1.
     */
    View viewNoHistoryRecord;
    /**
     * Its sections are removed and rebuilt on every response that has a body.
     */
    SectionedRecyclerViewAdapter mAdapter;
    /**
     * Its spinner is turned off at the end of both onResponse and onFailure.
     */
    SwipeRefreshLayout mSwipeRefreshLayout;

    public HistoryTabFragment()
    {
        // Required empty public constructor
    }

    public static HistoryTabFragment newInstance()
    {
        Bundle args = new Bundle();
        HistoryTabFragment fragment = new HistoryTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_history_tab, container, false);

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // A pull runs the same load as onResume, and the callback clears the refreshing state.
        mSwipeRefreshLayout.setOnRefreshListener(() -> loadHistoryClass());

        // Toggled against the RecyclerView with INVISIBLE rather than GONE, so both keep their
        // layout space.
        viewNoHistoryRecord = rootView.findViewById(R.id.viewNoHistoryRecord);

        //Section Adapter is what we used to set headers and display data
        mAdapter = new SectionedRecyclerViewAdapter();

        //Class history RecyclerView
        recyclerView = rootView.findViewById(R.id.rvHistoryClass);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        // The adapter starts with no sections; rows appear only after the first load returns.
        recyclerView.setAdapter(mAdapter);

        // loadHistoryClass uses this view, so it can only run once onCreateView has set it.
        // onResume, the first caller, comes after onCreateView.
        loadingIndicator = rootView.findViewById(R.id.loadingIndicator);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits event delivery to the started
        // state, when the views exist.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateCentreEvent(Constants.UpdateCentreEvent event)
    {
        // Reloads with the new selection, because loadHistoryClass reads
        // CentreHelper.getSelectedID at call time.
        loadHistoryClass();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refetches on every resume, so the list is rebuilt each time the fragment becomes active
        // again.
        loadHistoryClass();
    }

    public void loadHistoryClass()
    {
        loadingIndicator.smoothToShow();

        String uid = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");
        // Read on every load rather than cached, so a centre change is picked up by the next call.
        int selectedCentreId = CentreHelper.getSelectedID(getContext());

        Call<JsonObject> callClassHistory = ApiAdapter.getInstance().getService().getBookingHistory(uid, selectedCentreId);
        callClassHistory.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
            {
                // A non-2xx status leaves body() null. It is handled by onFailure through an
                // HttpException built from the response.
                if (response.body() == null)
                {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.d("GetBookingHistory", response.body().toString());
                // Runs before the success check. When success is not 1, the old sections are still
                // dropped and the list ends up empty.
                mAdapter.removeAllSections();
                if (response.body().get("success").getAsInt() == 1)
                {
                    // Each key becomes a section header, and its array becomes that section's
                    // classes. Sections are added in the order Gson's JsonObject yields its
                    // entries.
                    JsonObject userClass = response.body().get("UserClass").getAsJsonObject();

                    for (Map.Entry<String, JsonElement> entry : userClass.entrySet())
                    {
                        String dateStr = entry.getKey();
                        ArrayList<YogaClass> classes = new ArrayList<>();

                        JsonArray classList = entry.getValue().getAsJsonArray();
                        for (JsonElement classObject : classList)
                        {
                            JsonObject object = classObject.getAsJsonObject();
                            YogaClass yc = new YogaClass();
                            // A missing key falls back to "" for text fields and to 1 for Status
                            // and Attendance. With the switch in onBindItemViewHolder, a class
                            // with no Attendance key therefore shows the 缺席 label.
                            yc.id = object.has("ClassID")?object.get("ClassID").getAsString():"";
                            yc.scheduleId = object.has("ClassScheduleID")?object.get("ClassScheduleID").getAsString():"";
                            yc.name = object.has("Name")?object.get("Name").getAsString():"";
                            yc.description = object.has("Description")?object.get("Description").getAsString():"";
                            yc.photoUrl = object.has("PhotoUrl")?object.get("PhotoUrl").getAsString():"";
                            yc.startDate = object.has("StartDate")?object.get("StartDate").getAsString():"";
                            yc.endDate = object.has("EndDate")?object.get("EndDate").getAsString():"";
                            yc.credit = object.has("Credit")?object.get("Credit").getAsString():"";
                            yc.trainerId = object.has("TrainerID")?object.get("TrainerID").getAsString():"";
                            yc.trainerName = object.has("TrainerName")?object.get("TrainerName").getAsString():"";
                            yc.trainerDescription = object.has("TrainerDescription")?object.get("TrainerDescription").getAsString():"";
                            yc.trainerPhone = object.has("TrainerPhone")?object.get("TrainerPhone").getAsString():"";
                            yc.trainerPhotoUrl = object.has("TrainerPhotoUrl")?object.get("TrainerPhotoUrl").getAsString():"";
                            yc.status = object.has("Status")?object.get("Status").getAsInt():1;
                            yc.attendance = object.has("Attendance")?object.get("Attendance").getAsInt():1;
                            classes.add(yc);
                        }

                        // Every class is kept in the section, even when only three are shown, so
                        // the footer can pass the full list on.
                        mAdapter.addSection(new ClassSection(dateStr, classes));
                    }
                    viewNoHistoryRecord.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewNoHistoryRecord.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                }
                loadingIndicator.smoothToHide();
                // Issued once, after all sections are replaced, so the RecyclerView redraws the
                // whole set.
                mAdapter.notifyDataSetChanged();
                // Only a swipe sets the refreshing state, so loads started by onResume or an event
                // skip this.
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                // A reply that arrives after the fragment has left its activity has no context for
                // the toast, so only the log is kept.
                if (!isAdded()) return;
                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
                loadingIndicator.smoothToHide();
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Holds one group of classes under one header. It shows up to three rows and an optional "show
     * all" footer. The class is non-static because it uses the fragment's getResources and
     * getActivity.
     */
    public class ClassSection extends StatelessSection
    {
        String headerTitle;
        ArrayList<YogaClass> classes;

        ClassSection(String headerTitle, ArrayList<YogaClass> classes)
        {
            super(R.layout.section_simple_header,
                    R.layout.section_upcoming_footer,
                    R.layout.section_upcoming_class_item);
            this.headerTitle = headerTitle;
            this.classes = classes;
        }

        @Override
        public int getContentItemsTotal()
        {
            // The adapter calls this when it counts items, so the method also switches the footer
            // on or off. For example, 5 classes give a footer and 3 rows, and 2 classes give no
            // footer and 2 rows. Item positions passed to onBindItemViewHolder therefore never go
            // above 2.
            if (classes.size() > 3)
            {
                this.setHasFooter(true);
                return 3;
            }
            else
            {
                this.setHasFooter(false);
                return classes.size();
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view)
        {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            YogaClass yogaClass = classes.get(position);

            // The start and end strings are passed unchanged to Constants.classDateTimeFormat.
            itemHolder.tvClassTime.setText(Constants.classDateTimeFormat(yogaClass.startDate, yogaClass.endDate));
            itemHolder.tvClassName.setText(yogaClass.name);
            itemHolder.tvTrainerName.setText(yogaClass.trainerName);

            // 1 = absent, 2 = present
            switch (yogaClass.attendance)
            {
                case 1:
                    itemHolder.tvAlertMsg.setVisibility(View.VISIBLE);
                    itemHolder.tvAlertMsg.setText("缺席");
                    itemHolder.tvAlertMsg.setTextColor(getResources().getColor(R.color.colorBrown));
                    break;
                case 2:
                    itemHolder.tvAlertMsg.setVisibility(View.VISIBLE);
                    itemHolder.tvAlertMsg.setText("出席");
                    itemHolder.tvAlertMsg.setTextColor(getResources().getColor(R.color.colorGreen));
                    break;
                // Any other attendance value hides the label. Setting GONE explicitly stops a
                // recycled holder from keeping the previous row's label.
                default:
                    itemHolder.tvAlertMsg.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // The header is the raw UserClass key, shown without reformatting.
            headerHolder.tvSectionTitle.setText(headerTitle);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // The listener is set on each bind, so a recycled footer always opens this section's
            // own title and list.
            footerHolder.viewShowAll.setClickable(true);
            footerHolder.viewShowAll.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Adds ShowAllFragment on top of content_main rather than replacing it. It
                    // receives this section's header, the argument 2 and the full class list, not
                    // just the first three. addToBackStack lets Back remove it.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_main, ShowAllFragment.newInstance(headerTitle, 2, classes))
                            .addToBackStack(null)
                            .commit();
                }
            });
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvSectionTitle;

            HeaderViewHolder(View itemView)
            {
                super(itemView);
                tvSectionTitle = itemView.findViewById(R.id.tvSectionTitle);
            }
        }

        /**
         * Caches the row views once per inflated row; onBindItemViewHolder fills the time, name,
         * trainer and attendance label.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder
        {
            private final View viewClassDetail;
            private final TextView tvClassTime;
            private final TextView tvClassName;
            private final TextView tvTrainerName;
            private final TextView tvAlertMsg;

            ItemViewHolder(View itemView)
            {
                super(itemView);
                viewClassDetail = itemView.findViewById(R.id.viewClassDetail);
                tvClassTime = itemView.findViewById(R.id.tvClassTime);
                tvClassName = itemView.findViewById(R.id.tvClassName);
                tvTrainerName = itemView.findViewById(R.id.tvTrainerName);
                tvAlertMsg = itemView.findViewById(R.id.tvAlertMsg);
            }
        }

        /**
         * Holds the footer TextView that onBindFooterViewHolder makes clickable.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView viewShowAll;

            public FooterViewHolder(View view)
            {
                super(view);
                viewShowAll = view.findViewById(R.id.tvSectionShowAllFooter);
            }
        }
    }

}
