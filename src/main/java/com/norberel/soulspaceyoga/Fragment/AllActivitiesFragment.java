/*
 * Shows a calendar of yoga classes for the selected centre and lists the classes of one chosen
 * day. Each time a month comes into view, the server is asked which days of that month have
 * classes; those days get a green marker, and the month is cached in dateWithClass so it is
 * fetched only once per centre. Tapping a day fetches that day's schedule into dateClasses, the
 * one list that the single ClassScheduleSection renders. Each row leads either to a confirm dialog
 * that joins the class or its waiting list, or to a ClassFragment pushed onto the back stack.
 * Switching centre clears the cache and decorators and fetches again, while a successful join or
 * any back stack change reloads the selected day.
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
import com.norberel.soulspaceyoga.Adapter.CentresAdapter;
import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.Decorators.EventDecorator;
import com.norberel.soulspaceyoga.Decorators.HighlightWeekendsDecorator;
import com.norberel.soulspaceyoga.Decorators.OneDayDecorator;
import com.norberel.soulspaceyoga.Decorators.SimpleDividerItemDecoration;
import com.norberel.soulspaceyoga.Helpers.CentreHelper;
import com.norberel.soulspaceyoga.Model.Centre;
import com.norberel.soulspaceyoga.Model.YogaClass;
import com.norberel.soulspaceyoga.MyApplication;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * The fragment is its own listener for both day taps and month paging on the calendar, which is
 * wired in onCreateView.
 */
public class AllActivitiesFragment extends Fragment implements OnDateSelectedListener, OnMonthChangedListener {

    private MaterialCalendarView calendarView;
    private MenuItem centreMenuItem;
    private SectionedRecyclerViewAdapter sectionAdapter;
    /**
     * Cache of fetched months, one map each with keys "month" (1 to 12), "year" and "dates"
     * (day-of-month strings). Entries carry no centre id, so the centre switch must clear this
     * list.
     */
    private List<HashMap<String,Object>> dateWithClass = new ArrayList<>();
    /**
     * The list instance handed to ClassScheduleSection, which reads it live.
     * reloadSelectedDateSection clears and refills it in place; assigning a new list here would
     * leave the section drawing the old one.
     */
    private List<YogaClass> dateClasses = new ArrayList<>();

    /**
     * Kept as a field so the same instance can be pointed at a new day in onDateSelected and
     * re-added after removeDecorators in the centre switch.
     */
    private final OneDayDecorator oneDayDecorator = new OneDayDecorator();
    private FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * Shared by the month fetch and the day fetch. Both can run together after a centre switch,
     * and whichever callback finishes first hides it.
     */
    AVLoadingIndicatorView loadingIndicator;

