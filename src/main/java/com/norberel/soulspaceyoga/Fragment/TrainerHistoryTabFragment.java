/*
 * Fetches the signed-in user's past classes for the selected centre and shows them in a
 * RecyclerView, with one section per key of the reply's "Class" object. onCreateView wires the
 * views and starts the first load, and a swipe-to-refresh runs the same loadHistoryClass again.
 * Each successful reply clears all sections and rebuilds YogaClass lists, with nested Student
 * arrays, from the JSON. It then shows either the list or an empty-state view. ClassSection binds
 * a date header and one row per class, and tapping a row opens AttendanceFragment for that class.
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

public class TrainerHistoryTabFragment extends Fragment {

  /**
   * Creates the fragment with an empty argument bundle; nothing in this class reads arguments
   * back.
   */
  public static TrainerHistoryTabFragment newInstance() {
    Bundle args = new Bundle();

    TrainerHistoryTabFragment fragment = new TrainerHistoryTabFragment();
    fragment.setArguments(args);
    return fragment;
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * These view references are filled in onCreateView and used later by the asynchronous callbacks
   * in loadHistoryClass.
   */
  SwipeRefreshLayout mSwipeRefreshLayout;
  View viewNoHistoryRecord;
  SectionedRecyclerViewAdapter mAdapter;
  RecyclerView recyclerView;
  AVLoadingIndicatorView loadingIndicator;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_history_tab, container, false);

    viewNoHistoryRecord = view.findViewById(R.id.viewNoHistoryRecord);

    mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        loadHistoryClass();
      }
    });

    // One adapter serves the fragment's view for its whole life; each reload swaps the adapter's
    // sections rather than creating a new adapter.
    mAdapter = new SectionedRecyclerViewAdapter();

    // define RecyclerView features
    recyclerView = view.findViewById(R.id.rvHistoryClass);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
    recyclerView.setAdapter(mAdapter);

    // loading indicator
    loadingIndicator = view.findViewById(R.id.loadingIndicator);
    // The indicator is shown only for the first load; later reloads started by a swipe show the
    // SwipeRefreshLayout spinner instead.
    loadingIndicator.smoothToShow();

    loadHistoryClass();

    return view;
  }


  public void loadHistoryClass() {
    // The stored user id and selected centre id decide whose history is fetched. Both are read
    // again on every reload, so a centre chosen elsewhere takes effect on the next refresh.
    String userID = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");
    int centreID = CentreHelper.getSelectedID(getContext());
    ApiAdapter.getInstance().getService().adminGetClassHistory(userID, centreID).enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // A reply with no parsed body, such as one with an HTTP error status, goes to onFailure so
        // the toast and spinner cleanup happen in one place. The current sections are left as they
        // are.
        if (response.body() == null) {
          onFailure(call, new HttpException(response));
          return;
        }
        Log.d("trainerGetClassHistory", response.body().toString());
        loadingIndicator.smoothToHide();

        // Clearing before rebuilding stops a refresh from adding duplicate sections. It also
        // leaves the list empty when success is not 1.
        mAdapter.removeAllSections();

        if (response.body().get("success").getAsInt() == 1) {

          // Sections are added in the order Gson's JsonObject yields its keys, which for parsed
          // JSON is their order in the reply. Each value must be an array of class objects.
          for (Map.Entry<String, JsonElement> e : response.body().get("Class").getAsJsonObject().entrySet()) {

            String dateText = e.getKey();

            // insert new section to mAdapter
            ArrayList<YogaClass> classList = new ArrayList<>();

            for (JsonElement elem : e.getValue().getAsJsonArray()) {
              JsonObject object = elem.getAsJsonObject();

              YogaClass yogaClass = new YogaClass();
              // A missing string field falls back to an empty string, so row binding never gets
              // null for these fields.
              yogaClass.id = object.has("ClassID") ? object.get("ClassID").getAsString() : "";
              yogaClass.scheduleId = object.has("ClassScheduleID") ? object.get("ClassScheduleID").getAsString() : "";
              yogaClass.name = object.has("Name") ? object.get("Name").getAsString() : "";
              yogaClass.description = object.has("Description") ? object.get("Description").getAsString() : "";
              yogaClass.photoUrl = object.has("PhotoUrl") ? object.get("PhotoUrl").getAsString() : "";
              yogaClass.startDate = object.has("StartDate") ? object.get("StartDate").getAsString() : "";
              yogaClass.endDate = object.has("EndDate") ? object.get("EndDate").getAsString() : "";
              yogaClass.credit = object.has("Credit") ? object.get("Credit").getAsString() : "";

              yogaClass.trainerId = object.has("TrainerID") ? object.get("TrainerID").getAsString() : "";
              yogaClass.trainerName = object.has("TrainerName") ? object.get("TrainerName").getAsString() : "";
              yogaClass.trainerDescription = object.has("TrainerDescription") ? object.get("TrainerDescription").getAsString() : "";
              yogaClass.trainerPhone = object.has("TrainerPhone") ? object.get("TrainerPhone").getAsString() : "";
              yogaClass.trainerPhotoUrl = object.has("TrainerPhotoUrl") ? object.get("TrainerPhotoUrl").getAsString() : "";

              // Status and Attendance default to 1 when absent, while Capacity and StudentCount
              // default to 0, so a class with neither count shows 0/0.
              yogaClass.status = object.has("Status") ? object.get("Status").getAsInt() : 1;
              yogaClass.attendance = object.has("Attendance") ? object.get("Attendance").getAsInt() : 1;
              yogaClass.capacity = object.has("Capacity") ? object.get("Capacity").getAsInt() : 0;
              yogaClass.studentCount = object.has("StudentCount") ? object.get("StudentCount").getAsInt() : 0;

              // A missing Students array and an empty one both end as a zero-length array, so code
              // that reads students never needs a null check.
              JsonArray students = null;
              if (object.has("Students")) {
                students = object.getAsJsonArray("Students");
              }
              if (students != null && students.size() > 0) {
                ArrayList<Student> studentList = new ArrayList<>();
                for (JsonElement studentElement : students) {

                  JsonObject studentObject = studentElement.getAsJsonObject();
                  Student student = new Student();
                  student.userId = studentObject.has("UserID") ? studentObject.get("UserID").getAsString() : "";
                  student.userClassId = studentObject.has("UserClassID") ? studentObject.get("UserClassID").getAsString() : "";
                  // Unlike the class-level field, a student's Attendance defaults to 0 when
                  // absent.
                  student.attendance = studentObject.has("Attendance") ? studentObject.get("Attendance").getAsInt() : 0;
                  student.name = studentObject.has("Name") ? studentObject.get("Name").getAsString() : "";
                  student.nickname = studentObject.has("Nickname") ? studentObject.get("Nickname").getAsString() : "";
                  student.photoUrl = studentObject.has("ProfilePhotoUrl") ? studentObject.get("ProfilePhotoUrl").getAsString() : "";

                  studentList.add(student);
                }
                yogaClass.students = studentList.toArray(new Student[studentList.size()]);
              }
              else {
                yogaClass.students = new Student[0];
              }

              classList.add(yogaClass);
            }

            // The header shows the key after Constants.adminDateSectionFormat; the raw key itself
            // is not kept.
            mAdapter.addSection(new ClassSection(Constants.adminDateSectionFormat(dateText), classList));
          }

          // INVISIBLE rather than GONE keeps both views in the layout; after each successful reply
          // exactly one of the two is visible.
          viewNoHistoryRecord.setVisibility(View.INVISIBLE);
          recyclerView.setVisibility(View.VISIBLE);

        } else {
          viewNoHistoryRecord.setVisibility(View.VISIBLE);
          recyclerView.setVisibility(View.INVISIBLE);
        }

        // Notifying after the rebuild makes the RecyclerView redraw the new sections. The swipe
        // spinner is stopped last in both branches.
        mAdapter.notifyDataSetChanged();
        if (mSwipeRefreshLayout.isRefreshing())
          mSwipeRefreshLayout.setRefreshing(false);
      }

      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
        t.printStackTrace();
        // Returns here when the fragment is detached, since the toast needs a context; the stack
        // trace is still printed first.
        if (!isAdded()) return;

        Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();

        loadingIndicator.smoothToHide();
        // On failure the adapter keeps the sections it already had, so the previous list stays on
        // screen.
        mAdapter.notifyDataSetChanged();
        if (mSwipeRefreshLayout.isRefreshing())
          mSwipeRefreshLayout.setRefreshing(false);
      }
    });
  }


  // sectionAdapter
  public class ClassSection extends StatelessSection {
    /**
     * headerTitle is the formatted date shown in the section header and is also passed to
     * AttendanceFragment; classes holds the rows in reply order.
     */
    String headerTitle;
    ArrayList<YogaClass> classes;

    /**
     * Header and item rows are inflated from these two layouts, and HeaderViewHolder and
     * ItemViewHolder look up their views inside them.
     */
    ClassSection(String headerTitle, ArrayList<YogaClass> classes) {
      // call constructor with layout resources for this Section header and items
      super(R.layout.section_simple_header, R.layout.section_upcoming_class_item);

      this.headerTitle = headerTitle;
      this.classes = classes;
    }

    @Override
    public int getContentItemsTotal() {
      // One row per class; the section header is not counted here.
      return classes.size(); // number of items of this section
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
      // return a custom instance of ViewHolder for the items of this section
      return new ItemViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
      ItemViewHolder itemHolder = (ItemViewHolder) holder;

      // position is relative to this section, so it indexes classes directly.
      final YogaClass yogaClass = classes.get(position);

      itemHolder.tvClassTime.setText(Constants.classDateTimeFormat(yogaClass.startDate, yogaClass.endDate));
      itemHolder.tvClassName.setText(yogaClass.name);

      // For example, StudentCount 3 and Capacity 10 give "報名人數：3/10".
      String studentCount = "報名人數：" + yogaClass.studentCount + "/" + yogaClass.capacity;
      itemHolder.tvStudentCount.setText(studentCount);

      // The alert text is always hidden in this list. Row views are recycled, so it is reset on
      // every bind.
      itemHolder.tvAlertMsg.setVisibility(View.GONE);

      itemHolder.viewClassDetail.setClickable(true);
      itemHolder.viewClassDetail.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The new fragment is added rather than swapped in, so this list stays underneath
          // AttendanceFragment, and addToBackStack lets Back return to it.
          getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_main, AttendanceFragment.newInstance(headerTitle, yogaClass, 2)).addToBackStack(null).commit();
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


    class ItemViewHolder extends RecyclerView.ViewHolder {

      private final View viewClassDetail;
      private final TextView tvClassTime;
      private final TextView tvClassName;
      private final TextView tvStudentCount;
      private final TextView tvAlertMsg;

      /**
       * Each row view is looked up once here, so onBindItemViewHolder only sets text, visibility
       * and listeners.
       */
      ItemViewHolder(View itemView) {
        super(itemView);

        viewClassDetail = itemView.findViewById(R.id.viewClassDetail);

        tvClassTime = itemView.findViewById(R.id.tvClassTime);
        tvClassName = itemView.findViewById(R.id.tvClassName);
        tvStudentCount = itemView.findViewById(R.id.tvTrainerName);

        tvAlertMsg = itemView.findViewById(R.id.tvAlertMsg);
      }

    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

      private final TextView tvSectionTitle;

      HeaderViewHolder(View itemView) {
        super(itemView);

        tvSectionTitle = itemView.findViewById(R.id.tvSectionTitle);
      }

    }
  }

}
