/*
 * Lists the user's purchases for the selected centre as a single section of product rows. Each row
 * shows name, receipt number, colour and size, quantity, purchase date and a rounded photo.
 * onCreateView only wires the views; loadUserPurchase runs from onResume and from pull-to-refresh,
 * showing the loading indicator each time. The reply's UserPurchases array is parsed into
 * UserPurchase objects, dropping any entry that throws while parsing, and the adapter is emptied
 * and refilled on each reply with a body. Failures show a toast and stop the spinners but leave
 * the previous rows in place.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.norberel.soulspaceyoga.Model.UserPurchase;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;
import com.norberel.soulspaceyoga.Transformation.RoundedTransformation;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class UncollectedTabFragment extends Fragment {

    RecyclerView recyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Kept for the lifetime of the view and refilled in place by each load.
     */
    SectionedRecyclerViewAdapter mAdapter;
    AVLoadingIndicatorView loadingIndicator;
    View viewNoRecord;

    /**
     * The arguments bundle is empty, because the user id and centre come from shared preferences
     * and CentreHelper when loading.
     */
    public static UncollectedTabFragment newInstance() {
        Bundle args = new Bundle();
        UncollectedTabFragment fragment = new UncollectedTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_uncollected_tab, container, false);

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUserPurchase();
            }
        });

        mAdapter = new SectionedRecyclerViewAdapter();
        recyclerView = view.findViewById(R.id.rvProduct);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // requireNonNull throws at once if the fragment has no context at this point.
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(Objects.requireNonNull(getContext())));
        recyclerView.setAdapter(mAdapter);

        loadingIndicator = view.findViewById(R.id.loadingIndicator);
        viewNoRecord = view.findViewById(R.id.view_no_record);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading here rather than in onCreateView means every return to this screen fetches a
        // fresh list, including the first display. It also runs only after the views exist.
        loadUserPurchase();
    }

    private void loadUserPurchase(){
        // Shown for both resume loads and pull-to-refresh loads.
        loadingIndicator.smoothToShow();

        // Read on each load, so a change of user or centre shows on the next resume or pull.
        String userIdSP = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");
        int selectedId = CentreHelper.getSelectedID(getContext());

        Call<JsonObject> request = ApiAdapter.getInstance().getService().getAllUserPurchase(userIdSP, 0, selectedId);

        request.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.d("GetAllUserPurchase", response.body().toString());

                // Sections are cleared only once a body has arrived. An HTTP error keeps the old
                // list, while a reply whose flag is not 1 leaves the list empty.
                mAdapter.removeAllSections();

                // Any value other than 1 skips parsing and leaves the visibility of recyclerView
                // as it was.
                if (response.body().get("success").getAsInt() == 1) {
                    ArrayList<UserPurchase> purchaseList = new ArrayList<>();

                    JsonArray purchaseArray = response.body().get("UserPurchases").getAsJsonArray();
                    for (JsonElement element : purchaseArray) {
                        JsonObject purchaseObject = element.getAsJsonObject();

                        // Each entry is parsed in its own try block. An entry that throws, for
                        // instance because a field has the wrong JSON type, is logged and dropped
                        // while the rest still load.
                        try {
                            UserPurchase p = new UserPurchase();
                            p.userPurchaseID = purchaseObject.has("UserPurchaseID") ? purchaseObject.get("UserPurchaseID").getAsString() : "";
                            p.productID = purchaseObject.has("ProductID") ? purchaseObject.get("ProductID").getAsString() : "";
                            p.inventoryID = purchaseObject.has("InventoryID") ? purchaseObject.get("InventoryID").getAsString() : "";
                            p.name = purchaseObject.has("Name") ? purchaseObject.get("Name").getAsString() : "";
                            p.category = purchaseObject.has("Category") ? purchaseObject.get("Category").getAsString() : "";
                            // Description, Color, Size, Photo and the two dates also treat a JSON
                            // null as absent and become "". The other fields only check that the
                            // key is present.
                            p.description = purchaseObject.has("Description") && !purchaseObject.get("Description").isJsonNull() ? purchaseObject.get("Description").getAsString() : "";
                            p.color = purchaseObject.has("Color") && !purchaseObject.get("Color").isJsonNull() ? purchaseObject.get("Color").getAsString() : "";
                            p.size = purchaseObject.has("Size") && !purchaseObject.get("Size").isJsonNull() ? purchaseObject.get("Size").getAsString() : "";
                            p.photo = purchaseObject.has("Photo") && !purchaseObject.get("Photo").isJsonNull() ? purchaseObject.get("Photo").getAsString() : "";
                            // Numeric fields default to 0 when missing, so a purchase with no
                            // Quantity shows 數量: 0.
                            p.stock = purchaseObject.has("Stock") ? purchaseObject.get("Stock").getAsInt() : 0;
                            p.credit = purchaseObject.has("Credit") ? purchaseObject.get("Credit").getAsInt() : 0;
                            p.isCollected = purchaseObject.has("IsCollected") ? purchaseObject.get("IsCollected").getAsInt() : 0;
                            p.preordered = purchaseObject.has("Preordered") ? purchaseObject.get("Preordered").getAsInt() : 0;
                            p.quantity = purchaseObject.has("Quantity") ? purchaseObject.get("Quantity").getAsInt() : 0;
                            p.purchaseDate = purchaseObject.has("PurchaseDate") && !purchaseObject.get("PurchaseDate").isJsonNull() ? purchaseObject.get("PurchaseDate").getAsString() : "";
                            p.collectDate = purchaseObject.has("CollectDate") && !purchaseObject.get("CollectDate").isJsonNull() ? purchaseObject.get("CollectDate").getAsString() : "";
                            purchaseList.add(p);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The section is added even when the list is empty, so after a success the
                    // adapter holds exactly one section.
                    mAdapter.addSection(new PurchaseSection(purchaseList));

                    // An empty result hides the list entirely instead of showing an empty section.
                    if (purchaseList.size() > 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    else {
                        recyclerView.setVisibility(View.GONE);
                    }
                }

                // Runs whatever the success flag was, so the indicator never stays up after a
                // reply with a body.
                loadingIndicator.smoothToHide();
                mAdapter.notifyDataSetChanged();

                if(mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                // Guards the Toast and the view updates against a reply that arrives after the
                // fragment has left its activity.
                if (!isAdded()) return;
                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
                loadingIndicator.smoothToHide();

                if(mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Has no header, since only an item layout is passed to StatelessSection, so each purchase is
     * a single row.
     */
    public class PurchaseSection extends StatelessSection {

        ArrayList<UserPurchase> userPurchases;

        PurchaseSection(ArrayList<UserPurchase> purchases) {
            super(R.layout.section_user_purchase_item);

            this.userPurchases = purchases;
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
            UserPurchase purchase = userPurchases.get(position);

            itemHolder.tvProductName.setText(purchase.name);
            // Example: a userPurchaseID of 1234 shows 收據編號: 1234. An empty color or size prints
            // nothing after its label.
            itemHolder.tvReceiptNo.setText(String.format("收據編號: %s", purchase.userPurchaseID));
            itemHolder.tvDetails.setText(String.format("顏色: %s - 尺碼/大小: %s", purchase.color, purchase.size));
            // %s with an int prints its decimal value, so a quantity of 3 shows 數量: 3.
            itemHolder.tvQuantity.setText(String.format("數量: %s", purchase.quantity ));
            itemHolder.tvDate.setText(String.format("購買日期: %s", purchase.purchaseDate));

            // The sizes are in dp and converted to pixels, so the 100 by 140 image box looks the
            // same at every screen density.
            int width = Constants.dpToPx(getContext(), 100);
            int height = Constants.dpToPx(getContext(), 140);

            // Picasso's centerCrop only works with a resize target, so the two calls must stay
            // together. A purchase without a photo ("") loads nothing, as Picasso refuses an
            // empty path.
            Picasso.get()
                    .load(purchase.photo.isEmpty() ? null : purchase.photo)
                    .centerCrop()
                    .resize(width,height)
                    .transform(new RoundedTransformation(Constants.dpToPx(getContext(), 10), 0))
                    .into(itemHolder.ivProductImage);
        }

        /**
         * Looks up the row's views once per holder, so onBindItemViewHolder only sets content.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvProductName;
            private final TextView tvReceiptNo;
            private final TextView tvDetails;
            private final TextView tvQuantity;
            private final TextView tvDate;
            private final ImageView ivProductImage;

            ItemViewHolder(View view) {
                super(view);

                tvProductName = view.findViewById(R.id.tv_product_name);
                tvReceiptNo = view.findViewById(R.id.tv_receipt_number);
                tvDetails = view.findViewById(R.id.tv_details);
                tvQuantity = view.findViewById(R.id.tv_quantity);
                tvDate = view.findViewById(R.id.tv_date);
                ivProductImage = view.findViewById(R.id.iv_product_image);
            }
        }
    }

}
