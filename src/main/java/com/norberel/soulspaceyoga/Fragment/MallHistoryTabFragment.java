/*
 * Fetches the signed-in user's purchase history for the selected centre and lists it in a
 * sectioned RecyclerView. onCreateView builds the list with one PurchaseHistorySection, shows a
 * loading indicator and starts an asynchronous Retrofit request. Its callback turns each JSON
 * purchase into a UserPurchase, adds it to the same list object the section holds and refreshes
 * the adapter; every outcome hides the indicator and sets the empty-state view. The section then
 * formats each purchase for display: date, receipt number, colour and size, quantity, total
 * credits spent, photo and centre name.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.Decorators.SimpleDividerItemDecoration;
import com.norberel.soulspaceyoga.Helpers.CentreHelper;
import com.norberel.soulspaceyoga.Model.Centre;
import com.norberel.soulspaceyoga.Model.UserPurchase;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;
import com.norberel.soulspaceyoga.Transformation.RoundedTransformation;
import com.squareup.picasso.Picasso;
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

public class MallHistoryTabFragment extends Fragment {

    private View noResult;
    private List<UserPurchase> userPurchases;
    private SectionedRecyclerViewAdapter sectionAdapter;
    private AVLoadingIndicatorView loadingIndicator;

    /**
     * The arguments bundle is empty; the fragment reads its user and centre from stored
     * preferences instead.
     */
    public static MallHistoryTabFragment newInstance() {
        Bundle args = new Bundle();
        MallHistoryTabFragment fragment = new MallHistoryTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_reload_history_tab, container, false);

        setHasOptionsMenu(true);

        // This list is shared with the section below. The callback refills it in place with clear
        // and add, so replacing the field with a new list would leave the section showing the old
        // one.
        userPurchases = new ArrayList<>();

        sectionAdapter = new SectionedRecyclerViewAdapter();
        sectionAdapter.addSection(new PurchaseHistorySection(userPurchases));

        RecyclerView recyclerView = view.findViewById(R.id.rvPaymentHistory);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // requireNonNull makes a detached fragment fail here at once instead of inside the
        // decoration.
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(Objects.requireNonNull(getContext())));
        recyclerView.setAdapter(sectionAdapter);

        noResult = view.findViewById(R.id.noResult);

        loadingIndicator = view.findViewById(R.id.loadingIndicator);
        // Every branch of the callback hides this again, whether the request succeeds, returns an
        // error or fails.
        loadingIndicator.smoothToShow();

        // Data
        String userID = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");
        // The centre ID filters the request, so a different selection returns a different history.
        int centreId = CentreHelper.getSelectedID(getContext());
        // Retrofit delivers these callbacks on Android's main thread, so views can be touched
        // directly.
        ApiAdapter.getInstance().getService().getAllUserPurchaseHistory(userID, centreId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A reply that arrives after the user has left has no context to use.
                if (!isAdded()) return;
                // A null body, as with a non-2xx reply, is passed to onFailure so it gets the same
                // failure display.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // A reply without a "success" field throws here. Only the value 1 counts as
                // success.
                if (response.body().get("success").getAsInt() == 1) {
                    JsonArray userPurchasesResult = response.body().getAsJsonArray("UserPurchases");
                    // An empty array leaves the current list untouched; an empty list shows
                    // noResult below.
                    if (!userPurchasesResult.isJsonNull() && userPurchasesResult.size() > 0) {
                        userPurchases.clear();

                        UserPurchase userPurchase;
                        for (JsonElement jsonElement : userPurchasesResult) {
                            JsonObject object = jsonElement.getAsJsonObject();
                            userPurchase = new UserPurchase();
                            // A missing key turns a text field into "" and a numeric field into 0.
                            // Description, Color, Size, Photo and both dates also accept an
                            // explicit JSON null; the other fields accept only a missing key.
                            userPurchase.userPurchaseID = object.has("UserPurchaseID") ? object.get("UserPurchaseID").getAsString() : "";
                            userPurchase.productID = object.has("ProductID") ? object.get("ProductID").getAsString() : "";
                            userPurchase.inventoryID = object.has("InventoryID") ? object.get("InventoryID").getAsString() : "";
                            userPurchase.name = object.has("Name") ? object.get("Name").getAsString() : "";
                            userPurchase.category = object.has("Category") ? object.get("Category").getAsString() : "";
                            userPurchase.description = object.has("Description") && !object.get("Description").isJsonNull() ? object.get("Description").getAsString() : "";
                            userPurchase.color = object.has("Color") && !object.get("Color").isJsonNull() ? object.get("Color").getAsString() : "";
                            userPurchase.size = object.has("Size") && !object.get("Size").isJsonNull() ? object.get("Size").getAsString() : "";
                            userPurchase.photo = object.has("Photo") && !object.get("Photo").isJsonNull() ? object.get("Photo").getAsString() : "";
                            userPurchase.stock = object.has("Stock") ? object.get("Stock").getAsInt() : 0;
                            userPurchase.credit = object.has("Credit") ? object.get("Credit").getAsInt() : 0;
                            userPurchase.isCollected = object.has("IsCollected") ? object.get("IsCollected").getAsInt() : 0;
                            userPurchase.preordered = object.has("Preordered") ? object.get("Preordered").getAsInt() : 0;
                            userPurchase.quantity = object.has("Quantity") ? object.get("Quantity").getAsInt() : 0;
                            userPurchase.purchaseDate = object.has("PurchaseDate") && !object.get("PurchaseDate").isJsonNull() ? object.get("PurchaseDate").getAsString() : "";
                            userPurchase.collectDate = object.has("CollectDate") && !object.get("CollectDate").isJsonNull() ? object.get("CollectDate").getAsString() : "";
                            // A missing centre ID falls back to 1, not 0.
                            userPurchase.centreId = object.has("CentreID") ? object.get("CentreID").getAsInt() : 1;
                            userPurchases.add(userPurchase);
                        }

                        // One refresh after the whole loop rebinds every row at once.
                        sectionAdapter.notifyDataSetChanged();
                    }

                    // Example: if an earlier load filled three items and this reply is empty,
                    // those three stay and noResult stays hidden. With nothing loaded before, the
                    // list is empty and noResult shows.
                    noResult.setVisibility(userPurchases.isEmpty() ? View.VISIBLE : View.GONE);
                    loadingIndicator.smoothToHide();

                } else {
                    noResult.setVisibility(View.VISIBLE);
                    loadingIndicator.smoothToHide();

                    // The server's "message" text is shown as is; a reply without it throws here.
                    Toast.makeText(getContext(), response.body().get("message").getAsString(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // The trace is printed before the isAdded check, so failures are logged even after
                // the user has left.
                t.printStackTrace();
                if (!isAdded()) return;
                noResult.setVisibility(View.VISIBLE);
                loadingIndicator.smoothToHide();

                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    /**
     * Reads the caller's list directly instead of a copy, so each refresh shows whatever that list
     * holds at the time.
     */
    public class PurchaseHistorySection extends StatelessSection {
        List<UserPurchase> userPurchases;

        PurchaseHistorySection(List<UserPurchase> userPurchases) {
            super(R.layout.section_user_purchase_history_item);
            this.userPurchases = userPurchases;
        }

        @Override
        public int getContentItemsTotal() {
            return userPurchases.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            UserPurchase userPurchase = userPurchases.get(position);

            // An empty or malformed purchaseDate throws inside this block. It is caught, and
            // tvDate is then left empty.
            itemHolder.tvDate.setText("");
            try {
                // The stored text has to match the pattern below exactly. It is printed again with
                // an unpadded day, hours and minutes, and a trailing space.
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat dbDateAndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                calendar.setTime(Objects.requireNonNull(dbDateAndTime.parse(userPurchase.purchaseDate)));


                SimpleDateFormat sdf = new SimpleDateFormat("yyyy'年'MM'月'd'日' HH:mm ", Locale.getDefault());
                String dateStr = "消費日期：" + sdf.format(calendar.getTime());
                itemHolder.tvDate.setText(dateStr);
            } catch (Exception e) {
                e.printStackTrace();
            }

            itemHolder.tvProductName.setText(userPurchase.name);
            itemHolder.tvReceiptNo.setText(String.format("收據編號: %s", userPurchase.userPurchaseID));
            itemHolder.tvDetails.setText(String.format("顏色: %s - 尺碼/大小: %s", userPurchase.color, userPurchase.size));
            itemHolder.tvQuantity.setText(String.format("數量: %s", userPurchase.quantity));
            // The total is quantity times the unit credit. For example, quantity 2 at 150 credits
            // shows "-300".
            itemHolder.tvCredit.setText(String.format("消費積分: -%s", String.valueOf(userPurchase.quantity * userPurchase.credit)));
            itemHolder.tvCredit.setTextColor(getResources().getColor(R.color.colorPrimary));

            // The image is resized to 100 by 140 dp, converted to pixels for this device, and then
            // given 10 dp rounded corners.
            int width = Constants.dpToPx(getContext(), 100);
            int height = Constants.dpToPx(getContext(), 140);
            // A purchase without a photo ("") loads nothing, as Picasso refuses an empty path.
            Picasso.get().load(userPurchase.photo.isEmpty() ? null : userPurchase.photo)
                    .centerCrop().resize(width, height)
                    .transform(new RoundedTransformation(Constants.dpToPx(getContext(), 10), 0))
                    .into(itemHolder.ivProductImage);

            // location
            // A centreId that matches no known centre shows an empty name.
            Centre centre = CentreHelper.getCentreWithID(getContext(), userPurchase.centreId);
            itemHolder.tvCentre.setText(String.format("中心: %s", centre != null ? centre.name : ""));
        }

        /**
         * Looks up each row's views once, so binding only sets their contents.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvReceiptNo;
            private final TextView tvDetails;
            private final TextView tvCredit;
            private final TextView tvProductName;
            private final TextView tvQuantity;
            private final TextView tvDate;
            private final TextView tvCentre;
            private final ImageView ivProductImage;

            ItemViewHolder(View itemView) {
                super(itemView);

                tvProductName = itemView.findViewById(R.id.tv_product_name);
                tvReceiptNo = itemView.findViewById(R.id.tv_receipt_number);
                tvDetails = itemView.findViewById(R.id.tv_details);
                tvQuantity = itemView.findViewById(R.id.tv_quantity);
                tvCredit = itemView.findViewById(R.id.tv_credit);
                tvDate = itemView.findViewById(R.id.tv_date);
                tvCentre = itemView.findViewById(R.id.tvCentre);
                ivProductImage = itemView.findViewById(R.id.iv_product_image);
            }
        }

    }
}
