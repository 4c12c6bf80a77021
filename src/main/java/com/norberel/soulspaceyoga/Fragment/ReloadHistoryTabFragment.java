/*
 * Shows the signed-in user's payment history, fetched once each time the view is created for the
 * user id kept in shared preferences. onCreateView builds the adapter with one
 * PaymentHistorySection tied to the payments list before the request goes out. The reply callback
 * then clears and refills that same list object and tells the adapter the data changed. Each row
 * shows the formatted payment date, a credit line whose wording and colour depend on the Positive
 * flag, the reference number and the centre name from CentreHelper.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norberel.soulspaceyoga.Decorators.SimpleDividerItemDecoration;
import com.norberel.soulspaceyoga.Helpers.CentreHelper;
import com.norberel.soulspaceyoga.Model.Centre;
import com.norberel.soulspaceyoga.Model.Payment;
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

public class ReloadHistoryTabFragment extends Fragment {

    private SectionedRecyclerViewAdapter sectionAdapter;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * The section keeps a reference to this exact list, so it must be changed in place with clear
     * and add, never reassigned, or the rows would not update.
     */
    private List<Payment> payments;
    private View noResult;

    public static ReloadHistoryTabFragment newInstance() {
        Bundle args = new Bundle();
        ReloadHistoryTabFragment fragment = new ReloadHistoryTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.fragment_reload_history_tab,container,false);
        setHasOptionsMenu(true);

        payments = new ArrayList<>();
        sectionAdapter = new SectionedRecyclerViewAdapter();
        // The section is attached while the list is still empty, so it shows zero rows until the
        // reply fills the list.
        sectionAdapter.addSection(new PaymentHistorySection(payments));
        RecyclerView recyclerView = view.findViewById(R.id.rvPaymentHistory);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        recyclerView.setAdapter(sectionAdapter);
        noResult = view.findViewById(R.id.noResult);

        loadingIndicator = view.findViewById(R.id.loadingIndicator);
        loadingIndicator.smoothToShow();
        // The stored user id under "sp_userid" is the only input to the request.
        String userID = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");

        ApiAdapter.getInstance().getService().getPaymentHistory(userID).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                // A reply that arrives after the user has left has no context to use.
                if (!isAdded()) return;
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.d("Get Payment History", response.body().toString());

                // When success is not 1, the server's "message" is shown as a toast, the empty
                // view is made visible and the list is left as it was.
                if ( response.body().get("success").getAsInt() != 1 ) {
                    noResult.setVisibility(View.VISIBLE);
                    loadingIndicator.smoothToHide();
                    Toast.makeText(getContext(), response.body().get("message").getAsString(), Toast.LENGTH_SHORT).show();
                    return;
                }

                JsonArray paymentHistory = response.body().getAsJsonArray("UserPayment");

                // The list is cleared and refilled only for a non-empty array, so an empty
                // "UserPayment" array leaves the list empty, since it was created empty in
                // onCreateView.
                if ( !paymentHistory.isJsonNull() && paymentHistory.size() > 0) {
                    payments.clear();

                    for ( JsonElement element : paymentHistory ) {
                        JsonObject jsonObj = element.getAsJsonObject();

                        Payment payment = new Payment();
                        payment.id = jsonObj.has("UserPaymentID") ? jsonObj.get("UserPaymentID").getAsString() : "";
                        payment.referenceId = jsonObj.has("ReferenceID") ? jsonObj.get("ReferenceID").getAsString() : "";
                        payment.amount = jsonObj.has("Amount") ? jsonObj.get("Amount").getAsString() : "";
                        payment.credit = jsonObj.has("Credit") ? jsonObj.get("Credit").getAsString() : "";
                        payment.paymentDate = jsonObj.has("PaymentDate") ? jsonObj.get("PaymentDate").getAsString() : "";
                        // A missing Positive defaults to 1, so such a row is drawn as a credit
                        // gain in black.
                        payment.positive = jsonObj.has("Positive") ? jsonObj.get("Positive").getAsInt() : 1;
                        // A missing CentreID defaults to 1, which is then looked up like any other
                        // centre id.
                        payment.centreId = jsonObj.has("CentreID") ? jsonObj.get("CentreID").getAsInt() : 1;

                        payments.add(payment);
                    }

                    sectionAdapter.notifyDataSetChanged();
                }

                // Visibility follows the list itself, so an empty reply array still shows
                // noResult.
                noResult.setVisibility(payments.isEmpty() ? View.VISIBLE : View.GONE);
                loadingIndicator.smoothToHide();
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                t.printStackTrace();
                if (!isAdded()) return;
                // On failure, the empty view is shown even if rows are already listed.
                noResult.setVisibility(View.VISIBLE);
                loadingIndicator.smoothToHide();
                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    /**
     * Renders one row per payment from the list shared with the fragment, so its item count
     * follows every clear and add made in the callback.
     */
    public class PaymentHistorySection extends StatelessSection {

        List<Payment> payments;

        PaymentHistorySection(List<Payment> payments) {
            super(R.layout.section_payment_history_item);

            this.payments = payments;
        }

        @Override
        public int getContentItemsTotal() {
            return payments.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final Payment payment = payments.get(position);

            // The server date must match "yyyy-MM-dd HH:mm:ss". If parsing fails, the date label
            // stays empty and the rest of the row is still bound.
            itemHolder.paymentDate.setText("");
            try {
                Calendar myCalendar = Calendar.getInstance();
                // The parsing pattern uses the device's default locale, and the output pattern
                // drops the seconds, prints the day without a leading zero, puts literal markers
                // between year, month and day, and ends with a space.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                myCalendar.setTime( Objects.requireNonNull(dateFormat.parse(payment.paymentDate)) );

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy'年'MM'月'd'日' HH:mm ", Locale.getDefault());
                itemHolder.paymentDate.setText("交易日期：" + sdf.format(myCalendar.getTime()));

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only Positive equal to 1 shows the amount and the credit gained in black; any other
            // value, 0 included, shows only the credit value in red along with a contact note on a
            // second line.
            if (payment.positive == 1) {
                itemHolder.paymentCredit.setText("充值$" + payment.amount + " - 得到積分值：" + payment.credit);
                itemHolder.paymentCredit.setTextColor(Color.BLACK);
            } else {
                itemHolder.paymentCredit.setText("積分截止並超過激活期限 - 扣取積分值：" + payment.credit + "\n詳情請聯絡有關人員");
                itemHolder.paymentCredit.setTextColor(Color.RED);
            }

            itemHolder.paymentRefNo.setText("參考編號#: " + payment.referenceId);
            // A centre id that CentreHelper does not know leaves the centre name empty.
            Centre centre = CentreHelper.getCentreWithID(getContext(), payment.centreId);
            itemHolder.centreName.setText(centre != null ? centre.name : "");
        }

        class ItemViewHolder extends RecyclerView.ViewHolder{
            private final View viewPaymentHistory;
            private final TextView paymentDate;
            private final TextView paymentCredit;
            private final TextView paymentRefNo;
            private final TextView centreName;

            ItemViewHolder(View itemView) {
                super(itemView);
                viewPaymentHistory = itemView.findViewById(R.id.viewPaymentHistory);

                paymentDate = itemView.findViewById(R.id.tvPaymentDate);
                paymentCredit = itemView.findViewById(R.id.tvPaymentCredit);
                paymentRefNo = itemView.findViewById(R.id.tvReferenceNo);
                centreName = itemView.findViewById(R.id.tvCentre);
            }
        }
    }

}
