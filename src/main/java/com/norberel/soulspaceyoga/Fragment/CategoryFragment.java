/*
 * Shows one yoga class category as a header, with the category's photo, name and description and
 * its phone and schedule buttons, followed by the upcoming classes fetched for the current user
 * and the selected centre. onCreateView reads the category from the arguments and wraps a single
 * list in one sectioned adapter. The fetch callback clears and refills that list in place, and the
 * first load starts right away. Each class row opens a detail page or, depending on its status, a
 * confirmation dialog that joins the class or its waiting list. The phone button passes through a
 * confirmation dialog and a CALL_PHONE permission check before a call is placed.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.Decorators.SimpleDividerItemDecoration;
import com.norberel.soulspaceyoga.Helpers.CentreHelper;
import com.norberel.soulspaceyoga.Model.ClassCategory;
import com.norberel.soulspaceyoga.Model.YogaClass;
import com.norberel.soulspaceyoga.MyApplication;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Hosting activity must have a container with id content_main, because the detail and schedule
 * fragments are added into it on top of this one.
 */
public class CategoryFragment extends Fragment {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AVLoadingIndicatorView loadingIndicator;
    private SectionedRecyclerViewAdapter sectionAdapter;
    /**
     * Set from the arguments in onCreateView; the header, the toolbar title and every request use
     * it, so none of them may run before the view is created.
     */
    private ClassCategory classCategory;
    /**
     * The same list object is handed to CategorySection, so the fetch callback must clear and add
     * to it rather than assign a new list; a new list would leave the adapter showing stale rows.
     */
    private List<YogaClass> classes;

