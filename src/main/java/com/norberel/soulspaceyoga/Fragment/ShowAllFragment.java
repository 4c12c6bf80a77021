/*
 * Shows the classes of one category for the signed-in user and reloads them from the server, with
 * typeId choosing the booking, booking-history or waiting-list endpoint. newInstance packs the
 * category, type and an initial class list into the arguments, and onCreate unpacks them into
 * fields. onCreateView builds the list and its views, then calls loadShowAll, which runs again on
 * every swipe-to-refresh. The asynchronous callback clears and refills mClasses in place and calls
 * notifyDataSetChanged. This works because the single AllScheduleSection holds that same list
 * object, and it then renders each row with a badge that depends on typeId.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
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
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * 顯示包此類型之課程
 * TypeId: 1-已預約 2-歴史紀錄 3-候補
 */
public class ShowAllFragment extends Fragment {
    /**
     * Used three ways: as the action-bar title, as the key picked out of the server's UserClass
     * object, and as the category passed to ClassFragment when a row is tapped.
     */
    String categoryName;
    /**
     * Chooses both the endpoint in loadShowAll and the badge logic in onBindItemViewHolder; only
     * 1, 2 and 3 are handled.
     */
    int typeId;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    AVLoadingIndicatorView loadingIndicator;
    /**
     * The section keeps a reference to this exact list, so it is only ever changed with clear and
     * add, never reassigned.
     */
    ArrayList<YogaClass> mClasses = new ArrayList<>();
    /**
     * Created in onCreateView; loadShowAll's callbacks call notifyDataSetChanged on it, so it must
     * exist before any load is started.
     */
    SectionedRecyclerViewAdapter adapter;

