/*
 * Shows a calendar that starts at today and, under it, the classes of one category for the chosen
 * day, from which the user can join a class or its waiting list. When a month comes into view, its
 * schedule is fetched from the API, parsed into YogaClass objects and cached in allClasses, and
 * each fetch marks the class days with a green decorator. Selecting a day filters the cached month
 * into dateClass, which is the same list the single section renders. A successful join updates the
 * cached class in place and redraws the list. A centre change event clears the cache and the
 * decorators, then fetches again.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.Decorators.EventDecorator;
import com.norberel.soulspaceyoga.Decorators.HighlightWeekendsDecorator;
import com.norberel.soulspaceyoga.Decorators.OneDayDecorator;
import com.norberel.soulspaceyoga.Decorators.SimpleDividerItemDecoration;
import com.norberel.soulspaceyoga.Helpers.CentreHelper;
import com.norberel.soulspaceyoga.Model.ClassCategory;
import com.norberel.soulspaceyoga.Model.YogaClass;
import com.norberel.soulspaceyoga.MyApplication;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Acts as its own calendar listener: day taps reach onDateSelected and page swipes reach
 * onMonthChanged, both registered in onCreateView.
 */
public class ClassScheduleFragment extends Fragment implements OnDateSelectedListener, OnMonthChangedListener {