    /**
     * Request code that onRequestPermissionsResult matches so it can tell this CALL_PHONE request
     * apart from others.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;

    public CategoryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_category, container, false);

        // Precondition: the arguments bundle must hold a Serializable ClassCategory under this
        // key, the same key that the schedule button later passes to ClassScheduleFragment.
        classCategory = (ClassCategory) getArguments().getSerializable("ClassCategory");
        classes = new ArrayList<>();
        sectionAdapter = new SectionedRecyclerViewAdapter();
        // A single section renders both the category header and the class rows, so the header can
        // also show the empty-list message.
        sectionAdapter.addSection(new CategorySection(classCategory, classes));

        loadingIndicator = view.findViewById(R.id.loadingIndicator);

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // A pull to refresh starts a new fetch; the spinner is stopped inside the fetch callbacks,
        // not here.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCategoryUpcomingClass();
            }

        });

        RecyclerView classRecyclerView = view.findViewById(R.id.classRecyclerView);
        classRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Draws a divider between rows using the project's decorator.
        classRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        classRecyclerView.setAdapter(sectionAdapter);

        // The list starts empty, so until the first reply arrives the header shows the no-result
        // text under the loading indicator.
        loadCategoryUpcomingClass();
        return view;
    }

    /**
     * Delivered on the main thread, so the fetch can touch the loading indicator and views
     * directly; the event is received only between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateCentreEvent(Constants.UpdateCentreEvent event) {
        loadCategoryUpcomingClass();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration is paired with the unregister in onStop, so events reach the fragment only
        // while it is visible and a stopped fragment is not held by the bus.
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
        // The title is set only when the host is an AppCompatActivity with a support action bar;
        // in any other case it is left unchanged.
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(classCategory.name);
            }
        }
    }

    /**
     * Shared by opening, swipe refresh, centre change events and successful joins; every
     * response or failure hides the indicator and ends a running swipe refresh.
     */
    public void loadCategoryUpcomingClass() {
        loadingIndicator.smoothToShow();

        // The user id and centre id are read on each call, so a reload after a centre change sends
        // the newly selected centre.
        String user_id = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");

        int centreId = CentreHelper.getSelectedID(getContext());


        // Retrofit runs the request in the background and, on Android, delivers both callbacks on
        // the main thread, so the callbacks update views without posting.
        ApiAdapter.getInstance().getService()
                .getClassUpcoming(user_id, classCategory.id, centreId)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // A reply that arrives after the user has left has no context to use.
                        if (!isAdded()) return;
                        // A missing body, for example an HTTP error status, is turned into an
                        // HttpException and sent down the failure path, so the user sees the same
                        // failure toast.
                        if (response.body() == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Log.d("GetStringUpcoming", response.body().toString());

                        // Cleared before the success check, so a reply with success other than 1
                        // leaves the list empty and the header shows the no-result text next to
                        // the server's message.
                        classes.clear();
                        if (response.body().get("success").getAsInt() != 1) {
                            String message = response.body().get("message").getAsString();
                            Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            // A reply without ClassSchedule, or with an empty array, also leaves
                            // the list empty, with no message.
                            JsonArray classScheduleArray = response.body().has("ClassSchedule") ? response.body().get("ClassSchedule").getAsJsonArray() : null;
                            // Each missing field falls back to a default: strings to "", counts
                            // and capacity to 0, and status to 1, which the rows treat as open for
                            // joining.
                            if (classScheduleArray != null && classScheduleArray.size() > 0) {
                                for (JsonElement element : classScheduleArray) {
                                    JsonObject object = element.getAsJsonObject();
                                    YogaClass aClass = new YogaClass();
                                    aClass.id = object.has("ClassID") ? object.get("ClassID").getAsString() : "";
                                    aClass.scheduleId = object.has("ClassScheduleID") ? object.get("ClassScheduleID").getAsString() : "";
                                    aClass.name = object.has("Name") ? object.get("Name").getAsString() : "";
                                    aClass.description = object.has("Description") ? object.get("Description").getAsString() : "";
                                    aClass.startDate = object.has("StartDate") ? object.get("StartDate").getAsString() : "";
                                    aClass.endDate = object.has("EndDate") ? object.get("EndDate").getAsString() : "";
                                    aClass.photoUrl = object.has("PhotoUrl") ? object.get("PhotoUrl").getAsString() : "";
                                    aClass.credit = object.has("Credit") ? object.get("Credit").getAsString() : "";
                                    // Status drives the row badge and the join dialog: 0 is full,
                                    // 1 is open, 2 is already joined and 3 is waiting.
                                    aClass.status = object.has("Status") ? object.get("Status").getAsInt() : 1;
                                    aClass.trainerId = object.has("TrainerID") ? object.get("TrainerID").getAsString() : "";
                                    aClass.trainerName = object.has("TrainerName") ? object.get("TrainerName").getAsString() : "";
                                    aClass.trainerDescription = object.has("TrainerDescription") ? object.get("TrainerDescription").getAsString() : "";
                                    aClass.trainerPhotoUrl = object.has("TrainerPhotoUrl") ? object.get("TrainerPhotoUrl").getAsString() : "";
                                    aClass.trainerPhone = object.has("TrainerPhone") ? object.get("TrainerPhone").getAsString() : "";
                                    aClass.capacity = object.has("Capacity") ? object.get("Capacity").getAsInt() : 0;
                                    aClass.studentCount = object.has("ClassUserCount") ? object.get("ClassUserCount").getAsInt() : 0;
                                    aClass.waitingCount = object.has("ClassUserWaitingCount") ? object.get("ClassUserWaitingCount").getAsInt() : 0;
                                    aClass.tips = object.has("Tips") ? object.get("Tips").getAsString() : "";

                                    classes.add(aClass);
                                }
                            }

                        }

                        // Rebinds the header as well as the rows, which refreshes the no-result
                        // text visibility.
                        sectionAdapter.notifyDataSetChanged();
                        loadingIndicator.smoothToHide();
                        if (mSwipeRefreshLayout.isRefreshing()) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // The trace is printed before the isAdded check, so a failure is logged
                        // even after the user has left the screen.
                        t.printStackTrace();
                        if (!isAdded()) return;
                        // Failures, including the HttpException built from a missing body, show
                        // one generic message and leave the current list in place.
                        Toast toast = Toast.makeText(getContext(), getString(R.string.failure), Toast.LENGTH_SHORT);
                        toast.show();
                        loadingIndicator.smoothToHide();
                        if (mSwipeRefreshLayout.isRefreshing()) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    public String getCategoryName() {
        // Returns null when called before onCreateView has read the arguments.
        return classCategory != null ? classCategory.name : null;
    }

    /**
     * Checks the permission first: when it is granted, the call starts at once; otherwise the
     * system prompt is shown and the result arrives in onRequestPermissionsResult.
     */
    private void permissionChecking() {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {

            // After an earlier denial the reason is shown first; the permission is asked for again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.CALL_PHONE)) {
                Toast.makeText(getContext(), "撥打聯絡號碼需要電話權限", Toast.LENGTH_SHORT).show();
            }

            // Using the fragment's requestPermissions, not the activity's, sends the result back
            // to this fragment's onRequestPermissionsResult.
            requestPermissions(
                    new String[]{Manifest.permission.CALL_PHONE},
                    MY_PERMISSIONS_REQUEST_CALL_PHONE);
        } else {
            //positive situation
            showCall();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only this fragment's CALL_PHONE request is handled; a denial or a cancelled prompt does
        // nothing, so the user has to tap the phone button again.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showCall();
                }
                return;
            }
        }
    }

    public void showCall() {
        String tel = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_company_phone");
        // ACTION_CALL starts dialling without the dialer's confirmation and needs CALL_PHONE to be
        // granted; in this class it is reached only from the two granted paths.
        Intent intent = new Intent(Intent.ACTION_CALL);
        // The number is the company phone read from shared preferences, prefixed with the tel:
        // scheme, for example "tel:" plus 0212345678 gives tel:0212345678.
        intent.setData(Uri.parse("tel:" + tel));
        startActivity(intent);
    }


    /**
     * Joining is confirmed by the dialog on an open row, whose text tells the user that the
     * class's credits will be deducted.
     */
    public void joinClass(final YogaClass mClass) {
        String user_id = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");
        int centreId = CentreHelper.getSelectedID(getContext());
        ApiAdapter.getInstance().getService()
                .joinClass(user_id, mClass.scheduleId, centreId)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Like the list fetch, a reply for a fragment that is no longer attached
                        // is dropped.
                        if (!isAdded()) return;
                        if (response.body() == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Log.d("JoinClass", response.body().toString());
                        if (response.body().get("success").getAsInt() != 1) {
                            String message = response.body().get("message").getAsString();
                            Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            ((MyApplication) getActivity().getApplication()).getLatestUserProfile();
                            Constants.setAlarm(getContext(), mClass);
                            loadCategoryUpcomingClass();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // A network failure is only logged: no toast appears and the list is not
                        // reloaded, so the row keeps its old status.
                        t.printStackTrace();
                    }
                });
    }

    /**
     * Used for full classes; the dialog text says that no credits are taken until the user is
     * admitted, which is why the profile is not refreshed here as it is in joinClass.
     */
    public void joinWaitingClass(final YogaClass mClass) {
        String user_id = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");
        int centreId = CentreHelper.getSelectedID(getContext());
        ApiAdapter.getInstance().getService()
                .joinWaitingClass(user_id, mClass.scheduleId, centreId)
                .enqueue(new Callback<JsonObject>() {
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
                            Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            // An alarm is set for the class even though the user is only on the
                            // waiting list.
                            Constants.setAlarm(getContext(), mClass);
                            loadCategoryUpcomingClass();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
    }

    /**
     * Inner (non-static) class so it can reach the fragment's resources, its activity and its join
     * and permission methods.
     */
    public class CategorySection extends StatelessSection {

        ClassCategory category;
        List<YogaClass> classes;

        CategorySection(ClassCategory category, List<YogaClass> classes) {
            // The first layout is used for the single header row and the second for each class
            // row.
            super(R.layout.section_category_header, R.layout.section_class_schedule_item);

            this.category = category;
            this.classes = classes;
        }

        @Override
        public int getContentItemsTotal() {
            // Reads the shared list's size, so after notifyDataSetChanged the row count follows
            // whatever the last fetch put in the list.
            return classes.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // The position is relative to this section's items, so it indexes the list directly
            // without subtracting the header row.
            final YogaClass yogaClass = classes.get(position);

            itemHolder.classTime.setText(Constants.classDateTimeFormat(yogaClass.startDate, yogaClass.endDate));
            itemHolder.className.setText(yogaClass.name);
            itemHolder.classTrainerName.setText(yogaClass.trainerName);
            // Builds the sign-up text, for example 5 joined of 20 places and 2 waiting gives
            // 報名人數：(5/20) 候補：2.
            String formattedAttendance = "報名人數：(" + yogaClass.studentCount + "/" + yogaClass.capacity + ")" + " 候補：" + yogaClass.waitingCount;
            itemHolder.tvAttendanceStatus.setText(formattedAttendance);
            String formattedCredit = "積分：" + yogaClass.credit;
            itemHolder.classCredit.setText(formattedCredit);

            // Status 0 keeps the button enabled so a full class can still be joined through its
            // waiting list, while 2 and 3 disable it.
            switch (yogaClass.status) {
                case 0:
                    //已滿
                    itemHolder.tvStatus.setText("已滿");
                    itemHolder.tvStatus.setTextColor(getResources().getColor(R.color.colorBrown));
                    itemHolder.viewJoinClass.setBackground(getResources().getDrawable(R.drawable.btn_rounded_corner_brown));
                    itemHolder.viewJoinClass.setEnabled(true);
                    break;
                // Default comes before case 2 in the source, but Java tries every case label
                // first, so only 1 and values other than 0, 2 and 3 reach it.
                default:
                    //尚可報名
                    itemHolder.tvStatus.setText("參加");
                    itemHolder.tvStatus.setTextColor(getResources().getColor(R.color.colorPrimary));
                    itemHolder.viewJoinClass.setBackground(getResources().getDrawable(R.drawable.btn_rounded_corner));
                    itemHolder.viewJoinClass.setEnabled(true);
                    break;
                case 2:
                    //已報名
                    itemHolder.tvStatus.setText("已參加");
                    itemHolder.tvStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                    itemHolder.viewJoinClass.setBackground(getResources().getDrawable(R.drawable.btn_rounded_corner_green));
                    itemHolder.viewJoinClass.setEnabled(false);
                    break;
                case 3:
                    //排隊中
                    itemHolder.tvStatus.setText("等待中");
                    itemHolder.tvStatus.setTextColor(getResources().getColor(R.color.colorTiffany));
                    itemHolder.viewJoinClass.setBackground(getResources().getDrawable(R.drawable.btn_rounded_corner_tiffany));
                    itemHolder.viewJoinClass.setEnabled(false);
                    break;
            }

            itemHolder.viewClassDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail fragment is added over this one and put on the back stack, so
                    // pressing back returns to this list.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_main, ClassFragment.newInstance(category.name, yogaClass))
                            .addToBackStack(null).commit();
                }
            });

            itemHolder.viewJoinClass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    // Chooses the request by status: 1 asks to confirm a direct join that costs
                    // credits, and 0 asks to confirm joining the waiting list.
                    switch (yogaClass.status) {
                        case 1:
                            builder.setMessage("您將會被扣取" + yogaClass.credit + "個積分")
                                    .setTitle("確認參加" + yogaClass.name + "？")
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            joinClass(yogaClass);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            break;
                        case 0:
                            //排隊
                            builder.setMessage("您將會暫時加入候補，不會被扣取積分直到成功加入活動")
                                    .setTitle("確認參加" + yogaClass.name + "？")
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            joinWaitingClass(yogaClass);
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
                    // The dialog is built and shown outside the switch; rows with status 2 or 3
                    // never get here because their button is disabled.
                    AlertDialog dialog = builder.create();
                    dialog.show();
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

            ViewGroup.LayoutParams headerParams = headerHolder.ivCategoryPhoto.getLayoutParams();
            // The header image is half as tall as the screen is wide, for example 1080 pixels wide
            // gives 540 tall.
            headerParams.height = Constants.deviceScreenWidth() / 2;
            headerHolder.ivCategoryPhoto.setLayoutParams(headerParams);
            // Picasso resizes to the same screen width by half width and center-crops, so the
            // bitmap fills the sized view without distortion.
            Picasso.get().load(category.photoUrl)
                    .resize(Constants.deviceScreenWidth(), Constants.deviceScreenWidth() / 2)
                    .centerCrop()
                    .into(headerHolder.ivCategoryPhoto);
            headerHolder.tvCategoryName.setText(category.name);
            // Removing the longer sequence first matters: "a\r\n\tb" becomes "ab", while replacing
            // "\r\n" first would leave "a\tb".
            String replacedDescription = category.description.replace("\r\n\t", "")
                    .replace("\r\n", "");
            // The description is rendered as HTML, so markup sent by the server is shown as
            // formatted text.
            headerHolder.tvCategoryDescription.setText(Html.fromHtml(replacedDescription));

            // The header is rebound on each notifyDataSetChanged, which keeps the no-result text
            // in step with the latest fetch.
            if(classes.size() == 0) {
                headerHolder.tvNoResult.setVisibility(View.VISIBLE);

            } else {
                headerHolder.tvNoResult.setVisibility(View.GONE);
            }

            headerHolder.btnPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("是否確認撥打聯絡號碼？")
                            .setTitle("聯絡號碼")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Only after the user confirms is the permission checked, so
                                    // the system prompt never appears without a tap on OK.
                                    permissionChecking();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            headerHolder.btnSchedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The schedule page is given the same category under the ClassCategory key
                    // that this fragment reads in onCreateView.
                    Fragment fragment = new ClassScheduleFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ClassCategory", category);
                    fragment.setArguments(bundle);
                    // Added with a fade and put on the back stack, so back returns to this
                    // category page.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .add(R.id.content_main, fragment)
                            .addToBackStack(null).commit();
                }
            });
        }

        /**
         * Holds each row's views, found once when the row view is created, so binding a row does
         * not search the layout again.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            private final TextView classTime;
            private final TextView className;
            private final TextView classTrainerName;
            private final TextView classCredit;
            private final TextView tvAttendanceStatus;
            private final TextView tvStatus;
            private final View viewClassDetail;
            private final View viewJoinClass;

            ItemViewHolder(View itemView) {
                super(itemView);

                viewClassDetail = itemView.findViewById(R.id.viewClassDetail);
                viewJoinClass = itemView.findViewById(R.id.joinClass);
                classTime = itemView.findViewById(R.id.tvClassTime);
                className = itemView.findViewById(R.id.tvClassName);
                classTrainerName = itemView.findViewById(R.id.tvTrainerName);
                classCredit = itemView.findViewById(R.id.tvCredit);
                tvAttendanceStatus = itemView.findViewById(R.id.tvAttendanceStatus);
                tvStatus = itemView.findViewById(R.id.tvStatus);
            }
        }

        /**
         * Holds the header's views, found once, which onBindHeaderViewHolder fills and wires on
         * every bind.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final Button btnSchedule;
            private final Button btnPhone;
            private final ImageView ivCategoryPhoto;
            private final TextView tvCategoryName;
            private final TextView tvCategoryDescription;
            private final TextView tvNoResult;

            HeaderViewHolder(View itemView) {
                super(itemView);

                ivCategoryPhoto = itemView.findViewById(R.id.ivClassCategoryImage);
                tvCategoryName = itemView.findViewById(R.id.tvCategoryName);
                tvCategoryDescription = itemView.findViewById(R.id.tvCategoryDescription);
                tvNoResult = itemView.findViewById(R.id.tvNoResult);

                btnSchedule = itemView.findViewById(R.id.btnSchedule);
                btnPhone = itemView.findViewById(R.id.btnPhone);
            }
        }
    }

}
