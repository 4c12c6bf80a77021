/*
 * Shows the home screen: an ad slider, a single row of class categories, a sectioned list of
 * today's classes at the selected centre, and a scrolling announcement line, each filled by its
 * own asynchronous API call. onCreateView binds the views to adapters that hold the fragment's own
 * lists (categories, todayClasses, and sliderItems after the first ad load), so each loader clears
 * and refills a list in place and then notifies its adapter. The loaders run at view creation and
 * on swipe-to-refresh. The classes and the announcement also reload whenever an UpdateCentreEvent
 * arrives while the fragment is started, including the one it posts itself in onResume. Picking a
 * centre from the options menu stores the new id and posts that event; a row's join button calls
 * the join or waiting-list API and then reloads today's classes.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.smarteist.autoimageslider.SliderView;
import com.smarteist.autoimageslider.SliderViewAdapter;
import com.norberel.soulspaceyoga.Adapter.CentresAdapter;
import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.Decorators.SimpleDividerItemDecoration;
import com.norberel.soulspaceyoga.Helpers.CentreHelper;
import com.norberel.soulspaceyoga.Model.Ads;
import com.norberel.soulspaceyoga.Model.Centre;
import com.norberel.soulspaceyoga.Model.ClassCategory;
import com.norberel.soulspaceyoga.Model.YogaClass;
import com.norberel.soulspaceyoga.MyApplication;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;
import com.norberel.soulspaceyoga.Transformation.RoundedTransformation;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class HomeFragment extends Fragment {

    /**
     * Adapter for the category row; it holds the same list object as categories, so loadCategory
     * only has to refill that list and notify this adapter.
     */
    private GridViewAdaptor horizontalGridViewAdaptor;
    /**
     * Filled by loadCategory, which clears and rebuilds it in place rather than replacing it,
     * because the grid adapter keeps this exact reference.
     */
    private List<ClassCategory> categories = new ArrayList<>();
    /**
     * Hosts one ClassScheduleSection; notifyDataSetChanged on it redraws the header and every
     * class row.
     */
    private SectionedRecyclerViewAdapter sectionAdapter;
    /**
     * The same list object the section reads; loadTodayClass clears and refills it in place.
     */
    private List<YogaClass> todayClasses = new ArrayList<>();
    private TextView tvNoResult;
    /**
     * Read once in onCreateView from preferences and sent with the class-list, join and
     * waiting-list requests.
     */
    String userId;
    private AVLoadingIndicatorView loadingIndicator;
    //auto image slider
    private SliderAdapter sliderAdapter;
    /**
     * Rebuilt and sorted by loadAds, then handed to the slider adapter, which keeps the reference,
     * so later loads change the very list the slider is showing.
     */
    private List<Ads> sliderItems = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Kept so the centre picker can retitle the menu entry after a choice; it is set only once
     * onCreateOptionsMenu has run.
     */
    private MenuItem centreMenuItem;
    private TextView marqueeText;
    /**
     * Held as a field so onDestroyView can remove the same instance that onCreateView added.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Read before any load runs, because loadTodayClass and the join calls send this id.
        userId = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");
        marqueeText = view.findViewById(R.id.MarqueeText);
        // A TextView only runs its marquee while selected, so this starts the scrolling when the
        // layout enables marquee ellipsizing.
        marqueeText.setSelected(true);
        // The colour depends on the stored centre id; see updateMarqueeTextColor.
        updateMarqueeTextColor();

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh reruns all four loaders. Whichever of categories, classes or ads
        // finishes first stops the spinner; loadAnnouncement never touches it.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadCategory();
                        loadTodayClass();
                        loadAds();
                        loadAnnouncement();
                    }
                }
        );

        loadingIndicator = view.findViewById(R.id.loadingIndicator);

        // initialize slider view
        sliderAdapter = new SliderAdapter(getContext());
        // The slider shows nothing until loadAds calls renewItems on its adapter.
        SliderView sliderView = view.findViewById(R.id.imageSlider);
        sliderView.setSliderAdapter(sliderAdapter);

        // init horizontal grid view for category
        GridLayoutManager categoryManager = new GridLayoutManager(getContext(), 1, RecyclerView.HORIZONTAL, false);
        // The adapter receives the categories list itself, not a copy.
        horizontalGridViewAdaptor = new GridViewAdaptor(getContext(), categories);
        HorizontalGridView hgvCategory = view.findViewById(R.id.hgvCategory);
        // A one-span horizontal GridLayoutManager, together with setNumRows(1) below, lays the
        // categories out as a single scrolling row.
        hgvCategory.setLayoutManager(categoryManager);
        hgvCategory.setAdapter(horizontalGridViewAdaptor);
        hgvCategory.setNumRows(1); // Number of rows
        hgvCategory.setHorizontalSpacing(6);
        hgvCategory.setVerticalSpacing(6);


        // init today class recyclerview (section)
        sectionAdapter = new SectionedRecyclerViewAdapter();
        // The section wraps todayClasses by reference, so refills appear after sectionAdapter is
        // notified.
        sectionAdapter.addSection(new ClassScheduleSection(todayClasses));
        RecyclerView rvTodayClass = view.findViewById(R.id.rvTodayClass);
        rvTodayClass.setLayoutManager(new LinearLayoutManager(getContext()));
        // requireNonNull throws if there is no context; onCreateView runs after the fragment is
        // attached, so one is present here.
        rvTodayClass.addItemDecoration(new SimpleDividerItemDecoration(Objects.requireNonNull(getContext())));
        rvTodayClass.setAdapter(sectionAdapter);
        tvNoResult = view.findViewById(R.id.tvNoResult);
        // Stays hidden until a class-list reply shows the list is empty.
        tvNoResult.setVisibility(View.GONE);

        // Removed again in onDestroyView, so listeners do not pile up or outlive this view.
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
                    // Fires on changes to the parent manager's back stack but tests the child
                    // manager's count. Today's classes reload only when that count is exactly one,
                    // and isAdded keeps a detached fragment from loading.
                    public void onBackStackChanged() {
                        if (isAdded() && getChildFragmentManager().getBackStackEntryCount() == 1) {
                            loadTodayClass();
                        }
                    }
                };
        // Registered on the parent manager, the same one onDestroyView removes it from.
        getParentFragmentManager().addOnBackStackChangedListener(backStackListener);

        // The initial load order is ads, categories, classes, then announcement; all four calls
        // are asynchronous, so their replies may arrive in any order.
        loadAds();
        loadCategory();
        loadTodayClass();
        loadAnnouncement();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener added in onCreateView; it is the same object because
        // backStackListener holds it.
        getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the host does not call onCreateOptionsMenu for this fragment, so the
        // centre menu entry would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates menu_centre into the host's menu and looks up the centre entry right away, so
        // the picker dialog can retitle it later.
        inflater.inflate(R.menu.menu_centre, menu);
        centreMenuItem = menu.findItem(R.id.action_centre);

        // Set the title of the menu item
        Centre selectedCentre = CentreHelper.getSelectedCentre(getContext());
        // Falls back to a fixed title when CentreHelper has no selected centre.
        centreMenuItem.setTitle(selectedCentre != null ? selectedCentre.name : "南益");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true to mark the centre entry as handled; any other item returns false, so other
        // handlers may act on it.
        if (item.getItemId() == R.id.action_centre) {
            // Handle the action when the chosen menu item is selected
            showCentrePickerDialog();
            return true;
        }
        return false;

    }


    /**
     * Builds a single-choice dialog over every centre CentreHelper returns, with the stored centre
     * pre-checked. A tap applies the choice at once, with no confirm button.
     */
    private void showCentrePickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
        builder.setIcon(R.drawable.logo_artwork); // Set the custom icon here
        builder.setTitle("選擇瑜珈中心");

        // Declared final so the click listener below can index into it with which.
        final ArrayList<Centre> centres = CentreHelper.getAllCentres(getContext());

        CentresAdapter adapter = new CentresAdapter(getContext(), centres);

        // 選取中心 AlertDialog 選項
        builder.setSingleChoiceItems(adapter, CentreHelper.getSelectedIndex(getContext(), centres), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Handle the user's selection here

                centreMenuItem.setTitle(centres.get(which).name);
                // The id is stored before the event is posted, because subscribers such as
                // onUpdateCentreEvent read the selected id from CentreHelper when they reload.
                CentreHelper.setSelectedID(getContext(), centres.get(which).centreID);
                // Reaches every registered subscriber of UpdateCentreEvent, including this
                // fragment while it is started.
                EventBus.getDefault().post(new Constants.UpdateCentreEvent());

                dialog.dismiss();
            }
        });


        // 取消按鈕
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            // Cancelling leaves the stored centre and the menu title unchanged.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs on the main thread because it touches views. It reloads only the centre-dependent parts
     * (classes, announcement and marquee colour); ads and categories are requested without a
     * centre id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateCentreEvent(Constants.UpdateCentreEvent event) {

        loadTodayClass();
        loadAnnouncement();
        updateMarqueeTextColor();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment is registered from onStart to onStop, so events posted while it is stopped
        // are not received here; onResume posts one itself to catch up.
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
        // Registration in onStart comes before this, so the event reaches onUpdateCentreEvent
        // here. Every resume therefore reloads today's classes and the announcement for the stored
        // centre, on top of the loads started in onCreateView.
        EventBus.getDefault().post(new Constants.UpdateCentreEvent());

        // The instanceof check guards the cast; the support action bar can still be absent, hence
        // the null check.
        if(getActivity() instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) this.getActivity();
            if (appCompatActivity.getSupportActionBar() != null) {
                appCompatActivity.getSupportActionBar().setTitle(R.string.home);
            }
        }
    }

    /**
     * Centre id 1 gets the primary colour; any other id, for example 2, gets the secondary colour.
     */
    public void updateMarqueeTextColor() {
        if (CentreHelper.getSelectedID(getContext()) == 1) {
            marqueeText.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else {
            marqueeText.setTextColor(getResources().getColor(R.color.colorSecondary));
        }
    }

    public void loadAnnouncement() {

        // The centre id is read when the request is made, so the reply matches the centre selected
        // at that moment.
        int centreID = CentreHelper.getSelectedID(getContext());
        ApiAdapter.getInstance().getService().getAnnouncement(centreID).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A non-2xx reply leaves the marquee as it was.
                if (response.isSuccessful()) {
                    if (response.body().get("success").getAsInt() == 1) {
                        // Each announcement overwrites the text and visibility, so only the last
                        // element of the array decides what shows; an empty array leaves the
                        // marquee untouched.
                        for (JsonElement announcement : response.body().get("announcement").getAsJsonArray()) {
                            JsonObject announcementJson = announcement.getAsJsonObject();
                            String message = "";

                            if(announcementJson.has("Message")) {
                                message = announcementJson.get("Message").getAsString();
                            }

                            // A missing or empty Message hides the line instead of showing blank
                            // text.
                            if(message.length() > 0) {
                                marqueeText.setText(message);
                                marqueeText.setVisibility(View.VISIBLE);
                            } else {
                                marqueeText.setVisibility(View.GONE);
                            }
                        }
                    } else{
                        marqueeText.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                marqueeText.setVisibility(View.GONE);
            }
        });
    }

    public void loadCategory() {
        // The indicator is shared with loadTodayClass and loadAds; each shows it and hides it on
        // completion, so the first reply to arrive hides it.
        loadingIndicator.smoothToShow();
        ApiAdapter.getInstance().getService().getClassCategory().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A reply that arrives after the user has left Home has no context to use.
                if (!isAdded()) return;
                if (response.isSuccessful()) {
                    // This fixed fallback applies when the reply lacks CompanyPhone. It is saved
                    // before the success flag is checked, so a 2xx reply with success other than 1
                    // still updates the stored phone.
                    String companyPhone = "+85300000000";
                    if(response.body().has("CompanyPhone"))
                        companyPhone = response.body().get("CompanyPhone").getAsString();
                    SharedPreferencesLibrary.savePreferences(getContext(), "sp_company_phone", companyPhone);

                    // A success value of 1 means the categories are present; any other value shows
                    // the server's message as a toast and keeps the previous categories.
                    if (response.body().get("success").getAsInt() == 1) {
                        // The list is cleared only after a good reply, so failed or rejected calls
                        // keep the previous row.
                        categories.clear();
                        for (JsonElement category : response.body().get("ClassCategory").getAsJsonArray()) {
                            JsonObject categoryJson = category.getAsJsonObject();

                            ClassCategory classCategory = new ClassCategory();
                            classCategory.id = categoryJson.has("ClassCategoryID") ? categoryJson.get("ClassCategoryID").getAsString() : "";
                            classCategory.name = categoryJson.has("Name") ? categoryJson.get("Name").getAsString() : "";
                            classCategory.description = categoryJson.has("Description") ? categoryJson.get("Description").getAsString() : "";
                            classCategory.photoUrl = categoryJson.has("PhotoUrl") ? categoryJson.get("PhotoUrl").getAsString() : "";
                            categories.add(classCategory);
                        }
                        ((MyApplication) getActivity().getApplication()).classCategory.clear();
                        ((MyApplication) getActivity().getApplication()).classCategory.addAll(categories);
                        // Before this notify, the list is also copied into the application-wide
                        // classCategory list. That list is cleared first so its entries do not
                        // pile up across reloads.
                        horizontalGridViewAdaptor.notifyDataSetChanged();
                    } else {
                        String message = response.body().get("message").getAsString();
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }
                // Runs for successful and non-2xx replies alike; the swipe spinner is stopped only
                // if it is running.
                loadingIndicator.smoothToHide();
                if(mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Failures are only logged; the category row keeps its previous contents.
                t.printStackTrace();
                loadingIndicator.smoothToHide();
                if(mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    // 取得今天的 class
    public void loadTodayClass() {
        loadingIndicator.smoothToShow();
        // Today's date, formatted by Constants.todayShortDate, is sent together with the user id
        // and the current centre id.
        String date = Constants.todayShortDate();

        int centreID = CentreHelper.getSelectedID(getContext());

        ApiAdapter.getInstance().getService().getAvailableClassByDate(userId, date,centreID ).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    // Cleared on any 2xx reply, so a reply whose success is not 1 empties the list
                    // and brings up the no-result text.
                    todayClasses.clear();
                    if (response.body().get("success").getAsInt() == 1) {
                        for (JsonElement classSchedule : response.body().get("ClassSchedule").getAsJsonArray()) {
                            JsonObject classScheduleJson = classSchedule.getAsJsonObject();

                            YogaClass yogaClass = new YogaClass();
                            // Each absent key falls back to an empty string; the count fields
                            // below fall back to 0.
                            yogaClass.id = classScheduleJson.has("ClassID") ? classScheduleJson.get("ClassID").getAsString() : "";
                            yogaClass.scheduleId = classScheduleJson.has("ClassScheduleID") ? classScheduleJson.get("ClassScheduleID").getAsString() : "";
                            yogaClass.name = classScheduleJson.has("Name") ? classScheduleJson.get("Name").getAsString() : "";
                            yogaClass.description = classScheduleJson.has("Description") ? classScheduleJson.get("Description").getAsString() : "";
                            yogaClass.photoUrl = classScheduleJson.has("PhotoUrl") ? classScheduleJson.get("PhotoUrl").getAsString() : "";
                            yogaClass.startDate = classScheduleJson.has("StartDate") ? classScheduleJson.get("StartDate").getAsString() : "";
                            yogaClass.endDate = classScheduleJson.has("EndDate") ? classScheduleJson.get("EndDate").getAsString() : "";
                            yogaClass.credit = classScheduleJson.has("Credit") ? classScheduleJson.get("Credit").getAsString() : "";
                            yogaClass.trainerId = classScheduleJson.has("TrainerID") ? classScheduleJson.get("TrainerID").getAsString() : "";
                            yogaClass.trainerName = classScheduleJson.has("TrainerName") ? classScheduleJson.get("TrainerName").getAsString() : "";
                            yogaClass.trainerDescription = classScheduleJson.has("TrainerDescription") ? classScheduleJson.get("TrainerDescription").getAsString() : "";
                            yogaClass.trainerPhone = classScheduleJson.has("TrainerPhone") ? classScheduleJson.get("TrainerPhone").getAsString() : "";
                            yogaClass.trainerPhotoUrl = classScheduleJson.has("TrainerPhotoUrl") ? classScheduleJson.get("TrainerPhotoUrl").getAsString() : "";
                            // A missing Status defaults to 1. The row treats 1 through its default
                            // branch, and tapping it asks to join the class directly.
                            yogaClass.status = classScheduleJson.has("Status") ? classScheduleJson.get("Status").getAsInt() : 1;
                            yogaClass.capacity = classScheduleJson.has("Capacity") ? classScheduleJson.get("Capacity").getAsInt() : 0;
                            yogaClass.studentCount = classScheduleJson.has("ClassUserCount") ? classScheduleJson.get("ClassUserCount").getAsInt() : 0;
                            yogaClass.waitingCount = classScheduleJson.has("ClassUserWaitingCount") ? classScheduleJson.get("ClassUserWaitingCount").getAsInt() : 0;
                            yogaClass.tips = classScheduleJson.has("Tips") ? classScheduleJson.get("Tips").getAsString() : "";

                            todayClasses.add(yogaClass);
                        }
                    }

                    // After each 2xx reply the empty-state text follows the list; after a non-2xx
                    // reply it keeps its previous state.
                    tvNoResult.setVisibility(todayClasses.isEmpty() ? View.VISIBLE : View.GONE);
                }

                // Notified even after a non-2xx reply, when the list was left untouched.
                sectionAdapter.notifyDataSetChanged();
                loadingIndicator.smoothToHide();
                if(mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On failure, both the list and the no-result text stay as they were.
                t.printStackTrace();
                loadingIndicator.smoothToHide();
                if(mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    // 取得 ads
    public void loadAds() {
        loadingIndicator.smoothToShow();
        ApiAdapter.getInstance().getService().getAds().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!isAdded()) return;
                if (response.isSuccessful()) {
                    if (response.body().get("success").getAsInt() == 1) {
                        sliderItems.clear();
                        for (JsonElement ads : response.body().get("Ads").getAsJsonArray()) {
                            JsonObject adsJson = ads.getAsJsonObject();

                            Ads ad = new Ads();
                            ad.id = adsJson.has("AdsID") ? adsJson.get("AdsID").getAsString() : "";
                            // Title, description and URL also treat a JSON null as absent; the id,
                            // image name and ordering only check that the key exists.
                            ad.title = adsJson.has("Title") && !adsJson.get("Title").isJsonNull() ? adsJson.get("Title").getAsString() : "";
                            ad.description = adsJson.has("Description") && !adsJson.get("Description").isJsonNull() ? adsJson.get("Description").getAsString() : "";
                            ad.imageUrlString = adsJson.has("ImageName") ? adsJson.get("ImageName").getAsString() : "";
                            ad.ordering = adsJson.has("Ordering") ? adsJson.get("Ordering").getAsInt() : 0;
                            ad.urlString = (adsJson.has("URL") && !adsJson.get("URL").isJsonNull()) ? adsJson.get("URL").getAsString() : "";
                            sliderItems.add(ad);
                        }

                        // Sorts ascending by ordering; for example, orderings 3, 1, 2 display as
                        // 1, 2, 3. Collections.sort is stable, so ads with equal ordering keep the
                        // server's order.
                        Collections.sort(sliderItems, new Comparator<Ads>() {
                            @Override
                            public int compare(Ads s1, Ads s2) {
                                return s1.ordering - s2.ordering;
                            }
                        });

                        // From the first call on, the adapter holds sliderItems itself, so later
                        // loads clear and refill the list the slider reads before this notify.
                        sliderAdapter.renewItems(sliderItems);
                    } else {
                        String message = response.body().get("message").getAsString();
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            // Runs for successful and non-2xx replies alike, the same as in loadCategory.
            loadingIndicator.smoothToHide();
            if(mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                loadingIndicator.smoothToHide();
                if(mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    // ClassSchedule Section Adaptor
    private class ClassScheduleSection extends StatelessSection {

        /**
         * The same list object as the fragment's todayClasses, assigned once in the constructor.
         */
        List<YogaClass> classes;

        ClassScheduleSection(List<YogaClass> classes) {
            // Supplies one header layout and one per-class row layout to the sectioned adapter.
            super(R.layout.section_simple_header, R.layout.section_class_schedule_item);
            this.classes = classes;
        }

        @Override
        public int getContentItemsTotal() {
            // The row count is the list size; the sectioned adapter adds the header row above
            // these.
            return classes.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // position is the index within this section's items, so it maps directly onto classes.
            final YogaClass yogaClass = classes.get(position);

            itemHolder.classTime.setText(Constants.classDateTimeFormat(yogaClass.startDate, yogaClass.endDate));
            itemHolder.className.setText(yogaClass.name);
            itemHolder.classTrainerName.setText(yogaClass.trainerName);
            // For example, studentCount 8, capacity 10 and waitingCount 2 render the counts as
            // (8/10) and 2.
            itemHolder.attendanceStatus.setText("報名人數：(" + yogaClass.studentCount + "/" + yogaClass.capacity + ") 候補：" + yogaClass.waitingCount);
            itemHolder.classCredit.setText("積分：" + yogaClass.credit);

            // Statuses 0, 2 and 3 each get their own label and colour. Any other value, including
            // 1 and the default from a missing Status key, falls into default, which enables the
            // button. Statuses 2 and 3 disable the button, so its click listener does not fire for
            // them.
            switch (yogaClass.status){
                default:
                    // 未滿 （可以報名加入活動）
                    itemHolder.tvStatus.setText("參加");
                    itemHolder.tvStatus.setTextColor(getResources().getColor(R.color.colorPrimary));
                    itemHolder.viewJoinClass.setBackground(getResources().getDrawable(R.drawable.btn_rounded_corner));
                    itemHolder.viewJoinClass.setEnabled(true);
                    break;

                case 0:
                    // 已滿（可以報名加入候補）
                    itemHolder.tvStatus.setText("已滿");
                    itemHolder.tvStatus.setTextColor(getResources().getColor(R.color.colorBrown));
                    itemHolder.viewJoinClass.setBackground(getResources().getDrawable(R.drawable.btn_rounded_corner_brown));
                    itemHolder.viewJoinClass.setEnabled(true);
                    break;

                case 2:
                    // 已參加（不可再響 home 屆面參加）
                    itemHolder.tvStatus.setText("已參加");
                    itemHolder.tvStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                    itemHolder.viewJoinClass.setBackground(getResources().getDrawable(R.drawable.btn_rounded_corner_green));
                    itemHolder.viewJoinClass.setEnabled(false);
                    break;

                case 3:
                    // 待確認狀態（等待中）
                    itemHolder.tvStatus.setText("等待中");
                    itemHolder.tvStatus.setTextColor(getResources().getColor(R.color.colorTiffany));
                    itemHolder.viewJoinClass.setBackground(getResources().getDrawable(R.drawable.btn_rounded_corner_tiffany));
                    itemHolder.viewJoinClass.setEnabled(false);
                    break;
            }
            // The dialog content is chosen from the status when the button is tapped: status 1
            // leads to joinClass and status 0 leads to joinWaitingClass.
            itemHolder.viewJoinClass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));

                    switch (yogaClass.status){
                        case 1:
                            // 未滿（可以報名加入活動）
                            builder.setMessage("您將會被扣取" + yogaClass.credit + "個積分")
                                    .setTitle("確認參加" + yogaClass.name + "？")
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The row is refreshed by the loadTodayClass call
                                            // inside joinClass, not here.
                                            joinClass(yogaClass, position);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new  DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            break;

                        case 0:
                            builder.setMessage("您將會暫時加入候補，不會被扣取積分直到成功加入活動")
                                    .setTitle("確認參加" + yogaClass.name + "？")
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // As with joinClass, the row updates through the
                                            // reload that joinWaitingClass starts on success.
                                            joinWaitingClass(yogaClass, position);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new  DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            break;

                    }
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            // Opens ClassFragment over Home with add rather than replace, so Home stays beneath it
            // and pressing back returns to it.
            itemHolder.viewClassDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Objects.requireNonNull(getActivity()).getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.content_main, ClassFragment.newInstance(yogaClass.name, yogaClass))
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

            // The header text is fixed; it does not change with the date or the centre.
            headerHolder.tvSectionTitle.setText("即日活動時間");
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            private final View viewClassDetail;
            private final View viewJoinClass;
            private final TextView className;
            private final TextView classTime;
            private final TextView classTrainerName;
            private final TextView attendanceStatus;
            private final TextView classCredit;
            private final TextView tvStatus;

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

            HeaderViewHolder(View view) {
                super(view);

                tvSectionTitle = view.findViewById(R.id.tvSectionTitle);
            }
        }
    }

    // Category Grid Adaptor
    private class GridViewAdaptor extends RecyclerView.Adapter<GridViewAdaptor.ViewHolder>  {

        private Context mContext;
        /**
         * The same list object as the fragment's categories field, so the fragment's
         * clear-and-refill is visible here.
         */
        private List<ClassCategory> categories;

        GridViewAdaptor(Context context, List<ClassCategory> categories) {
            this.mContext = context;
            this.categories = categories;
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        @NonNull
        @Override
        public GridViewAdaptor.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_grid_class, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GridViewAdaptor.ViewHolder holder, int position) {
            final ClassCategory classCategory = categories.get(position);
            holder.title.setText(classCategory.name);

            // Sized from the screen width; for example, a 1080 px wide screen gives a 360 by 540
            // px target that centerCrop fills.
            final int imageViewWidth = Constants.deviceScreenWidth() / 3;
            final int imageViewHeight = Constants.deviceScreenWidth()/ 2;
            Picasso.get().load(classCategory.photoUrl)
                    .centerCrop()
                    .resize(imageViewWidth, imageViewHeight)
                    .transform(new RoundedTransformation(Constants.dpToPx(mContext, 10), 0))
                    .into(holder.poster);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the category when the user taps, using the position captured at bind
                    // time.
                    ClassCategory cc = categories.get(position);
                    CategoryFragment categoryFragment = new CategoryFragment();
                    //passing ClassCategory to next Fragment
                    Bundle args = new Bundle();
                    // The whole category object travels in the arguments bundle under the key
                    // ClassCategory.
                    args.putSerializable("ClassCategory", cc);
                    categoryFragment.setArguments(args);

                    // Added over Home with a fade and placed on the back stack, so back returns to
                    // Home.
                    Objects.requireNonNull(getActivity()).getSupportFragmentManager()
                            .beginTransaction()
                            .setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .add(R.id.content_main, categoryFragment)
                            .addToBackStack(null)
                            .commit();
                }
            });
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            ImageView poster;

            ViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.tvCategoryName);
                poster = view.findViewById(R.id.iv_category_image);
            }
        }
    }

    public void joinClass(YogaClass mClass, int position) {
        // The centre id is read when the user confirms, so the join goes to the centre selected at
        // that moment.
        int centreID = CentreHelper.getSelectedID(getContext());

        // Sends the user id, the schedule id (not the class id) and the centre id.
        ApiAdapter.getInstance().getService().joinClass(userId, mClass.scheduleId, centreID).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!isAdded()) return;
                // A reply with no body is passed to onFailure with an HttpException built from the
                // response, so that case is only logged, the same as a network failure.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.d("JoinClass", response.body().toString());
                // Any success value other than 1 shows the server's message and leaves the list
                // unchanged.
                if (response.body().get("success").getAsInt() != 1) {
                    String message = response.body().get("message").getAsString();
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                } else {
                    ((MyApplication)getActivity().getApplication()).getLatestUserProfile();
                    // On success, the application is asked for the latest user profile, an alarm
                    // is set for this class, and today's list is reloaded so the row shows its new
                    // status.
                    Constants.setAlarm(getContext(), mClass);
                    loadTodayClass();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Follows the same flow as joinClass against the waiting-list endpoint. On success it sets the
     * alarm and reloads the list but does not request the user profile.
     */
    public void joinWaitingClass(YogaClass mClass, int position) {
        int centreID = CentreHelper.getSelectedID(getContext());

        ApiAdapter.getInstance().getService().joinWaitingClass(userId, mClass.scheduleId, centreID).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!isAdded()) return;
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.d("JoinWaitingClass", response.body().toString());
                if (response.body().get("success").getAsInt() != 1) {
                    String message = response.body().get("message").getAsString();
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                } else {
                    Constants.setAlarm(getContext(), mClass);
                    loadTodayClass();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
            }
        });

    }

    /**
     * Feeds Ads into the auto image slider; each page shows an ad image and opens its detail
     * screen when tapped.
     */
    public class SliderAdapter extends SliderViewAdapter<SliderAdapter.SliderAdapterVH> {

        /**
         * Starts as its own empty list, so getCount returns 0 before the first renewItems.
         */
        private List<Ads> mSliderItems = new ArrayList<>();
        private Context context;

        public SliderAdapter(Context context) {
            this.context = context;
        }

        public void renewItems(List<Ads> sliderItems) {
            // Keeps the caller's list reference rather than copying it, so the caller's later
            // changes show here after the next notify.
            this.mSliderItems = sliderItems;
            notifyDataSetChanged();
        }

        /**
         * List.remove throws IndexOutOfBoundsException for a position outside the list.
         */
        public void deleteItem(int position) {
            this.mSliderItems.remove(position);
            notifyDataSetChanged();
        }

        public void addItem(Ads sliderItem) {
            this.mSliderItems.add(sliderItem);
            notifyDataSetChanged();
        }

        @Override
        public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_slider_layout_item, null);
            return new SliderAdapterVH(inflate);
        }

        @Override
        public void onBindViewHolder(SliderAdapterVH viewHolder, final int position) {

            Ads sliderItem = mSliderItems.get(position);
            final int imageViewWidth = Constants.deviceScreenWidth();
            // The integer division runs before the multiply; for example, a width of 1080 gives
            // 1080/16 = 67, then 67*9 = 603 px, slightly under the exact 607.5.
            final int imageViewHeight = imageViewWidth / 16 * 9;
            Picasso.get().load(sliderItem.imageUrlString).
                    centerCrop()
                    .resize(imageViewWidth, imageViewHeight)
                    .into(viewHolder.imageViewBackground);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the ad from the current list when the user taps, using the bound
                    // position.
                    AdsDetailFragment aDetailFragment = AdsDetailFragment.newInstance(mSliderItems.get(position));
                    Objects.requireNonNull(getActivity()).getSupportFragmentManager()
                            .beginTransaction()
                            .setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .add(R.id.content_main, aDetailFragment)
                            .addToBackStack(null)
                            .commit();
                }
            });
        }

        @Override
        public int getCount() {
            // The page count follows whichever list renewItems last stored.
            return mSliderItems.size();
        }

        class SliderAdapterVH extends SliderViewAdapter.ViewHolder {

            /**
             * Holds the inflated page view, assigned in the constructor.
             */
            View itemView;
            ImageView imageViewBackground;

            public SliderAdapterVH(View itemView) {
                super(itemView);
                imageViewBackground = itemView.findViewById(R.id.iv_auto_image_slider);
                this.itemView = itemView;
            }
        }
    }
}