    private MaterialCalendarView calendarView;
    /**
     * Shown when a schedule request is sent and hidden on every response and failure path of the
     * schedule requests; the join requests never touch it.
     */
    AVLoadingIndicatorView loadingIndicator;
    /**
     * Read from the fragment arguments; its id filters every schedule request and its name titles
     * the section header and the detail screen.
     */
    private ClassCategory category;
    private SectionedRecyclerViewAdapter sectionAdapter;
    /**
     * Read from shared preferences on each view creation and sent with every request.
     */
    String userId;
    /**
     * Null until the first onDateSelected call; the back-stack listener and loadClass check it for
     * null, but updateClassDetailOffline reads it unchecked.
     */
    CalendarDay selectedDate;
    /**
     * Cache of fetched schedules, one map per response. Monthly entries hold month (1–12), year
     * and classes; yearly entries from loadClass hold year and all_class, a list of twelve maps
     * each with month and month_class. Every lookup scans the whole list, and entries are removed
     * only when a centre change clears it.
     */
    private List<HashMap<String, Object>> allClasses = new ArrayList<>();
    /**
     * The one list handed to ClassScheduleSection; it is cleared and refilled in place, never
     * replaced, so notifyDataSetChanged is enough for the adapter to show new contents.
     */
    private List<YogaClass> dateClass = new ArrayList<>();
    /**
     * One instance is kept so setDate in onDateSelected can move its highlight, and so
     * onUpdateCentreEvent can add it back after removeDecorators.
     */
    private final OneDayDecorator oneDayDecorator = new OneDayDecorator();
    /**
     * Held in a field so onDestroyView removes the same instance that onCreateView added.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    public ClassScheduleFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the calendar and the list, wires the listeners and starts the first month request;
     * the request and the listener read category, userId, calendarView and sectionAdapter, so
     * those are set before them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class_schedule, container, false);
        setHasOptionsMenu(true);

        // Throws if the fragment was created without arguments, so the category must be passed
        // under this key before the view is built.
        category = (ClassCategory) getArguments().getSerializable("ClassCategory");
        userId = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");

        loadingIndicator = view.findViewById(R.id.loadingIndicator);

        calendarView = view.findViewById(R.id.calendarView);
        calendarView.setOnDateChangedListener(this);
        calendarView.setOnMonthChangedListener(this);
        // Starts in week mode, and with the minimum date set to now, days before today cannot be
        // reached.
        calendarView.state().edit()
                .setCalendarDisplayMode(CalendarMode.WEEKS)
                .setMinimumDate(new Date())
                .commit();

        // Add decorators
        calendarView.addDecorators(
                new HighlightWeekendsDecorator(),
                oneDayDecorator
        );
        // Only the widget's selection is set here; the selectedDate field is written only in
        // onDateSelected.
        calendarView.setSelectedDate(new Date());

        sectionAdapter = new SectionedRecyclerViewAdapter();
        // The section keeps the dateClass reference, so later changes to that list show without
        // rebuilding the adapter.
        sectionAdapter.addSection(new ClassScheduleSection(dateClass));

        RecyclerView rvClassSchedule = view.findViewById(R.id.rvClassSchedule);
        rvClassSchedule.setLayoutManager(new LinearLayoutManager(getContext()));
        // requireNonNull fails at once if the fragment has no context.
        rvClassSchedule.addItemDecoration(new SimpleDividerItemDecoration(Objects.requireNonNull(getContext())));

        rvClassSchedule.setAdapter(sectionAdapter);

        // Reload the selected day's classes whenever the back stack changes, until onDestroyView
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                // The null check covers a back-stack change that comes before any day has been
                // tapped.
                if (selectedDate != null) {
                    reloadSelectedDateSection(selectedDate);
                }
            }
        };
        // Added on every view creation; the removal in onDestroyView keeps recreated views from
        // stacking listeners.
        getParentFragmentManager().addOnBackStackChangedListener(backStackListener);

        // The selected day's month is fetched at once, so its days are marked.
        getClassMonthlySchedule(calendarView.getSelectedDate().getMonth() + 1, calendarView.getSelectedDate().getYear());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only from onStart to onStop, so centre events posted while the
        // fragment is stopped are not received here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the toolbar title only when the host is an AppCompatActivity with a support action
        // bar.
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity.getSupportActionBar() != null)
                activity.getSupportActionBar().setTitle(R.string.class_schedule);
        }
    }

    /**
     * Runs on the main thread because it changes the calendar and the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateCentreEvent(Constants.UpdateCentreEvent event) {
        // removeDecorators also drops the weekend and one-day decorators along with the old green
        // markers, so both are added back next.
        calendarView.removeDecorators();
        calendarView.addDecorators(new HighlightWeekendsDecorator(), oneDayDecorator);
        // With the cache empty, the next getClassMonthlySchedule call goes to the API instead of
        // reusing the old centre's month.
        allClasses.clear();
        // Uses the month on screen (getCurrentDate), which can differ from the selected day's
        // month after the user swipes.
        getClassMonthlySchedule(calendarView.getCurrentDate().getMonth() + 1, calendarView.getCurrentDate().getYear());
        // Runs just after the request is queued, while the cache is still empty, so at this point
        // the list is emptied.
        reloadSelectedDateSection(calendarView.getSelectedDate());
    }

    /**
     * Fetches one month unless it is already cached; the response is parsed in the callback,
     * decorated on the calendar and appended to allClasses.
     */
    public void getClassMonthlySchedule(final int month, final int year) {
        boolean callApi = true;

        // Any monthly entry with the same month and year stops the request; yearly entries have no
        // month key and never match.
        if (!allClasses.isEmpty()) {
            for (HashMap<String, Object> classData : allClasses) {
                if (classData.containsKey("month") && classData.containsKey("year") &&
                        (int) classData.get("month") == month &&
                        (int) classData.get("year") == year)
                    callApi = false;
            }
        }

        if (callApi) {

            // Shown only when a request is actually sent.
            loadingIndicator.smoothToShow();

            // The selected centre is sent with the request; onUpdateCentreEvent fetches again when
            // it changes.
            int centreId = CentreHelper.getSelectedID(getContext());

            ApiAdapter.getInstance()
                    .getService().getClassMonthlySchedule(userId, category.id, month, year, centreId)
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                            // A null body, as Retrofit gives for a non-2xx status, is sent to
                            // onFailure, which shows the toast and hides the indicator.
                            if (response.body() == null) {
                                onFailure(call, new HttpException(response));
                                return;
                            }

                            // Only success 1 caches the month; any other value leaves the cache
                            // unchanged, so the next visit to that month requests it again.
                            if (response.body().get("success").getAsInt() == 1) {

                                // The key's month and year come from the request arguments, not
                                // from the parsed classes, so they match what the check at the top
                                // compares.
                                HashMap<String, Object> hashMap = new HashMap<>();
                                hashMap.put("month", month);
                                hashMap.put("year", year);

                                ArrayList<YogaClass> classList = new ArrayList<>();

                                JsonArray classSchedules = null;

                                // Without a ClassSchedule array the month is still cached with an
                                // empty list, so it is not requested again.
                                if (response.body().has("ClassSchedule")) {
                                    classSchedules = response.body().get("ClassSchedule").getAsJsonArray();
                                }

                                if (classSchedules != null) {

                                    for (JsonElement element : classSchedules) {
                                        JsonObject classObject = element.getAsJsonObject();

                                        YogaClass yogaClass = new YogaClass();
                                        // Each missing field gets a default: empty text, status 1,
                                        // and zero for capacity and counts; status 1 makes the
                                        // join button offer a regular join.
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
                                        yogaClass.studentCount = classObject.has("ClassUserCount") ? classObject.get("ClassUserCount").getAsInt() : 0;
                                        yogaClass.waitingCount = classObject.has("ClassUserWaitingCount") ? classObject.get("ClassUserWaitingCount").getAsInt() : 0;
                                        yogaClass.tips = classObject.has("Tips") ? classObject.get("Tips").getAsString() : "";

                                        classList.add(yogaClass);
                                    }

                                }

                                hashMap.put("classes", classList);
                                // Decorates before caching; a class whose startDate does not parse
                                // is still cached, but its day is not marked.
                                addClassToCalendar(classList);
                                allClasses.add(hashMap);

                            }

                            // Hidden whatever the success value was.
                            loadingIndicator.smoothToHide();

                        }

                        @Override
                        public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                            t.printStackTrace();
                            // Wrapped because getContext() is null once the fragment is detached;
                            // any exception is only logged.
                            try {
                                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            loadingIndicator.smoothToHide();
                        }
                    });
        }
    }

    /**
     * Refills dateClass with the cached classes that start on date, then redraws. Only the entry
     * for date's month and year is used, so a day in a month that is not cached shows an empty
     * list.
     */
    public void reloadSelectedDateSection(CalendarDay date) {
        dateClass.clear();

        if (!allClasses.isEmpty()) {
            for (HashMap<String, Object> classData : allClasses) {
                // Yearly entries from loadClass have no "month" and are passed over.
                if (!classData.containsKey("month")) continue;
                int eYear = (int) classData.get("year");
                int eMonth = (int) classData.get("month");

                if (eYear == date.getYear() && eMonth == (date.getMonth() + 1)) {
                    // Within one month entry, the day of month alone picks the day; for example a
                    // class starting on the 14th is kept when the selected day is the 14th of that
                    // month.
                    List<YogaClass> yogaClasses = (List<YogaClass>) classData.get("classes");
                    for (YogaClass yogaClass : yogaClasses) {
                        try {
                            Calendar startTime = Calendar.getInstance();
                            // A parse failure or a null result is caught per class, so one bad
                            // startDate skips only that class.
                            startTime.setTime(Objects.requireNonNull(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault()).parse(yogaClass.startDate)));

                            if (date.getCalendar().get(Calendar.DAY_OF_MONTH) == startTime.get(Calendar.DAY_OF_MONTH)) {
                                dateClass.add(yogaClass);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Runs even when nothing matched, so a day without classes shows an empty list.
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches a whole year, sorts its classes into month buckets in one yearly cache entry, then
     * marks all their days and redraws the selected day.
     */
    public void loadClass(final int year) {

        loadingIndicator.smoothToShow();

        ApiAdapter.getInstance().getService()
                .getClassYearlySchedule(userId, category.id, year)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                        if (response.body() == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }

                        Log.d("GetClassYearlySchedule", Objects.requireNonNull(response.body()).toString());

                        // Nothing is cached unless success is 1 and a ClassSchedule array is
                        // present.
                        if (response.body().get("success").getAsInt() == 1) {

                            JsonArray classSchedules = null;

                            if (response.body().has("ClassSchedule")) {
                                classSchedules = response.body().get("ClassSchedule").getAsJsonArray();
                            }

                            if (classSchedules != null) {
                                // This map has no month key, so the monthly lookups in
                                // reloadSelectedDateSection, onDateSelected and
                                // updateClassDetailOffline skip it.
                                HashMap<String, Object> hashMap = new HashMap<>();
                                hashMap.put("year", year);

                                // Twelve buckets, one for each month 1–12, are built first, so
                                // every parsed class has a bucket to land in.
                                List<HashMap<String, Object>> monthBuckets = new ArrayList<>();
                                for (int i = 1; i <= 12; i++) {
                                    HashMap<String, Object> thisMonth = new HashMap<>();
                                    thisMonth.put("month", i);
                                    ArrayList<YogaClass> monthData = new ArrayList<>();
                                    thisMonth.put("month_class", monthData);
                                    monthBuckets.add(thisMonth);
                                }
                                hashMap.put("all_class", monthBuckets);

                                for (JsonElement element : classSchedules) {
                                    JsonObject classObject = element.getAsJsonObject();

                                    YogaClass yogaClass = new YogaClass();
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
                                    yogaClass.studentCount = classObject.has("ClassUserCount") ? classObject.get("ClassUserCount").getAsInt() : 0;
                                    yogaClass.waitingCount = classObject.has("ClassUserWaitingCount") ? classObject.get("ClassUserWaitingCount").getAsInt() : 0;
                                    yogaClass.tips = classObject.has("Tips") ? classObject.get("Tips").getAsString() : "";

                                    // A class whose startDate does not parse goes into no bucket,
                                    // so it is neither cached nor marked.
                                    try {
                                        Calendar startDate = Calendar.getInstance();
                                        startDate.setTime(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault()).parse(yogaClass.startDate));
                                        CalendarDay calendarDay = CalendarDay.from(startDate);

                                        // Reads back the bucket list just stored; each class scans
                                        // all twelve and is added to the one whose month equals
                                        // its zero-based month plus one, so a getMonth() of 4
                                        // lands in bucket 5.
                                        List<HashMap<String, Object>> classes = (List<HashMap<String, Object>>) hashMap.get("all_class");

                                        for (HashMap<String, Object> classData : classes) {
                                            int eMonth = (int) classData.get("month");
                                            if (eMonth == (calendarDay.getMonth() + 1)) {
                                                ArrayList<YogaClass> monthData = (ArrayList<YogaClass>) classData.get("month_class");
                                                monthData.add(yogaClass);
                                                classData.put("month_class", monthData);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                                // Any cached entry with this year counts as present, monthly
                                // entries included, and the new yearly map is then not added.
                                boolean hasData = false;
                                if (!allClasses.isEmpty()) {
                                    for (HashMap<String, Object> thisYearData : allClasses) {
                                        if (thisYearData.containsKey("year") && (int) thisYearData.get("year") == year) {
                                            hasData = true;
                                        }
                                    }
                                }

                                if (!hasData) {
                                    allClasses.add(hashMap);
                                }

                                // Marks the days of every cached yearly entry for this year,
                                // whether or not this response was just added.
                                addAllClassToCalendarByYear(year);

                                // Redraws only a day the user has already tapped.
                                if (selectedDate != null) {
                                    reloadSelectedDateSection(selectedDate);
                                }

                            }
                        }

                        // Runs for every non-null body, whatever its success value.
                        loadingIndicator.smoothToHide();
                    }

                    @Override
                    public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                        t.printStackTrace();
                        try {
                            // Uses getActivity() as the toast context; if the fragment is
                            // detached, the exception is caught and logged.
                            Toast.makeText(getActivity(), R.string.failure, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        loadingIndicator.smoothToHide();
                    }
                });
    }

    /**
     * Collects the start days of the classes in every yearly entry for year and adds one green
     * EventDecorator per entry.
     */
    private void addAllClassToCalendarByYear(int year) {
        if (!allClasses.isEmpty()) {
            for (HashMap<String, Object> yearlyClassData : allClasses) {

                // Both monthly and yearly entries store year, so this unboxing always finds the
                // key.
                int eYear = (int) yearlyClassData.get("year");
                // Monthly entries share the year but hold their classes directly; only the yearly
                // entry has the month buckets under "all_class".
                if (eYear == year && yearlyClassData.containsKey("all_class")) {
                    ArrayList<CalendarDay> dayList = new ArrayList<>();
                    List<HashMap<String, Object>> allClass = (List<HashMap<String, Object>>) yearlyClassData.get("all_class");
                    for (HashMap<String, Object> classData : allClass) {
                        ArrayList<YogaClass> monthClass = (ArrayList<YogaClass>) classData.get("month_class");
                        for (YogaClass yogaClass : monthClass) {
                            try {
                                Calendar startDate = Calendar.getInstance();
                                startDate.setTime(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault()).parse(yogaClass.startDate));
                                dayList.add(CalendarDay.from(startDate));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Decorators pile up: each call adds another, and only removeDecorators in
                    // onUpdateCentreEvent clears them.
                    calendarView.addDecorator(new EventDecorator(Color.GREEN, dayList));
                }
            }
        }
    }

    /**
     * Turns each class's start time into a CalendarDay and adds one green EventDecorator for all
     * of them; start dates that do not parse are logged and left unmarked.
     */
    private void addClassToCalendar(ArrayList<YogaClass> classList) {
        ArrayList<CalendarDay> dayList = new ArrayList<>();
        for (YogaClass yogaClass : classList) {
            try {
                Calendar startDate = Calendar.getInstance();
                startDate.setTime(Objects.requireNonNull(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault()).parse(yogaClass.startDate)));
                dayList.add(CalendarDay.from(startDate));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An empty list still adds a decorator, which marks no day.
        calendarView.addDecorator(new EventDecorator(Color.GREEN, dayList));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_class_schedule, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle's own title records the mode: while it offers the month view, the calendar is
        // in week mode, so it switches to months and the title changes to offer weeks, and the
        // other way round.
        if (item.getItemId() == R.id.action_switch_calendar) {
            if (item.getTitle().equals(getString(R.string.action_switch_to_month))) {
                item.setTitle(R.string.action_switch_to_week);
                calendarView.state().edit()
                        .setCalendarDisplayMode(CalendarMode.MONTHS)
                        .commit();
            } else {
                item.setTitle(R.string.action_switch_to_month);
                calendarView.state().edit()
                        .setCalendarDisplayMode(CalendarMode.WEEKS)
                        .commit();
            }
            return true;
        }
        // Returning false lets other handlers, such as the activity, handle the item.
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hides the centre switch item on this screen whenever some menu supplies it.
        if (menu.findItem(R.id.action_switch_centre) != null)
            menu.findItem(R.id.action_switch_centre).setVisible(false);
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        selectedDate = date;

        oneDayDecorator.setDate(date.getDate());
        // Makes the widget redraw with the highlight in its new place.
        widget.invalidateDecorators();

        // If no monthly entry matches, dateClass and the list keep their previous contents.
        if (!allClasses.isEmpty()) {
            for (HashMap<String, Object> classData : allClasses) {
                if (!classData.containsKey("month")) continue;
                int eMonth = (int) classData.get("month");
                int eYear = (int) classData.get("year");

                if (eMonth == (date.getMonth() + 1) && eYear == date.getYear()) {
                    if (classData.containsKey("classes")) {

                        // Cleared only after a matching entry is found, whereas
                        // reloadSelectedDateSection always clears.
                        dateClass.clear();

                        ArrayList<YogaClass> yogaClasses = (ArrayList<YogaClass>) classData.get("classes");
                        for (YogaClass yogaClass : yogaClasses) {
                            try {
                                Calendar startTime = Calendar.getInstance();
                                startTime.setTime(Objects.requireNonNull(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault()).parse(yogaClass.startDate)));

                                if (date.getCalendar().get(Calendar.DAY_OF_MONTH) == startTime.get(Calendar.DAY_OF_MONTH)) {
                                    dateClass.add(yogaClass);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        sectionAdapter.notifyDataSetChanged();

                    }
                }
            }
        }
    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        getClassMonthlySchedule(date.getMonth() + 1, date.getYear());
    }

    /**
     * Applies a successful join to the cache without a refetch: the class with the same scheduleId
     * in the selected day's month gains one student and status 2, or one waiter and status 3, and
     * the day is redrawn. selectedDate must be set, since its year and month are read unchecked.
     */
    public void updateClassDetailOffline(YogaClass clickedClass, boolean isWaiting) {
        if (!allClasses.isEmpty()) {
            for (HashMap<String, Object> classData : allClasses) {
                if (!classData.containsKey("month")) continue;
                int eYear = (int) classData.get("year");
                int eMonth = (int) classData.get("month");

                if (eYear == selectedDate.getYear() && eMonth == (selectedDate.getMonth() + 1)) {
                    List<YogaClass> yogaClasses = (List<YogaClass>) classData.get("classes");
                    for (YogaClass yogaClass : yogaClasses) {
                        try {
                            // Matching is by scheduleId, not by object, and each match triggers
                            // its own redraw.
                            if (yogaClass.scheduleId.equals(clickedClass.scheduleId)) {
                                if (!isWaiting) {
                                    yogaClass.studentCount += 1;
                                    yogaClass.status = 2; // Joined
                                } else {
                                    yogaClass.waitingCount += 1;
                                    yogaClass.status = 3; // Waiting
                                }

                                reloadSelectedDateSection(selectedDate);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * One section: its header shows the category name and its items bind the list it was given,
     * which is dateClass.
     */
    public class ClassScheduleSection extends StatelessSection {

        List<YogaClass> classes;

        /**
         * The header and item layouts are fixed here, and the list is kept by reference, not
         * copied.
         */
        ClassScheduleSection(List<YogaClass> classes) {
            super(R.layout.section_simple_header, R.layout.section_class_schedule_item);
            this.classes = classes;
        }

        @Override
        public int getContentItemsTotal() {
            // Read from the live list, so the count follows dateClass after each
            // notifyDataSetChanged.
            return classes.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // position indexes the shared list, so it matches only as long as dateClass has not
            // changed since this bind.
            final YogaClass yogaClass = classes.get(position);

            String classTime = Constants.classDateTimeFormat(yogaClass.startDate, yogaClass.endDate);
            itemHolder.classTime.setText(classTime);
            itemHolder.className.setText(yogaClass.name);
            itemHolder.classTrainerName.setText(yogaClass.trainerName);

            // Shows joined students over capacity, then the waiting count; for example
            // studentCount 8, capacity 10 and waitingCount 2 give (8/10) followed by 2.
            String attendanceString = "報名人數：(" + yogaClass.studentCount + "/" + yogaClass.capacity + ") 候補：" + yogaClass.waitingCount;
            itemHolder.attendanceStatus.setText(attendanceString);

            String credit = "積分：" + yogaClass.credit;
            itemHolder.classCredit.setText(credit);

            // Status picks the label, colour and button state; full classes and the default case
            // keep the button enabled, while joined and waiting classes disable it.
            switch (yogaClass.status) {
                case 0: // Full
                    itemHolder.tvStatus.setText("已滿");
                    itemHolder.tvStatus.setTextColor(getResources().getColor(R.color.colorBrown));
                    itemHolder.viewJoinClass.setBackground(getResources().getDrawable(R.drawable.btn_rounded_corner_brown));
                    // Full classes stay tappable so the user can join the waiting list.
                    itemHolder.viewJoinClass.setEnabled(true);
                    break;
                case 2: // Joined
                    itemHolder.tvStatus.setText("已參加");
                    itemHolder.tvStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                    itemHolder.viewJoinClass.setBackground(getResources().getDrawable(R.drawable.btn_rounded_corner_green));
                    itemHolder.viewJoinClass.setEnabled(false);
                    break;
                case 3: // Waiting
                    itemHolder.tvStatus.setText("等待中");
                    itemHolder.tvStatus.setTextColor(getResources().getColor(R.color.colorTiffany));
                    itemHolder.viewJoinClass.setBackground(getResources().getDrawable(R.drawable.btn_rounded_corner_tiffany));
                    itemHolder.viewJoinClass.setEnabled(false);
                    break;
                default:
                    itemHolder.tvStatus.setText("參加");
                    itemHolder.tvStatus.setTextColor(getResources().getColor(R.color.colorPrimary));
                    itemHolder.viewJoinClass.setBackground(getResources().getDrawable(R.drawable.btn_rounded_corner));
                    itemHolder.viewJoinClass.setEnabled(true);
                    break;
            }

            // Reads the status at tap time, not bind time, from the same object that
            // updateClassDetailOffline changes.
            itemHolder.viewJoinClass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    // Status 0 offers the waiting list and status 1 a regular join; for any other
                    // status the builder gets nothing set and the dialog is shown as created.
                    switch (yogaClass.status) {
                        case 0:
                            builder.setMessage("您將會暫時加入候補，不會被扣取積分直到成功加入活動")
                                    .setTitle("確認參加" + yogaClass.name + "？")
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            joinWaitingClass(yogaClass, position);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            break;
                        case 1: // Available
                            builder.setMessage("您將會被扣取" + yogaClass.credit + "個積分")
                                    .setTitle("確認參加" + yogaClass.name + "？")
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            joinClass(yogaClass, position);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            break;
                    }

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            itemHolder.viewClassDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail screen is added on top, so this fragment stays; popping it back
                    // fires backStackListener, which redraws the selected day.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_main,
                                    ClassFragment.newInstance(category.name, yogaClass))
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
            headerHolder.tvSectionTitle.setText(category.name);
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            private final TextView classTime, className, classTrainerName, attendanceStatus, classCredit, tvStatus;
            private final View viewJoinClass, viewClassDetail;

            ItemViewHolder(View itemView) {
                super(itemView);
                viewClassDetail = itemView.findViewById(R.id.viewClassDetail);
                viewJoinClass = itemView.findViewById(R.id.joinClass);
                classTime = itemView.findViewById(R.id.tvClassTime);
                className = itemView.findViewById(R.id.tvClassName);
                classTrainerName = itemView.findViewById(R.id.tvTrainerName);
                attendanceStatus = itemView.findViewById(R.id.tvAttendanceStatus);
                classCredit = itemView.findViewById(R.id.tvCredit);
                tvStatus = itemView.findViewById(R.id.tvStatus);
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

    /**
     * Joins the class for the selected centre. On success it refreshes the user profile through
     * the application, passes the class to Constants.setAlarm and updates the cache locally; if
     * the server refuses, its message is shown in a toast.
     */
    public void joinClass(final YogaClass clickedClass, int position) {
        int centreId = CentreHelper.getSelectedID(getContext());

        ApiAdapter.getInstance().getService()
                .joinClass(userId, clickedClass.scheduleId, centreId)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                        // Ignores the response once the fragment is detached, since everything
                        // below needs its activity or context.
                        if (!isAdded()) return;
                        if (response.body() == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Log.d("JoinClass", Objects.requireNonNull(response.body()).toString());

                        if (response.body().get("success").getAsInt() == 1) {
                            ((MyApplication) (Objects.requireNonNull(getActivity()).getApplication())).getLatestUserProfile();
                            Constants.setAlarm(getContext(), clickedClass);
                            updateClassDetailOffline(clickedClass, false);
                        } else {
                            // A success value other than 1 is expected to carry a message field,
                            // which is shown as it is.
                            Toast.makeText(getContext(), response.body().get("message").getAsString(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                        // Network failures and null bodies are only logged; the user sees no toast
                        // for them.
                        t.printStackTrace();
                    }
                });

    }

    /**
     * Same flow as joinClass for the waiting list, but without the profile refresh; on success the
     * cached class gets status 3 and one more waiter.
     */
    public void joinWaitingClass(final YogaClass clickedClass, final int position) {
        int centreId = CentreHelper.getSelectedID(getContext());

        ApiAdapter.getInstance().getService()
                .joinWaitingClass(userId, clickedClass.scheduleId, centreId)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                        if (!isAdded()) return;
                        if (response.body() == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Log.d("JoinWaitingClass", Objects.requireNonNull(response.body()).toString());

                        if (response.body().get("success").getAsInt() == 1) {
                            Constants.setAlarm(getContext(), clickedClass);
                            updateClassDetailOffline(clickedClass, true);
                        } else {
                            Toast.makeText(getContext(), response.body().get("message").getAsString(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                        t.printStackTrace();
                    }
                });

    }

}