    /**
     * The bundle keys written here must match the ones onCreate reads. Passing state through
     * arguments lets the framework rebuild the fragment with the same values after recreation.
     */
    public static ShowAllFragment newInstance(String categoryName, int typeId, ArrayList<YogaClass> classes) {
        Bundle args = new Bundle();
        args.putString("CategoryName", categoryName);
        args.putInt("TypeId", typeId);
        // Requires YogaClass to be Parcelable, and the list is unpacked into mClasses in onCreate.
        args.putParcelableArrayList("Classes", classes);

        ShowAllFragment fragment = new ShowAllFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the loading indicator, then sends one asynchronous request chosen by typeId. Each
     * callback hides the indicator and stops the swipe spinner, whether the load succeeded or
     * failed.
     */
    public void loadShowAll() {
        loadingIndicator.smoothToShow();
        // Every endpoint takes the same two values: the user id stored under "sp_userid" and the
        // currently selected id from CentreHelper.
        String spUserId = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");
        int selectedID = CentreHelper.getSelectedID(getContext());

        // Any typeId other than 1, 2 or 3 matches no case, so no request is sent.
        switch (typeId) {
            case 1:
                ApiAdapter.getInstance().getService().getBooking(spUserId, selectedID)
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // onResponse also runs for non-2xx statuses, where the body is null.
                            // Wrapping the response in an HttpException sends those through the
                            // same toast-and-cleanup path as a network error, and the return keeps
                            // the null body from being read below.
                            if (response.body() == null) {
                                onFailure(call, new HttpException(response));
                                return;
                            }
                            // Cleared before success is checked, so a reply whose success is not 1
                            // leaves an empty list instead of stale rows.
                            mClasses.clear();
                            if (response.body().get("success").getAsInt() == 1) {
                                JsonObject userClass = response.body().get("UserClass").getAsJsonObject();
                                // Each entry maps a category key to an array of class objects.
                                Set<Map.Entry<String, JsonElement>> entrySet = userClass.entrySet();
                                // Only the array whose key, formatted as UpcomingTab formats its
                                // headers, equals categoryName is read, and other categories are
                                // skipped. If no key matches, the list stays empty.
                                for(Map.Entry<String, JsonElement> entry : entrySet){
                                    // 業全部課程，比對分分類名稱
                                    if (Constants.adminDateSectionFormat(entry.getKey()).equals(categoryName)) {
                                        JsonArray classArray = entry.getValue().getAsJsonArray();
                                        for (JsonElement element : classArray) {
                                            JsonObject tempClass = element.getAsJsonObject();
                                            YogaClass yc = new YogaClass();
                                            // Every field is read behind a has() guard, so a
                                            // missing key gives "" for strings and a fixed default
                                            // for numbers. For example, a row without Capacity and
                                            // ClassUserCount later shows "(0/0)" in its status
                                            // line.
                                            yc.id = tempClass.has("ClassID") ? tempClass.get("ClassID").getAsString() : "";
                                            yc.scheduleId = tempClass.has("ClassScheduleID") ? tempClass.get("ClassScheduleID").getAsString() : "";
                                            // Only the booking and history loads fill this;
                                            // booking rows carry UserClassID, while waiting rows
                                            // carry UserClassWaitingID instead.
                                            yc.userClassId = tempClass.has("UserClassID") ? tempClass.get("UserClassID").getAsString() : "";
                                            yc.name = tempClass.has("Name") ? tempClass.get("Name").getAsString() : "";
                                            yc.description = tempClass.has("Description") ? tempClass.get("Description").getAsString() : "";
                                            yc.photoUrl = tempClass.has("PhotoUrl") ? tempClass.get("PhotoUrl").getAsString() : "";
                                            yc.startDate = tempClass.has("StartDate") ? tempClass.get("StartDate").getAsString() : "";
                                            yc.endDate = tempClass.has("EndDate") ? tempClass.get("EndDate").getAsString() : "";
                                            yc.credit = tempClass.has("Credit") ? tempClass.get("Credit").getAsString() : "";
                                            yc.trainerId = tempClass.has("TrainerID") ? tempClass.get("TrainerID").getAsString() : "";
                                            yc.trainerName = tempClass.has("TrainerName") ? tempClass.get("TrainerName").getAsString() : "";
                                            yc.trainerDescription = tempClass.has("TrainerDescription") ? tempClass.get("TrainerDescription").getAsString() : "";
                                            yc.trainerPhone = tempClass.has("TrainerPhone") ? tempClass.get("TrainerPhone").getAsString() : "";
                                            yc.trainerPhotoUrl = tempClass.has("TrainerPhotoUrl") ? tempClass.get("TrainerPhotoUrl").getAsString() : "";
                                            // A missing Status defaults to 1, not 0, in all three
                                            // loads.
                                            yc.status = tempClass.has("Status") ? tempClass.get("Status").getAsInt() : 1;
                                            yc.capacity = tempClass.has("Capacity") ? tempClass.get("Capacity").getAsInt() : 0;
                                            yc.studentCount = tempClass.has("ClassUserCount") ? tempClass.get("ClassUserCount").getAsInt() : 0;
                                            yc.waitingCount = tempClass.has("ClassUserWaitingCount") ? tempClass.get("ClassUserWaitingCount").getAsInt() : 0;
                                            yc.tips = tempClass.has("Tips") ? tempClass.get("Tips").getAsString() : "";
                                            mClasses.add(yc);
                                        }
                                    }
                                }
                            }
                            // Reached for both success and non-success bodies, so the indicator is
                            // hidden either way.
                            loadingIndicator.smoothToHide();
                            // Needed because the list changed in place and the adapter has no
                            // other signal. The section's getContentItemsTotal then reports the
                            // new size.
                            adapter.notifyDataSetChanged();
                            // True only when the load was started by a swipe; on the first load
                            // from onCreateView the spinner was never shown.
                            if (mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // The stack trace is printed even when the fragment is gone; the UI
                            // steps after the isAdded check are skipped in that case.
                            t.printStackTrace();
                            // The reply can arrive after the fragment has left its activity, when
                            // getContext returns null and the toast could not be shown.
                            if (!isAdded()) return;
                            Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
                            loadingIndicator.smoothToHide();
                            if (mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    });
                break;
            case 2:
                // Same parsing flow as case 1, against the history endpoint.
                ApiAdapter.getInstance().getService().getBookingHistory(spUserId, selectedID)
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            if (response.body() == null) {
                                onFailure(call, new HttpException(response));
                                return;
                            }
                            // As in case 1, an unsuccessful reply empties the list.
                            mClasses.clear();
                            if (response.body().get("success").getAsInt() == 1) {
                                JsonObject userClass = response.body().get("UserClass").getAsJsonObject();
                                Set<Map.Entry<String, JsonElement>> entrySet = userClass.entrySet();
                                for(Map.Entry<String, JsonElement> entry : entrySet){
                                    // 業全部課程，比對分分類名稱
                                    if (entry.getKey().equals(categoryName)) {
                                        JsonArray classArray = entry.getValue().getAsJsonArray();
                                        for (JsonElement element : classArray) {
                                            JsonObject tempClass = element.getAsJsonObject();
                                            YogaClass yc = new YogaClass();
                                            yc.id = tempClass.has("ClassID") ? tempClass.get("ClassID").getAsString() : "";
                                            yc.scheduleId = tempClass.has("ClassScheduleID") ? tempClass.get("ClassScheduleID").getAsString() : "";
                                            yc.name = tempClass.has("Name") ? tempClass.get("Name").getAsString() : "";
                                            yc.description = tempClass.has("Description") ? tempClass.get("Description").getAsString() : "";
                                            yc.photoUrl = tempClass.has("PhotoUrl") ? tempClass.get("PhotoUrl").getAsString() : "";
                                            yc.startDate = tempClass.has("StartDate") ? tempClass.get("StartDate").getAsString() : "";
                                            yc.endDate = tempClass.has("EndDate") ? tempClass.get("EndDate").getAsString() : "";
                                            yc.credit = tempClass.has("Credit") ? tempClass.get("Credit").getAsString() : "";
                                            yc.trainerId = tempClass.has("TrainerID") ? tempClass.get("TrainerID").getAsString() : "";
                                            yc.trainerName = tempClass.has("TrainerName") ? tempClass.get("TrainerName").getAsString() : "";
                                            yc.trainerDescription = tempClass.has("TrainerDescription") ? tempClass.get("TrainerDescription").getAsString() : "";
                                            yc.trainerPhone = tempClass.has("TrainerPhone") ? tempClass.get("TrainerPhone").getAsString() : "";
                                            yc.trainerPhotoUrl = tempClass.has("TrainerPhotoUrl") ? tempClass.get("TrainerPhotoUrl").getAsString() : "";
                                            yc.status = tempClass.has("Status") ? tempClass.get("Status").getAsInt() : 1;
                                            yc.capacity = tempClass.has("Capacity") ? tempClass.get("Capacity").getAsInt() : 0;
                                            yc.studentCount = tempClass.has("ClassUserCount") ? tempClass.get("ClassUserCount").getAsInt() : 0;
                                            yc.waitingCount = tempClass.has("ClassUserWaitingCount") ? tempClass.get("ClassUserWaitingCount").getAsInt() : 0;
                                            yc.tips = tempClass.has("Tips") ? tempClass.get("Tips").getAsString() : "";
                                            // Read only for history. A missing Attendance defaults
                                            // to 1, which onBindItemViewHolder labels "缺席".
                                            yc.attendance = tempClass.has("Attendance") ? tempClass.get("Attendance").getAsInt() : 1;
                                            mClasses.add(yc);
                                        }
                                    }
                                }
                            }
                            loadingIndicator.smoothToHide();
                            adapter.notifyDataSetChanged();
                            if (mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            t.printStackTrace();
                            if (!isAdded()) return;
                            Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
                            loadingIndicator.smoothToHide();
                            if (mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    });
                break;
            case 3:
                // Same parsing flow again, against the waiting-list endpoint.
                ApiAdapter.getInstance().getService().getWaitingList(spUserId, selectedID)
                        .enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (response.body() == null) {
                                    onFailure(call, new HttpException(response));
                                    return;
                                }
                                // A non-success reply leaves the list empty here too.
                                mClasses.clear();
                                if (response.body().get("success").getAsInt() == 1) {
                                    JsonObject userClass = response.body().get("UserClass").getAsJsonObject();
                                    Set<Map.Entry<String, JsonElement>> entrySet = userClass.entrySet();
                                    for(Map.Entry<String, JsonElement> entry : entrySet){
                                        // 業全部課程，比對分分類名稱; categoryName is WaitingTab's
                                        // formatted header.
                                        if (Constants.adminDateSectionFormat(entry.getKey()).equals(categoryName)) {
                                            JsonArray classArray = entry.getValue().getAsJsonArray();
                                            for (JsonElement element : classArray) {
                                                JsonObject tempClass = element.getAsJsonObject();
                                                YogaClass yc = new YogaClass();
                                                yc.id = tempClass.has("ClassID") ? tempClass.get("ClassID").getAsString() : "";
                                                yc.scheduleId = tempClass.has("ClassScheduleID") ? tempClass.get("ClassScheduleID").getAsString() : "";
                                                // Waiting rows carry this id in place of the
                                                // UserClassID read for bookings.
                                                yc.userClassWaitingId = tempClass.has("UserClassWaitingID") ? tempClass.get("UserClassWaitingID").getAsString() : "";
                                                yc.name = tempClass.has("Name") ? tempClass.get("Name").getAsString() : "";
                                                yc.description = tempClass.has("Description") ? tempClass.get("Description").getAsString() : "";
                                                yc.photoUrl = tempClass.has("PhotoUrl") ? tempClass.get("PhotoUrl").getAsString() : "";
                                                yc.startDate = tempClass.has("StartDate") ? tempClass.get("StartDate").getAsString() : "";
                                                yc.endDate = tempClass.has("EndDate") ? tempClass.get("EndDate").getAsString() : "";
                                                yc.credit = tempClass.has("Credit") ? tempClass.get("Credit").getAsString() : "";
                                                yc.trainerId = tempClass.has("TrainerID") ? tempClass.get("TrainerID").getAsString() : "";
                                                yc.trainerName = tempClass.has("TrainerName") ? tempClass.get("TrainerName").getAsString() : "";
                                                yc.trainerDescription = tempClass.has("TrainerDescription") ? tempClass.get("TrainerDescription").getAsString() : "";
                                                yc.trainerPhone = tempClass.has("TrainerPhone") ? tempClass.get("TrainerPhone").getAsString() : "";
                                                yc.trainerPhotoUrl = tempClass.has("TrainerPhotoUrl") ? tempClass.get("TrainerPhotoUrl").getAsString() : "";
                                                yc.status = tempClass.has("Status") ? tempClass.get("Status").getAsInt() : 1;
                                                yc.capacity = tempClass.has("Capacity") ? tempClass.get("Capacity").getAsInt() : 0;
                                                yc.studentCount = tempClass.has("ClassUserCount") ? tempClass.get("ClassUserCount").getAsInt() : 0;
                                                yc.waitingCount = tempClass.has("ClassUserWaitingCount") ? tempClass.get("ClassUserWaitingCount").getAsInt() : 0;
                                                yc.tips = tempClass.has("Tips") ? tempClass.get("Tips").getAsString() : "";
                                                mClasses.add(yc);
                                            }
                                        }
                                    }
                                }
                                // Same cleanup as the other two loads: hide the indicator, redraw,
                                // and stop the swipe spinner.
                                loadingIndicator.smoothToHide();
                                adapter.notifyDataSetChanged();
                                if (mSwipeRefreshLayout.isRefreshing()) {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                t.printStackTrace();
                                // Same detached-fragment guard as the other two failure handlers.
                                if (!isAdded()) return;
                                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
                                loadingIndicator.smoothToHide();
                                if (mSwipeRefreshLayout.isRefreshing()) {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                            }
                        });
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is assumed non-null, so the fragment must be made through newInstance;
        // built with the bare constructor, this line throws.
        typeId = getArguments().getInt("TypeId");
        categoryName = getArguments().getString("CategoryName");
        // The tab's classes show at once, until loadShowAll has reloaded them.
        mClasses.addAll(getArguments().<YogaClass>getParcelableArrayList("Classes"));
    }

    /**
     * 放入課程分類Title.
     */
    public void setTitle() {
        // Leaves the title unchanged when the host is not an AppCompatActivity or has no support
        // action bar.
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(categoryName);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_all_schedule, container, false);
        setTitle();

        mSwipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        // A swipe calls the same load as the first display, and the callback later turns the
        // spinner off.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadShowAll();
            }
        });

        // loadShowAll and its callbacks use loadingIndicator, adapter and mSwipeRefreshLayout, so
        // all three are assigned before the load call at the end of this method.
        loadingIndicator = v.findViewById(R.id.loadingIndicator);

        adapter = new SectionedRecyclerViewAdapter();
        // The section gets mClasses itself, not a copy, which is what lets loadShowAll's in-place
        // updates reach the screen.
        adapter.addSection(new AllScheduleSection(mClasses));
        RecyclerView rvTop = v.findViewById(R.id.rvAllSchedule);
        rvTop.setLayoutManager(new LinearLayoutManager(getContext()));
        rvTop.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        rvTop.setAdapter(adapter);

        // History and waiting rows come without the class counts, so the list is also reloaded.
        loadShowAll();
        return v;
    }

    /**
     * A non-static inner class, so rows can read the fragment's typeId and categoryName and call
     * getActivity and getResources.
     */
    public class AllScheduleSection extends StatelessSection {
        ArrayList<YogaClass> classes;

        AllScheduleSection(ArrayList<YogaClass> classes) {
            // Only an item layout is passed, so the section draws rows and no header.
            super(R.layout.section_upcoming_class_item);
            this.classes = classes;
        }

        @Override
        public int getContentItemsTotal() {
            // Tracks the shared list's current size, so the row count follows each reload after
            // notifyDataSetChanged.
            return classes.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            // With a single headerless section, the position within the section equals the index
            // in classes.
            final YogaClass yogaClass = classes.get(position);

            // The time line is built from the raw start and end strings taken from the JSON or the
            // arguments.
            holder.tvClassTime.setText(Constants.classDateTimeFormat(yogaClass.startDate, yogaClass.endDate));
            holder.tvClassName.setText(yogaClass.name);

            holder.tvTrainerName.setText(yogaClass.trainerName);

            // Example: studentCount 8, capacity 10 and waitingCount 2 give "報名人數：(8/10) 候補：2".
            String status = "報名人數：(" + yogaClass.studentCount + "/" + yogaClass.capacity + ") 候補：" + yogaClass.waitingCount;
            holder.tvAttendanceStatus.setText(status);

            holder.viewClassDetail.setClickable(true);
            // The listener is set on every bind, so a recycled row opens the class it now shows
            // rather than the one it held before; yogaClass is final so the listener can capture
            // it.
            holder.viewClassDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses add rather than replace, so this list stays underneath. Back pops the
                    // transaction and shows the list again without rebuilding its view.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_main, ClassFragment.newInstance(categoryName, yogaClass))
                            .addToBackStack(null).commit();
                }
            });

            // Every branch sets tvAlertMsg's visibility, because holders are recycled and a row
            // would otherwise keep a badge left over from another class.
            switch (typeId) {
                case 1:
                    // Only a difference of 0 or 1 shows a badge: 0 gives a red "今日！" and 1 a
                    // dark-gray "明日". Every other value, including negatives, hides it.
                    long day = Constants.getDaysDifferent(yogaClass.startDate);
                    if (day == 0) {
                        holder.tvAlertMsg.setVisibility(View.VISIBLE);
                        holder.tvAlertMsg.setText("今日！");
                        holder.tvAlertMsg.setTextColor(Color.RED);
                    } else if (day == 1) {
                        holder.tvAlertMsg.setVisibility(View.VISIBLE);
                        holder.tvAlertMsg.setText("明日");
                        holder.tvAlertMsg.setTextColor(Color.DKGRAY);
                    } else {
                        holder.tvAlertMsg.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    // 1 shows a brown "缺席", 2 shows a green "出席", and any other value hides the
                    // badge.
                    switch (yogaClass.attendance) {
                        case 1:
                            holder.tvAlertMsg.setVisibility(View.VISIBLE);
                            holder.tvAlertMsg.setText("缺席");
                            holder.tvAlertMsg.setTextColor(getResources().getColor(R.color.colorBrown));
                            break;
                        case 2:
                            holder.tvAlertMsg.setVisibility(View.VISIBLE);
                            holder.tvAlertMsg.setText("出席");
                            holder.tvAlertMsg.setTextColor(getResources().getColor(R.color.colorGreen));
                            break;
                        default:
                            holder.tvAlertMsg.setVisibility(View.GONE);
                            break;
                    }
                    break;
                // Waiting-list rows fall through to default and never show a badge.
                case 3:
                default:
                    holder.tvAlertMsg.setVisibility(View.GONE);
                    break;
            }

        }

        /**
         * Looks each row's views up once when the row is inflated, so binding only sets their text
         * and visibility.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            private final View viewClassDetail;
            private final TextView tvClassTime;
            private final TextView tvClassName;
            private final TextView tvTrainerName;
            private final TextView tvAttendanceStatus;
            private final TextView tvAlertMsg;

            ItemViewHolder(View itemView) {
                super(itemView);
                viewClassDetail = itemView.findViewById(R.id.viewClassDetail);
                tvClassTime = itemView.findViewById(R.id.tvClassTime);
                tvClassName = itemView.findViewById(R.id.tvClassName);
                tvTrainerName = itemView.findViewById(R.id.tvTrainerName);
                tvAttendanceStatus = itemView.findViewById(R.id.tvAttendanceStatus);

                // Its visibility is set on every bind by the typeId switch in
                // onBindItemViewHolder.
                tvAlertMsg = itemView.findViewById(R.id.tvAlertMsg);
            }
        }
    }

}