    /**
     * Read once from preferences and sent with the day schedule and both join requests.
     */
    String userId;
    /**
     * Null until a day is tapped or the centre is switched. Rows only exist after a reload that
     * set it, so the join callbacks can pass it on without a null check.
     */
    CalendarDay selectedDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_activities, container, false);

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        userId = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");
        loadingIndicator = view.findViewById(R.id.loadingIndicator);

        calendarView = view.findViewById(R.id.calendarView);
        calendarView.setOnDateChangedListener(this);
        calendarView.setOnMonthChangedListener(this);
        // Starts in month mode, with days before today out of range, so past classes cannot be
        // picked.
        calendarView.state().edit().setCalendarDisplayMode(CalendarMode.MONTHS).setMinimumDate(new Date()).commit();
        calendarView.addDecorators(new HighlightWeekendsDecorator(), oneDayDecorator);
        // Marks today as the calendar's selection. The centre switch later reads it back through
        // getSelectedDate, although the selectedDate field is still null at this point.
        calendarView.setSelectedDate(new Date());

        sectionAdapter = new SectionedRecyclerViewAdapter();
        // The section receives dateClasses by reference, which is why every reload mutates that
        // list rather than replacing it.
        sectionAdapter.addSection(new ClassScheduleSection(dateClasses));
        RecyclerView classRecycler = view.findViewById(R.id.rvClassSchedule);
        classRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // requireNonNull throws at once if the fragment has no context, instead of failing later
        // inside the divider.
        classRecycler.addItemDecoration(new SimpleDividerItemDecoration(Objects.requireNonNull(getContext())));
        classRecycler.setAdapter(sectionAdapter);

        // CalendarDay months count from 0, as in Calendar.MONTH, while the server takes 1 to 12. A
        // view showing the fourth month therefore gives getMonth() 3 and requests month 4.
        getMonthlyClassAvailableDate(calendarView.getCurrentDate().getMonth()+1 , calendarView.getCurrentDate().getYear());
        // Any back stack change reloads the selected date's classes. A class row opens
        // ClassFragment on the back stack, and leaving it triggers this refresh. selectedDate
        // stays null until a day is tapped or the centre is switched, so nothing reloads before.
        // onDestroyView removes the listener again.
        backStackListener = new FragmentManager.OnBackStackChangedListener(){

            @Override
            public void onBackStackChanged() {
                if (selectedDate != null && isAdded()){
                    reloadSelectedDateSection(selectedDate);
                }
            }
        };
        getParentFragmentManager().addOnBackStackChangedListener(backStackListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the add in onCreateView. Without it, a later back stack change would reach a
        // fragment whose views, such as loadingIndicator, belong to a destroyed layout.
        getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so the title comes back when the user returns from a screen that
        // set its own.
        if (getActivity() instanceof AppCompatActivity){
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            if (appCompatActivity.getSupportActionBar() != null){
                appCompatActivity.getSupportActionBar().setTitle(R.string.all_activity);
            }
        }
    }

    /**
     * Takes a 1-based month. A month already in dateWithClass returns at once. Otherwise the month
     * is fetched for the currently selected centre, and on success it is both decorated and
     * cached. Only success responses are cached, so a failed month is requested again on its next
     * visit. Two calls for the same month before the first answer arrives both go to the server.
     */
    public void getMonthlyClassAvailableDate(final int month, final int year){
        //Check if it's searched before
        boolean searched = false;
        if (!dateWithClass.isEmpty()) {
            for (HashMap<String,Object> dateData : dateWithClass){
                if (dateData.containsKey("month") && dateData.containsKey("year")){
                    // The stored values are boxed Integers; the int casts unbox them for the
                    // comparison.
                    if ((int) dateData.get("month") == month && (int) dateData.get("year") == year){
                        searched = true;
                    }
                }
            }
        }

        if (!searched){
            loadingIndicator.smoothToShow();
            // The centre is read when the request is sent. A later switch does not affect a
            // request that is already in flight.
            int centreId = CentreHelper.getSelectedID(getContext());
            ApiAdapter.getInstance().getService().getMonthlyClassAvailableDate(month, year, centreId).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // A null body, as from a non-2xx reply, is passed to onFailure wrapped in an
                    // HttpException, so both paths share the toast and hide logic.
                    if (response.body() == null) {
                        onFailure(call, new HttpException(response));
                        return;
                    }

                    // Any value other than 1 only hides the indicator. The month is neither
                    // decorated nor cached and is retried on its next visit.
                    if (response.body().get("success").getAsInt() == 1) {
                        HashMap<String,Object> dateData = new HashMap<>();
                        dateData.put("month", month);
                        dateData.put("year", year);

                        JsonArray array = null;
                        // If "DaysWithClass" is absent, an empty list is cached. The month then
                        // counts as searched and shows no markers.
                        if (response.body().has("DaysWithClass"))
                            array = response.body().get("DaysWithClass").getAsJsonArray();
                        ArrayList<String> dates = new ArrayList<>();
                        if (array != null ){
                            for (JsonElement date: array){
                                dates.add(date.getAsString());
                            }
                        }
                        dateData.put("dates", dates);
                        // Decorates before caching. A month appears in dateWithClass only after
                        // its markers were added.
                        addDateToCalendar(year, month,dates);
                        dateWithClass.add(dateData);
                    }

                    loadingIndicator.smoothToHide();
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    t.printStackTrace();
                    // After the fragment detaches, getContext() returns null and Toast.makeText
                    // would throw. The catch keeps the callback from crashing in that case.
                    try {
                        Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    loadingIndicator.smoothToHide();
                }
            });
        }

    }

    /**
     * Formats the day as year-month-day with zero-padded fields and asks for that day's schedule
     * at the selected centre. The shared list is rebuilt from the reply and the whole adapter is
     * refreshed. On failure the old rows stay, and only a toast is shown.
     */
    public void reloadSelectedDateSection(final CalendarDay date){
        loadingIndicator.smoothToShow();

        String dateText = Constants.shortDateFormatWithPattern(date.getDate(), "yyyy-MM-dd");
        int centreId = CentreHelper.getSelectedID(getContext());
        ApiAdapter.getInstance().getService().getAvailableClassByDate(userId, dateText, centreId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }

                // Cleared after the null-body check but before the success check, so a reply with
                // success other than 1 leaves an empty day list rather than the previous day's
                // classes.
                dateClasses.clear();

                if (response.body().get("success").getAsInt() == 1){
                    JsonArray array = null;
                    if (response.body().has("ClassSchedule"))
                        array = response.body().get("ClassSchedule").getAsJsonArray();
                    if (array != null){
                        for (JsonElement object: array){
                            // Each field falls back when its key is missing: strings to "", counts
                            // to 0, and Status to 1. Status 1 is drawn with the default join style
                            // and is treated as a paid join in the click handler.
                            JsonObject obj = object.getAsJsonObject();
                            YogaClass yogaClass = new YogaClass();
                            yogaClass.id = obj.has("ClassID")?obj.get("ClassID").getAsString():"";
                            yogaClass.scheduleId = obj.has("ClassScheduleID")?obj.get("ClassScheduleID").getAsString():"";
                            yogaClass.name = obj.has("Name")?obj.get("Name").getAsString():"";
                            yogaClass.description  = obj.has("Description")?obj.get("Description").getAsString():"";
                            yogaClass.photoUrl = obj.has("PhotoUrl")?obj.get("PhotoUrl").getAsString():"";
                            yogaClass.startDate  = obj.has("StartDate")?obj.get("StartDate").getAsString():"";
                            yogaClass.endDate  = obj.has("EndDate")?obj.get("EndDate").getAsString():"";
                            yogaClass.credit    = obj.has("Credit")?obj.get("Credit").getAsString():"";
                            yogaClass.trainerId = obj.has("TrainerID")?obj.get("TrainerID").getAsString():"";
                            yogaClass.trainerName  = obj.has("TrainerName")?obj.get("TrainerName").getAsString():"";
                            yogaClass.trainerDescription  = obj.has("TrainerDescription")?obj.get("TrainerDescription").getAsString():"";
                            yogaClass.trainerPhone  = obj.has("TrainerPhone")?obj.get("TrainerPhone").getAsString():"";
                            yogaClass.trainerPhotoUrl  = obj.has("TrainerPhotoUrl")?obj.get("TrainerPhotoUrl").getAsString():"";
                            // Status codes used by the row binder: 0 full, 1 open, 2 joined, 3
                            // waiting.
                            yogaClass.status    = obj.has("Status")?obj.get("Status").getAsInt():1;
                            yogaClass.capacity  = obj.has("Capacity")?obj.get("Capacity").getAsInt():0;
                            yogaClass.studentCount = obj.has("ClassUserCount")?obj.get("ClassUserCount").getAsInt():0;
                            yogaClass.waitingCount = obj.has("ClassUserWaitingCount")?obj.get("ClassUserWaitingCount").getAsInt():0;
                            yogaClass.tips = obj.has("Tips")?obj.get("Tips").getAsString():"";

                            dateClasses.add(yogaClass);
                        }
                    }
                }

                loadingIndicator.smoothToHide();
                // Runs only on the response path. A failed request leaves the adapter untouched.
                sectionAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                try {
                    Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                loadingIndicator.smoothToHide();
            }
        });
    }

    /**
     * Takes a 1-based month and day-of-month strings. Each string becomes a CalendarDay, and all
     * of them get one green EventDecorator. With month 3 and "15", Calendar.set(year, 2, 15) gives
     * the fifteenth of the third month. Calendar is lenient by default, so "31" in a 30-day month
     * rolls over to the first of the next month. Decorators from each fetched month build up until
     * the centre switch removes them.
     */
    private void addDateToCalendar(int year, int month, ArrayList<String> dates){
        ArrayList<CalendarDay> days = new ArrayList<>();

        // create a calendar day as event date.
        for (String date : dates){
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year,month-1,Integer.parseInt(date));
                days.add(CalendarDay.from(calendar));
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        calendarView.addDecorator(new EventDecorator(Color.GREEN, days));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_class_schedule, menu);
        // Kept so the centre dialog can relabel the item after a choice. Its title always shows
        // the centre that is in use.
        centreMenuItem = menu.findItem(R.id.action_switch_centre);
        centreMenuItem.setTitle(CentreHelper.getSelectedCentre(getContext()).name);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_switch_calendar) {
            // The current item title is the only record of the mode. If it offers "month", the
            // calendar moves to month view and the label flips to offer "week", and the reverse.
            if (item.getTitle().equals(getString(R.string.action_switch_to_month))){
                item.setTitle(R.string.action_switch_to_week);
                calendarView.state().edit().setCalendarDisplayMode(CalendarMode.MONTHS).commit();
            }
            else {
                item.setTitle(R.string.action_switch_to_month);
                calendarView.state().edit().setCalendarDisplayMode(CalendarMode.WEEKS).commit();
            }
            return true;
        }
        else if (id == R.id.action_switch_centre){
            showCentrePickerDialog();
            return true;
        }

        // Returning false lets the activity or other fragments handle items not matched here.
        return false;
    }

    /**
     * Lists every centre with the current one preselected through getSelectedIndex. The cancel
     * button only closes the dialog, so nothing else changes.
     */
    private void showCentrePickerDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.drawable.logo_artwork);
        builder.setTitle("選擇瑜珈中心");

        final ArrayList<Centre> centres = CentreHelper.getAllCentres(getContext());
        final CentresAdapter adapter = new CentresAdapter(getContext(), centres);

        builder.setSingleChoiceItems(adapter, CentreHelper.getSelectedIndex(getContext(), centres), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                centreMenuItem.setTitle(centres.get(which).name);
                // Saved before any request below, because getMonthlyClassAvailableDate and
                // reloadSelectedDateSection read the centre through CentreHelper when they send.
                CentreHelper.setSelectedID(getContext(), centres.get(which).centreID);
                // removeDecorators also drops the weekend and one-day decorators along with the
                // old centre's markers, so those two are added back right away.
                calendarView.removeDecorators();
                calendarView.addDecorators(new HighlightWeekendsDecorator(), oneDayDecorator);
                // Without this, months fetched for the old centre would count as searched and
                // never get the new centre's markers.
                dateWithClass.clear();
                getMonthlyClassAvailableDate(calendarView.getCurrentDate().getMonth()+1 , calendarView.getCurrentDate().getYear());
                // This reloads the calendar's current selection for the new centre, and the list
                // is refilled in place. It is kept as selectedDate, which a join then reloads.
                selectedDate = calendarView.getSelectedDate();
                reloadSelectedDateSection(selectedDate);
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
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {

        // Stored so joins and back stack changes can reload this same day later.
        this.selectedDate = date;

        oneDayDecorator.setDate(date.getDate());
        // The decorator changed state without being re-added, so invalidateDecorators is needed
        // for the calendar to redraw it.
        widget.invalidateDecorators();

        reloadSelectedDateSection(date);
    }

    @Override
    public void onMonthChanged(MaterialCalendarView view, CalendarDay date) {
        // The month is 0-based as in onCreateView; the +1 gives the server's 1 to 12, and already
        // cached months are skipped.
        getMonthlyClassAvailableDate(date.getMonth()+1, date.getYear());
    }

    /**
     * Asks the server to join the class with this schedule id at the current centre. On success it
     * refreshes the user profile held by the application, sets an alarm for the class and reloads
     * the selected day, so the row shows its new status and counts.
     */
    public void joinClass(final YogaClass mClass, final int position){
        int centreId = CentreHelper.getSelectedID(getContext());
        ApiAdapter.getInstance().getService().joinClass(userId, mClass.scheduleId, centreId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The reply can arrive after the user has left. Without this check, getContext()
                // and getActivity() below could be null.
                if (!isAdded()) return;
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.d("JoinClass", response.body().toString());

                if (response.body().get("success").getAsInt() != 1){
                    // On refusal the server's own "message" text is shown, and the list is left as
                    // it was.
                    Toast.makeText(getContext(), response.body().get("message").getAsString(), Toast.LENGTH_SHORT).show();
                }
                else {
                    ((MyApplication) getActivity().getApplication()).getLatestUserProfile();
                    Constants.setAlarm(getContext(), mClass);
                    reloadSelectedDateSection(selectedDate);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                if (!isAdded()) return;
                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same flow as joinClass, but for the waiting list. On success it sets the alarm and reloads
     * the day without refreshing the profile.
     */
    public void joinWaitingClass(final YogaClass mClass, final int position){
        int centreId = CentreHelper.getSelectedID(getContext());
        ApiAdapter.getInstance().getService().joinWaitingClass(userId, mClass.scheduleId, centreId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!isAdded()) return;
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.d("JoinWaitingClass", response.body().toString());

                if (response.body().get("success").getAsInt() != 1){
                    Toast.makeText(getContext(), response.body().get("message").getAsString(), Toast.LENGTH_SHORT).show();
                }
                else {
                    Constants.setAlarm(getContext(), mClass);
                    reloadSelectedDateSection(selectedDate);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                if (!isAdded()) return;
                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * The adapter's only section: one header above one row per class in the shared list. The inner
     * class can reach the fragment's join methods and resources.
     */
    public class ClassScheduleSection extends StatelessSection {

        List<YogaClass> classes;

        ClassScheduleSection(List<YogaClass> classes) {
            super(R.layout.section_simple_header, R.layout.section_class_schedule_item);

            this.classes = classes;
        }

        @Override
        public int getContentItemsTotal() {
            // Reads the shared list's current size on each call, so a notifyDataSetChanged after a
            // refill is enough to show the new rows.
            return classes.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final YogaClass yogaClass = classes.get(position);

            itemHolder.classTime.setText(Constants.classDateTimeFormat(yogaClass.startDate, yogaClass.endDate));
            itemHolder.className.setText(yogaClass.name);
            itemHolder.classTrainerName.setText(yogaClass.trainerName);
            // With studentCount 8, capacity 10 and waitingCount 2, the text ends in "(8/10)"
            // followed by a waiting count of 2.
            String attendanceText = "報名人數："+"("+yogaClass.studentCount+"/"+yogaClass.capacity+")"+" 候補："+yogaClass.waitingCount;
            itemHolder.attendanceStatus.setText(attendanceText);
            String credit = "積分："+yogaClass.credit;
            itemHolder.classCredit.setText(credit);

            // Full (0) keeps the button enabled so the user can join the waiting list. Joined (2)
            // and waiting (3) disable it. Any other code, 1 included, gets the primary style with
            // the button enabled.
            switch (yogaClass.status){
                case 0:
                    itemHolder.tvStatus.setText("已滿");
                    itemHolder.tvStatus.setTextColor(getResources().getColor(R.color.colorBrown));
                    itemHolder.viewJoinClass.setBackground(getResources().getDrawable(R.drawable.btn_rounded_corner_brown));
                    itemHolder.viewJoinClass.setEnabled(true);
                    break;
                case 2:
                    itemHolder.tvStatus.setText("已參加");
                    itemHolder.tvStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                    itemHolder.viewJoinClass.setBackground(getResources().getDrawable(R.drawable.btn_rounded_corner_green));
                    itemHolder.viewJoinClass.setEnabled(false);
                    break;
                case 3:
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
            // Rows are recycled, so the listener is set on every bind and captures this bind's
            // class and position.
            itemHolder.viewJoinClass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    // Only statuses 0 and 1 get a message and buttons here. Statuses 2 and 3
                    // cannot reach this point, because their button was disabled at bind time.
                    switch (yogaClass.status) {
                        case 0:
                            // Status 0 goes to the waiting list, with a message that no credit is
                            // taken until a place is confirmed.
                            builder.setMessage("您將會暫時加入候補，不會被扣取積分直到成功加入活動")
                                    .setTitle("確認參加" + yogaClass.name+"？")
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            joinWaitingClass(yogaClass, position);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // User cancelled the dialog
                                            dialog.dismiss();
                                        }
                                    });
                            break;
                        case 1:
                            // Status 1 is a direct join, and the message names the credit that
                            // will be taken.
                            builder.setMessage("您將會被扣取" + yogaClass.credit + "個積分")
                                    .setTitle("確認參加" + yogaClass.name+"？")
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            joinClass(yogaClass, position);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // User cancelled the dialog
                                            dialog.dismiss();
                                        }
                                    });
                            break;
                    }
                    // Create the AlertDialog object and show it
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            itemHolder.viewClassDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses add rather than replace, so this fragment's view stays alive
                    // underneath. Popping the back stack then triggers the reload of the selected
                    // day.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.content_main, ClassFragment.newInstance("活動", yogaClass))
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

            // The header text is fixed; only the rows change with the selected day.
            headerHolder.tvSectionTitle.setText(R.string.class_time);
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvSectionTitle;

            HeaderViewHolder(View view) {
                super(view);

                tvSectionTitle = view.findViewById(R.id.tvSectionTitle);
            }
        }

        /**
         * Holds a row's views. viewJoinClass is both styled by status and clicked, and
         * viewClassDetail opens the detail fragment.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {

            private final View viewClassDetail;
            private final View viewJoinClass;
            private final TextView classTime;
            private final TextView className;
            private final TextView classTrainerName;
            private final TextView attendanceStatus;
            private final TextView classCredit;
            private final TextView tvStatus;

            ItemViewHolder(View view) {
                super(view);

                viewClassDetail = view.findViewById(R.id.viewClassDetail);
                viewJoinClass = view.findViewById(R.id.joinClass);
                classTime  = view.findViewById(R.id.tvClassTime);
                className = view.findViewById(R.id.tvClassName);
                classTrainerName = view.findViewById(R.id.tvTrainerName);
                attendanceStatus = view.findViewById(R.id.tvAttendanceStatus);
                classCredit = view.findViewById(R.id.tvCredit);
                tvStatus  = view.findViewById(R.id.tvStatus);
            }
        }
    }

}
