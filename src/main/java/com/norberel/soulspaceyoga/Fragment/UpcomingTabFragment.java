/*
 * Lists the bookings stored for the user id in preferences at the selected centre, grouped into
 * date sections in a RecyclerView, and shows an explore-classes panel instead when the server does
 * not report success. loadUpcomingClass fetches the bookings, builds a YogaClass from each JSON
 * entry and rebuilds every section of the shared adapter. It runs on every resume, on
 * pull-to-refresh, and on the two EventBus events received between onStart and onStop. Each
 * ClassSection shows at most three classes, plus a footer that opens the full list.
 * loadUpcomingClass uses the views bound in onCreateView, so those must exist before it is called.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norberel.soulspaceyoga.ClassQRActivity;
import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.Decorators.SimpleDividerItemDecoration;
import com.norberel.soulspaceyoga.Helpers.CentreHelper;
import com.norberel.soulspaceyoga.MainActivity;
import com.norberel.soulspaceyoga.Model.YogaClass;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class UpcomingTabFragment extends Fragment {

    AVLoadingIndicatorView loadingIndicator;
    RecyclerView recyclerView;
    /**
     * One adapter is kept for the fragment's view; each successful response removes all its
     * sections and adds fresh ones, so overlapping loads leave the last response on screen.
     */
    SectionedRecyclerViewAdapter mAdapter;
    /**
     * Panel that takes the list's place when the response's success flag is not 1.
     */
    View viewExploreClasses;
    AppCompatButton btnExploreClasses;
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Sets an empty argument Bundle; nothing reads arguments back.
     */
    public static UpcomingTabFragment newInstance() {

        Bundle args = new Bundle();

        UpcomingTabFragment fragment = new UpcomingTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps exactly one EventBus
        // registration per start, so the handlers below only fire while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, which loadUpcomingClass needs because
     * it shows the loading indicator at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateCentreEvent(Constants.UpdateCentreEvent event) {
        loadUpcomingClass();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateClassEvent(Constants.UpdateUpcomingClassEvent event) {
        loadUpcomingClass();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_upcoming_tab, container, false);

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // A pull-to-refresh reuses the normal load; the spinner is stopped at the end of both the
        // response and failure paths.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUpcomingClass();
            }
        });

        viewExploreClasses = view.findViewById(R.id.viewExploreClass);
        btnExploreClasses = view.findViewById(R.id.btnExploreClass);
        // Checks the home item in the MainActivity drawer and replaces content_main with
        // HomeFragment without a back stack entry, so Back does not return here; the cast needs
        // the host to be MainActivity.
        btnExploreClasses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).navigationView.setCheckedItem(R.id.nav_home);
                Fragment fragment = new HomeFragment();
                getActivity().getSupportFragmentManager().beginTransaction().setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.content_main, fragment).commit();
            }
        });

        // Starts empty; sections arrive only when a booking response succeeds.
        mAdapter = new SectionedRecyclerViewAdapter();
        recyclerView = view.findViewById(R.id.rvUpcomingClass);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Adds a divider between rows of every section.
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        recyclerView.setAdapter(mAdapter);

        loadingIndicator = view.findViewById(R.id.loadingIndicator);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, for example after coming back from
        // ClassQRActivity, so bookings changed elsewhere show up.
        loadUpcomingClass();
    }

    /**
     * Shows the loading indicator, queues the booking request, and on reply either fills the
     * adapter with one section per date key or shows the explore panel; both outcomes hide the
     * indicator and stop the refresh spinner.
     */
    public void loadUpcomingClass() {
        loadingIndicator.smoothToShow();

        // The user id and centre id come from stored preferences, so whatever user and centre were
        // saved last are queried.
        String userId = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");
        int centreId = CentreHelper.getSelectedID(getContext());

        // The request runs asynchronously; Retrofit on Android calls onResponse and onFailure back
        // on the main thread, where the views can be touched.
        ApiAdapter.getInstance().getService().getBooking(userId, centreId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A missing body, such as from a non-2xx reply, is sent to onFailure wrapped in an
                // HttpException so it gets the same toast and cleanup.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.d("GetBooking", response.body().toString());
                // Sections are cleared before the success check, so an unsuccessful reply also
                // empties the list behind the explore panel.
                mAdapter.removeAllSections();
                if (response.body().get("success").getAsInt() != 1) {
                    viewExploreClasses.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                } else {
                    // UserClass maps each section key to an array of class objects; the key
                    // becomes the header text after Constants.adminDateSectionFormat.
                    JsonObject classes = response.body().get("UserClass").getAsJsonObject();

                    // Gson's JsonObject keeps insertion order, so sections appear in the order the
                    // server sent the keys.
                    for (Map.Entry<String, JsonElement> entry : classes.entrySet()) {
                        String sectionTitle = entry.getKey();
                        ArrayList<YogaClass> classList = new ArrayList<>();

                        JsonArray classArray = entry.getValue().getAsJsonArray();
                        for (JsonElement element : classArray) {
                            JsonObject classJsonObj = element.getAsJsonObject();
                            YogaClass yc = new YogaClass();
                            // Any missing string field becomes an empty string and a missing count
                            // becomes 0, while a missing Status or CentreID defaults to 1.
                            yc.id                   = (classJsonObj.has("ClassID"))                  ? classJsonObj.get("ClassID").getAsString() : "";
                            yc.userClassId          = (classJsonObj.has("UserClassID"))              ? classJsonObj.get("UserClassID").getAsString() : "";
                            yc.scheduleId           = (classJsonObj.has("ClassScheduleID"))          ? classJsonObj.get("ClassScheduleID").getAsString() : "";
                            yc.name                 = (classJsonObj.has("Name"))                     ? classJsonObj.get("Name").getAsString() : "";
                            yc.description          = (classJsonObj.has("Description"))              ? classJsonObj.get("Description").getAsString() : "";
                            yc.photoUrl             = (classJsonObj.has("PhotoUrl"))                 ? classJsonObj.get("PhotoUrl").getAsString() : "";
                            yc.startDate            = (classJsonObj.has("StartDate"))                ? classJsonObj.get("StartDate").getAsString() : "";
                            yc.endDate              = (classJsonObj.has("EndDate"))                  ? classJsonObj.get("EndDate").getAsString() : "";
                            yc.credit               = (classJsonObj.has("Credit"))                   ? classJsonObj.get("Credit").getAsString() : "";
                            yc.trainerId            = (classJsonObj.has("TrainerID"))                ? classJsonObj.get("TrainerID").getAsString() : "";
                            yc.trainerName          = (classJsonObj.has("TrainerName"))              ? classJsonObj.get("TrainerName").getAsString() : "";
                            yc.trainerDescription   = (classJsonObj.has("TrainerDescription"))       ? classJsonObj.get("TrainerDescription").getAsString() : "";
                            yc.trainerPhone         = (classJsonObj.has("TrainerPhone"))             ? classJsonObj.get("TrainerPhone").getAsString() : "";
                            yc.trainerPhotoUrl      = (classJsonObj.has("TrainerPhotoUrl"))          ? classJsonObj.get("TrainerPhotoUrl").getAsString() : "";
                            yc.status               = (classJsonObj.has("Status"))                   ? classJsonObj.get("Status").getAsInt() : 1;
                            yc.capacity             = (classJsonObj.has("Capacity"))                 ? classJsonObj.get("Capacity").getAsInt() : 0;
                            yc.studentCount         = (classJsonObj.has("ClassUserCount"))           ? classJsonObj.get("ClassUserCount").getAsInt() : 0;
                            yc.waitingCount         = (classJsonObj.has("ClassUserWaitingCount"))    ? classJsonObj.get("ClassUserWaitingCount").getAsInt() : 0;
                            yc.attendance           = (classJsonObj.has("Attendance"))               ? classJsonObj.get("Attendance").getAsInt() : 0;
                            yc.centreId             = (classJsonObj.has("CentreID"))                 ? classJsonObj.get("CentreID").getAsInt() : 1;

                            classList.add(yc);
                        }

                        // The section gets the whole list; ClassSection itself limits how many
                        // rows it shows.
                        mAdapter.addSection(new ClassSection(Constants.adminDateSectionFormat(sectionTitle), classList));
                    }
                    viewExploreClasses.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // Hiding the indicator and notifying the adapter happen on both branches, so the
                // explore panel case also refreshes the now-empty list.
                loadingIndicator.smoothToHide();
                mAdapter.notifyDataSetChanged();

                if (mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Unlike onResponse, this path checks isAdded before using the context.
                t.printStackTrace();
                // A failure that arrives after the user has left has no context for the toast.
                if (!isAdded()) return;
                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
                // Stops both progress displays so a failed refresh does not leave a spinner
                // running.
                loadingIndicator.smoothToHide();
                if (mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * One date section: a header with the formatted title, up to three class rows, and a show-all
     * footer when there are more classes.
     */
    public class ClassSection extends StatelessSection {

        String headerTitle;
        ArrayList<YogaClass> classes;

        ClassSection(String title, ArrayList<YogaClass> list) {
            // Layouts in order: header, footer and item row.
            super(R.layout.section_simple_header, R.layout.section_upcoming_footer, R.layout.section_qr_upcoming_class_item);
            this.headerTitle = title;
            this.classes = list;
        }

        @Override
        public int getContentItemsTotal() {
            if (classes.size() > 3) {
                this.setHasFooter(true);
                return 3;
            } else {
                this.setHasFooter(false);
                return classes.size();
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // The position is counted within this section, so it stays below the capped count of
            // three.
            final YogaClass yogaClass = classes.get(position);

            // A difference of 0 days shows the same-day label in red, 1 day shows the next-day
            // label in the primary colour, and any other value hides the label. The explicit GONE
            // is needed because recycled holders may still show a label from an earlier class.
            long daysDiff = Constants.getDaysDifferent(yogaClass.startDate);
            if (daysDiff == 0) {
                itemHolder.tvAlertMsg.setVisibility(View.VISIBLE);
                itemHolder.tvAlertMsg.setText("今日！");
                itemHolder.tvAlertMsg.setTextColor(Color.RED);
            } else if (daysDiff == 1) {
                itemHolder.tvAlertMsg.setVisibility(View.VISIBLE);
                itemHolder.tvAlertMsg.setText("明天");
                itemHolder.tvAlertMsg.setTextColor(getResources().getColor(R.color.colorPrimary));
            } else {
                itemHolder.tvAlertMsg.setVisibility(View.GONE);
            }

            // Builds one display string from the class's start and end.
            String classDateTime = Constants.classDateTimeFormat(yogaClass.startDate, yogaClass.endDate);
            itemHolder.tvClassTime.setText(classDateTime);
            itemHolder.tvClassName.setText(yogaClass.name);

            itemHolder.tvTrainerName.setText(yogaClass.trainerName);

            // Shows enrolled against capacity, then the waiting count; for example 8 enrolled,
            // capacity 10 and 2 waiting gives "(8/10)" followed by 2.
            String attendanceStatus = "報名人數：("+ yogaClass.studentCount +"/"+ yogaClass.capacity +") 候補：" + yogaClass.waitingCount;
            itemHolder.tvAttendanceStatus.setText(attendanceStatus);

            itemHolder.viewClassDetail.setClickable(true);
            // Adds ClassFragment over content_main with a back stack entry, so Back returns to
            // this list, which stays underneath because the transaction uses add rather than
            // replace.
            itemHolder.viewClassDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_main, ClassFragment.newInstance(headerTitle, yogaClass))
                            .addToBackStack(null)
                            .commit();
                }
            });

            itemHolder.btnQR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ClassQRActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses a ClassQRActivity already at the top of the
                    // task instead of stacking another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The class is passed whole as a Parcelable extra. YogaClass is also
                    // Serializable, so the cast picks putExtra's Parcelable form.
                    intent.putExtra("YogaClass",(Parcelable) yogaClass);
                    startActivity(intent);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /**
         * Binds only the section title; the header layout has no click handling.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvSectionTitle.setText(headerTitle);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        /**
         * The click listener is set on each bind and captures this section's title and full class
         * list.
         */
        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            footerHolder.viewShowAll.setClickable(true);
            footerHolder.viewShowAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ShowAllFragment receives every class in the section, not only the three rows
                    // shown, and is added over content_main with a back stack entry.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.content_main, ShowAllFragment.newInstance(headerTitle, 1, classes))
                            .addToBackStack(null)
                            .commit();
                }
            });
        }

        /**
         * Looks each row view up once so binding a recycled row only sets text, visibility and
         * listeners.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {

            private final View viewClassDetail;
            private final TextView tvClassTime;
            private final TextView tvClassName;
            private final TextView tvTrainerName;
            private final TextView tvAttendanceStatus;
            private final TextView tvAlertMsg;
            private final ImageButton btnQR;

            ItemViewHolder(View itemView) {
                super(itemView);
                viewClassDetail = itemView.findViewById(R.id.viewClassDetail);
                tvClassTime = itemView.findViewById(R.id.tvClassTime);
                tvClassName = itemView.findViewById(R.id.tvClassName);
                tvTrainerName = itemView.findViewById(R.id.tvTrainerName);
                tvAttendanceStatus = itemView.findViewById(R.id.tvAttendanceStatus);
                tvAlertMsg = itemView.findViewById(R.id.tvAlertMsg);
                btnQR = itemView.findViewById(R.id.btnQR);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvSectionTitle;

            HeaderViewHolder(View view) {
                super(view);

                tvSectionTitle = view.findViewById(R.id.tvSectionTitle);
            }
        }

        /**
         * The show-all target is a TextView made clickable in onBindFooterViewHolder.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView viewShowAll;

            public FooterViewHolder(View view){
                super(view);

                viewShowAll = view.findViewById(R.id.tvSectionShowAllFooter);
            }

        }
    }
}
