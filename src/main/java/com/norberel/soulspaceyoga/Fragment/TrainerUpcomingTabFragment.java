/*
 * Shows a trainer's upcoming classes as a list grouped under date headers, with pull-to-refresh.
 * onCreateView wires the views, shows the loading indicator and starts loadUpcomingClass, which
 * asks the API for classes by the stored user id and the selected centre. The reply's Class object
 * becomes one ClassSection of YogaClass items per key, and the adapter is emptied and rebuilt on
 * each reply. A failed call or a success flag other than 1 swaps the list for the no-result view.
 * Each row shows time, name, a same-day or next-day label and the enrolment count, and a tap opens
 * AttendanceFragment for that class.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.graphics.Color;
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
import com.norberel.soulspaceyoga.Model.Student;
import com.norberel.soulspaceyoga.Model.YogaClass;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class TrainerUpcomingTabFragment extends Fragment {
    RecyclerView recyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    TextView viewNoResult;
    /**
     * Built once per view in onCreateView and refilled in place on every load, so the RecyclerView
     * keeps the same adapter across refreshes.
     */
    SectionedRecyclerViewAdapter mAdapter;
    AVLoadingIndicatorView loadingIndicator;

    /**
     * The arguments bundle is empty, because the user id and centre are read from shared
     * preferences and CentreHelper at load time.
     */
    public static TrainerUpcomingTabFragment newInstance() {
        Bundle args = new Bundle();
        TrainerUpcomingTabFragment fragment = new TrainerUpcomingTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trainer_upcoming_tab, container, false);

        // Stays hidden until a load either fails or reports a success flag other than 1.
        viewNoResult = view.findViewById(R.id.viewNoRecord);
        viewNoResult.setVisibility(View.GONE);

        mAdapter = new SectionedRecyclerViewAdapter();

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // A pull reloads without showing loadingIndicator. Both callbacks clear the swipe spinner
        // once a reply or failure arrives.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUpcomingClass();
            }
        });

        recyclerView = view.findViewById(R.id.rvUpcomingClass);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        recyclerView.setAdapter(mAdapter);

        loadingIndicator = view.findViewById(R.id.loadingIndicator);
        // Shown only for the first load from onCreateView; later refreshes rely on the swipe
        // spinner instead.
        loadingIndicator.smoothToShow();

        // The first request starts only after every view field is assigned, because the callbacks
        // touch all of them.
        loadUpcomingClass();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void loadUpcomingClass() {
        // Both request parameters are read at call time, so a change of user or centre takes
        // effect on the next refresh.
        String userIdSP = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");
        int selectedId = CentreHelper.getSelectedID(getContext());

        Call<JsonObject> request = ApiAdapter.getInstance().getService().adminGetClassUpcoming(
                userIdSP,
                selectedId);

        request.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Retrofit leaves the body null for non-2xx replies. Rerouting that case to
                // onFailure gives both paths the same error display.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.d("trainerGetClassUpcoming", response.body().toString());

                loadingIndicator.smoothToHide();
                // Old sections are dropped before the success check, so a reply whose flag is not
                // 1 also clears any earlier list.
                mAdapter.removeAllSections();

                // The flag must be exactly 1. Any other value shows the no-result view and hides
                // the list.
                if (response.body().get("success").getAsInt() != 1)
                {
                    viewNoResult.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
                else
                {
                    // Class is an object whose keys become section headers and whose values are
                    // arrays of classes. Gson keeps keys in the order received, so sections follow
                    // that order. An empty object with success 1 adds no sections, yet still shows
                    // the list rather than the no-result view.
                    JsonObject jsonClass = response.body().get("Class").getAsJsonObject();

                    for(Map.Entry<String, JsonElement> classEntry : jsonClass.entrySet()) {
                        String key = classEntry.getKey();

                        ArrayList<YogaClass> classList = new ArrayList<>();

                        JsonArray classArray = classEntry.getValue().getAsJsonArray();
                        for(JsonElement element : classArray) {
                            JsonObject classObject = element.getAsJsonObject();

                            YogaClass yogaClass = new YogaClass();
                            // Each missing text field falls back to an empty string. A missing
                            // Status becomes 1, and missing Capacity or StudentCount become 0, so
                            // a class with no counts shows 0/0.
                            yogaClass.id = classObject.has("ClassID") ? classObject.get("ClassID").getAsString() : "";
                            yogaClass.scheduleId = classObject.has("ClassScheduleID") ? classObject.get("ClassScheduleID").getAsString() : "";
                            yogaClass.name = classObject.has("Name") ? classObject.get("Name").getAsString() : "";
                            yogaClass.description = classObject.has("Description") ? classObject.get("Description").getAsString() : "";
                            yogaClass.photoUrl = classObject.has("PhotoUrl") ? classObject.get("PhotoUrl").getAsString() : "";
                            yogaClass.startDate = classObject.has("StartDate") ? classObject.get("StartDate").getAsString() : "";
                            yogaClass.endDate = classObject.has("EndDate") ? classObject.get("EndDate").getAsString() : "";
                            yogaClass.credit = classObject.has("Credit") ? classObject.get("Credit").getAsString() : "";
                            yogaClass.trainerId = classObject.has("TrainerID") ? classObject.get("TrainerID").getAsString() : "";
                            yogaClass.trainerName = classObject.has("TrainerName") ? classObject.get("TrainerName").getAsString() : "";
                            yogaClass.trainerDescription = classObject.has("TrainerDescription") ? classObject.get("TrainerDescription").getAsString() : "";
                            yogaClass.trainerPhone = classObject.has("TrainerPhone") ? classObject.get("TrainerPhone").getAsString() : "";
                            yogaClass.trainerPhotoUrl = classObject.has("TrainerPhotoUrl") ? classObject.get("TrainerPhotoUrl").getAsString() : "";
                            yogaClass.status = classObject.has("Status") ? classObject.get("Status").getAsInt() : 1;
                            yogaClass.capacity = classObject.has("Capacity") ? classObject.get("Capacity").getAsInt() : 0;
                            yogaClass.studentCount = classObject.has("StudentCount") ? classObject.get("StudentCount").getAsInt() : 0;

                            // A missing or empty Students array gives a zero-length array rather
                            // than null, so code that reads yogaClass.students can loop over it
                            // without a null check.
                            JsonArray classStudents = classObject.has("Students") ? classObject.getAsJsonArray("Students") : null;
                            if (classStudents != null && classStudents.size() > 0) {
                                ArrayList<Student> studentsList = new ArrayList<>();
                                for(JsonElement studentElement : classStudents) {
                                    JsonObject studentObject = studentElement.getAsJsonObject();

                                    Student s = new Student();
                                    s.userId = studentObject.has("UserID") ? studentObject.get("UserID").getAsString() : "";
                                    s.userClassId = studentObject.has("UserClassID") ? studentObject.get("UserClassID").getAsString() : "";
                                    s.attendance = studentObject.has("Attendance") ? studentObject.get("Attendance").getAsInt() : 0;
                                    s.name = studentObject.has("Name") ? studentObject.get("Name").getAsString() : "";
                                    s.nickname = studentObject.has("Nickname") ? studentObject.get("Nickname").getAsString() : "";
                                    s.photoUrl = studentObject.has("ProfilePhotoUrl") ? studentObject.get("ProfilePhotoUrl").getAsString() : "";
                                    studentsList.add(s);
                                }

                                yogaClass.students = studentsList.toArray(new Student[0]);
                            }
                            else {
                                yogaClass.students = new Student[0];
                            }

                            classList.add(yogaClass);
                        }

                        // The key goes through Constants.adminDateSectionFormat to build the
                        // header text. That same header string is later passed to
                        // AttendanceFragment when a row is tapped.
                        mAdapter.addSection(new ClassSection(Constants.adminDateSectionFormat(key), classList));
                    }

                    viewNoResult.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // Redraws the list from the rebuilt sections; without this the RecyclerView would
                // keep showing the rows from the previous load.
                mAdapter.notifyDataSetChanged();

                // Only a pull sets the spinner, so for the initial load from onCreateView this
                // check does nothing.
                if(mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                // Skips all UI work once the fragment is detached, since getContext would then be
                // null and the Toast could not be built.
                if (!isAdded()) return;
                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();

                viewNoResult.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                loadingIndicator.smoothToHide();

                if(mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * One date group: a header showing headerTitle, followed by one row per class in classes.
     */
    public class ClassSection extends StatelessSection {

        String headerTitle;
        ArrayList<YogaClass> classes;

        ClassSection(String headerTitle, ArrayList<YogaClass> classes) {
            // Header layout first, item layout second; they match getHeaderViewHolder and
            // getItemViewHolder below.
            super(R.layout.section_simple_header, R.layout.section_upcoming_class_item);

            this.headerTitle = headerTitle;
            this.classes = classes;
        }

        @Override
        public int getContentItemsTotal() {
            return classes.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // position counts only within this section's items, not across the whole list, so it
            // indexes classes directly.
            YogaClass yogaClass = classes.get(position);

            // A result of 0 shows the red 今日！ label and 1 the dark-grey 明日 label; any other value
            // hides it. The else branch matters because a recycled holder may still show a label
            // from another class.
            long day = Constants.getDaysDifferent(yogaClass.startDate);
            if (day == 0) {
                itemHolder.tvAlertMsg.setVisibility(View.VISIBLE);
                itemHolder.tvAlertMsg.setText("今日！");
                itemHolder.tvAlertMsg.setTextColor(Color.RED);
            }
            else if (day == 1) {
                itemHolder.tvAlertMsg.setVisibility(View.VISIBLE);
                itemHolder.tvAlertMsg.setText("明日");
                itemHolder.tvAlertMsg.setTextColor(Color.DKGRAY);
            }
            else {
                itemHolder.tvAlertMsg.setVisibility(View.GONE);
            }

            itemHolder.tvClassTime.setText(Constants.classDateTimeFormat(yogaClass.startDate, yogaClass.endDate));
            itemHolder.tvClassName.setText(yogaClass.name);

            // Example: 8 students with a capacity of 12 gives 報名人數：8/12.
            String studentCountText = "報名人數：" + yogaClass.studentCount + "/" + yogaClass.capacity;
            itemHolder.tvStudentCount.setText(studentCountText);

            itemHolder.viewClassDetail.setClickable(true);
            // A fresh listener is set on each bind, so a recycled row opens the class it now shows
            // rather than the one it held before.
            itemHolder.viewClassDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Using add with addToBackStack keeps this list beneath AttendanceFragment, so
                    // Back returns to it without rebuilding its view or reloading.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.content_main, AttendanceFragment.newInstance(headerTitle, yogaClass, 1))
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

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvSectionTitle;

            HeaderViewHolder(View view) {
                super(view);

                tvSectionTitle = view.findViewById(R.id.tvSectionTitle);
            }
        }

        /**
         * Looks up the row's views once per holder, so each bind only sets text and listeners.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvClassTime;
            private final TextView tvAlertMsg;
            private final TextView tvStudentCount;
            private final TextView tvClassName;
            private final View viewClassDetail;

            ItemViewHolder(View view) {
                super(view);

                viewClassDetail = view.findViewById(R.id.viewClassDetail);
                tvClassTime = view.findViewById(R.id.tvClassTime);
                tvClassName = view.findViewById(R.id.tvClassName);
                tvStudentCount = view.findViewById(R.id.tvTrainerName);
                tvAlertMsg = view.findViewById(R.id.tvAlertMsg);
            }
        }
    }

}
