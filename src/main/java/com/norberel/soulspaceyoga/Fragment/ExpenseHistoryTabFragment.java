/*
 * Shows the signed-in user's credit history as one list, filled by a single network request made
 * when the view is created. onCreateView builds an empty credits list, wraps that same instance in
 * a CreditHistorySection, and attaches the section to the RecyclerView before the request is
 * enqueued. The Retrofit callback later refills the list in place and notifies the adapter, so the
 * section shows the new rows without being rebuilt. Each row's labels, sign and colour depend on
 * the credit's attendance value, and the loading indicator and no-result view reflect how the
 * request ended.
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

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norberel.soulspaceyoga.Decorators.SimpleDividerItemDecoration;
import com.norberel.soulspaceyoga.Helpers.CentreHelper;
import com.norberel.soulspaceyoga.Model.Centre;
import com.norberel.soulspaceyoga.Model.Credit;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 */
public class ExpenseHistoryTabFragment extends Fragment
{
    /**
     * Holds the one CreditHistorySection; the callback calls notifyDataSetChanged on it after
     * refilling the list.
     */
    private SectionedRecyclerViewAdapter sectionAdapter;
    /**
     * Shared by reference with the section built in onCreateView. The callback changes this list's
     * contents, so assigning a new list here would leave the section showing the old one.
     */
    private List<Credit> credits;
    private AVLoadingIndicatorView loadingIndicator;
    private View noResult;

    public ExpenseHistoryTabFragment()
    {
        // Required empty public constructor
    }
    /**
     * Attaches an empty arguments bundle; onCreateView reads no arguments.
     */
    public static ExpenseHistoryTabFragment newInstance()
    {
        Bundle args = new Bundle();
        ExpenseHistoryTabFragment fragment = new ExpenseHistoryTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_reload_history_tab, container, false);

        setHasOptionsMenu(true);

        // Created before the section so that the section and the callback hold the same instance.
        credits = new ArrayList<>();

        sectionAdapter = new SectionedRecyclerViewAdapter();
        sectionAdapter.addSection(new CreditHistorySection(credits));

        RecyclerView recyclerView = rootView.findViewById(R.id.rvPaymentHistory);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        recyclerView.setAdapter(sectionAdapter);

        noResult = rootView.findViewById(R.id.noResult);

        loadingIndicator = rootView.findViewById(R.id.loadingIndicator);
        // Stays visible until onResponse or onFailure hides it.
        loadingIndicator.smoothToShow();

        // The user ID saved under "sp_userid" is passed unchanged to the credit-history call.
        String userId = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");
        Call<JsonObject> callCreditHistory = ApiAdapter.getInstance().getService().getCreditHistory(userId);
        callCreditHistory.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
            {
                // A reply that arrives after the user has left has no context to use.
                if (!isAdded()) return;
                // Retrofit leaves body() null for a non-2xx status. That case goes through
                // onFailure with an HttpException built from the response, so it gets the same
                // no-result view and failure toast as a network error.
                if (response.body() == null)
                {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.d("Get Credit History", response.body().toString());
                // A success value of 1 means CreditHistory can be read. Any other value shows the
                // server's message field as a toast and the no-result view.
                if (response.body().get("success").getAsInt() == 1)
                {
                    JsonArray usercredits = response.body().getAsJsonArray("CreditHistory");

                    // When CreditHistory is empty, the list and adapter are left untouched, and
                    // an empty list shows the no-result view.
                    if (!usercredits.isJsonNull() && usercredits.size()>0)
                    {
                        // Cleared just before refilling, so a second response replaces the rows
                        // instead of appending to them.
                        credits.clear();
                        for (JsonElement creditElement : usercredits)
                        {
                            JsonObject creditObject = creditElement.getAsJsonObject();
                            Credit credit = new Credit();
                            // A missing key falls back to "" for text fields, 0 for Attendance and
                            // 1 for CentreID.
                            credit.referenceId = creditObject.has("ReferenceID")?creditObject.get("ReferenceID").getAsString():"";
                            credit.className = creditObject.has("ClassName")?creditObject.get("ClassName").getAsString():"";
                            credit.startDate = creditObject.has("StartDate")?creditObject.get("StartDate").getAsString():"";
                            credit.attendance = creditObject.has("Attendance")?creditObject.get("Attendance").getAsInt():0;
                            credit.credit = creditObject.has("Credit")?creditObject.get("Credit").getAsString():"";
                            credit.createdDate = creditObject.has("CreatedDate")?creditObject.get("CreatedDate").getAsString():"";
                            credit.updatedDate = creditObject.has("UpdatedDate")?creditObject.get("UpdatedDate").getAsString():"";
                            credit.centreId = creditObject.has("CentreID")?creditObject.get("CentreID").getAsInt():1;
                            credits.add(credit);
                        }
                        // Redraws the single section after the shared list has been refilled in
                        // place.
                        sectionAdapter.notifyDataSetChanged();
                    }
                    // Checked after any refill, so one or more credits hide the view (for example,
                    // 2 credits give GONE) and an empty list shows it.
                    noResult.setVisibility(credits.isEmpty() ? View.VISIBLE : View.GONE);
                    loadingIndicator.smoothToHide();
                }
                else
                {
                    noResult.setVisibility(View.VISIBLE);
                    loadingIndicator.smoothToHide();
                    Toast.makeText(getContext(), response.body().get("message").getAsString(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                t.printStackTrace();
                if (!isAdded()) return;
                noResult.setVisibility(View.VISIBLE);
                loadingIndicator.smoothToHide();
                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
            }
        });

        return rootView;
    }

    /**
     * A single section with no header or footer. getContentItemsTotal reads the size of the shared
     * list on every call, so rows added later by the callback appear after a notify. The class is
     * non-static because onBindItemViewHolder uses the fragment's getContext and getResources.
     */
    public class CreditHistorySection extends StatelessSection
    {
        List<Credit> credits;

        CreditHistorySection(List<Credit> credits)
        {
            super(R.layout.section_credit_history_item);
            this.credits = credits;
        }

        @Override
        public int getContentItemsTotal()
        {
            return credits.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view)
        {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // The position is within this section, and the section is the adapter's only one.
            Credit credit = credits.get(position);

            // Both dates are parsed inside one try. If UpdatedDate fails to parse, including the
            // "" default, both date labels stay empty. The rest of the row still binds because
            // the exception is caught here.
            itemHolder.creditDate.setText("");
            itemHolder.classDate.setText("");
            try
            {
                Calendar cal = Calendar.getInstance();
                // sdf parses the server's year-month-day hour:minute:second text. sdf2 re-renders
                // it with literal year, month and day markers, a day of month without zero
                // padding, no seconds and a trailing space.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy'年'MM'月'd'日' HH:mm ", Locale.getDefault());

                cal.setTime(Objects.requireNonNull(sdf.parse(credit.updatedDate)));
                // UpdatedDate fills the top label. Its prefix depends only on whether attendance
                // is 3.
                String cancelDateStr = (credit.attendance == 3?"取消日期: ":"報名日期: ")+sdf2.format(cal.getTime());
                itemHolder.creditDate.setText(cancelDateStr);

                // StartDate is parsed only after UpdatedDate has succeeded, and it fills the
                // class-date label.
                cal.setTime(Objects.requireNonNull(sdf.parse(credit.startDate)));
                String startDateStr = String.format("%s%s", "課程日期: ", sdf2.format(cal.getTime()));
                itemHolder.classDate.setText(startDateStr);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Attendance 3 gets the 取消 name prefix, a "+" credit and green text. Every other value
            // gets the 報名 prefix, a "-" credit and primary-colour text. Both branches set all
            // three colours, so a recycled holder never keeps the other branch's colours.
            if (credit.attendance == 3)
            {
                itemHolder.className.setText(String.format("%s%s", "取消: ", credit.className));
                itemHolder.classCredit.setText(String.format("%s%s", "返回積分值: +", credit.credit));
                itemHolder.className.setTextColor(getResources().getColor(R.color.colorGreen));
                itemHolder.classDate.setTextColor(getResources().getColor(R.color.colorGreen));
                itemHolder.classCredit.setTextColor(getResources().getColor(R.color.colorGreen));
            }
            else
            {
                itemHolder.className.setText(String.format("%s%s", "報名: ", credit.className));
                itemHolder.classCredit.setText(String.format("%s%s", "扣取積分值: -", credit.credit));
                itemHolder.className.setTextColor(getResources().getColor(R.color.colorPrimary));
                itemHolder.classDate.setTextColor(getResources().getColor(R.color.colorPrimary));
                itemHolder.classCredit.setTextColor(getResources().getColor(R.color.colorPrimary));
            }

            // The reference ID is appended as is, so a missing ReferenceID leaves only the prefix.
            itemHolder.refNo.setText("參考編號#: "+credit.referenceId);

            // A centre ID that CentreHelper cannot resolve shows a blank name.
            Centre centre = CentreHelper.getCentreWithID(getContext(), credit.centreId);
            itemHolder.centreName.setText(centre != null ? centre.name : "");
        }

        /**
         * Caches the six row TextViews once per inflated row, so binding does no view lookups.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView creditDate;
            private final TextView className;
            private final TextView classDate;
            private final TextView classCredit;
            private final TextView refNo;
            private final TextView centreName;

            ItemViewHolder(View itemView) {
                super(itemView);
                creditDate = itemView.findViewById(R.id.tvDate);
                className = itemView.findViewById(R.id.tvClassName);
                classDate = itemView.findViewById(R.id.tvClassDate);
                classCredit = itemView.findViewById(R.id.tvCredit);
                refNo = itemView.findViewById(R.id.tvReferenceNo);
                centreName = itemView.findViewById(R.id.tvCentre);
            }
        }
    }
}
