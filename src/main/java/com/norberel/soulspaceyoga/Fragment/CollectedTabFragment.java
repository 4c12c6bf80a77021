/*
 * Fetches a list of purchases for the user ID kept in shared preferences and the branch ID from
 * CentreHelper, and shows them as one section of a sectioned RecyclerView. onCreateView builds the
 * views and the pull-to-refresh listener. onResume and each pull call loadUserPurchase, whose
 * Retrofit callback turns the JSON into UserPurchase objects, swaps the adapter's section and
 * hides the spinners. The view fields are set only in onCreateView, so loads must start after it;
 * onResume always follows it. PurchaseSection binds each row's text and image from the list it was
 * built with.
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

import androidx.annotation.NonNull;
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

public class CollectedTabFragment extends Fragment {
    /**
     * Views and adapter are filled in by onCreateView and read later by the asynchronous callback
     * in loadUserPurchase.
     */
    SectionedRecyclerViewAdapter mAdapter;
    RecyclerView recyclerView;
    AVLoadingIndicatorView loadingIndicator;
    View viewNoRecord;
    SwipeRefreshLayout mSwipeRefreshLayout;

    public CollectedTabFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments Bundle is empty; nothing in this class reads it.
     */
    public static CollectedTabFragment newInstance() {
        Bundle args = new Bundle();
        CollectedTabFragment fragment = new CollectedTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_collected_tab, container, false);
        mSwipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        // A pull reloads the whole list; the callback switches the refresh spinner off again when
        // the response or failure arrives.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadUserPurchase();
                    }
                }
        );
        mAdapter = new SectionedRecyclerViewAdapter();
        recyclerView = v.findViewById(R.id.rvProduct);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // requireNonNull throws if the fragment has no context, so this runs only while attached.
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(Objects.requireNonNull(getContext())));

        recyclerView.setAdapter(mAdapter);

        loadingIndicator = v.findViewById(R.id.loadingIndicator);
        viewNoRecord = v.findViewById(R.id.view_no_record);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the list is re-fetched each time rather than
        // cached.
        loadUserPurchase();
    }

    private void loadUserPurchase() {
        // Shown before the request and hidden in both callback paths, so every outcome clears it.
        loadingIndicator.smoothToShow();
        String userId = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");
        int branchId = CentreHelper.getSelectedID(getContext());

        // enqueue runs the request off the main thread and delivers both callbacks back on it, so
        // the views can be touched directly there.
        Call<JsonObject> call = ApiAdapter.getInstance().getService().getAllUserPurchase(userId, 1, branchId);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                // An error status has no body; it is handled as a failure.
                if (response.body() == null) {
                    // Routing through onFailure reuses its toast and spinner handling; the
                    // HttpException wraps the error response.
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.d("GetAllUserPurchase", Objects.requireNonNull(response.body()).toString());
                // Sections are cleared before the success check, so a reply with a success value
                // other than 1 leaves an empty list and unchanged visibility.
                mAdapter.removeAllSections();
                if(response.body().get("success").getAsInt()== 1){
                    ArrayList<UserPurchase> userPurchases = new ArrayList<>();
                    JsonArray dataArray =
                            response.body().get("UserPurchases").getAsJsonArray();
                    for (JsonElement jsonElement : dataArray) {
                        JsonObject object = jsonElement.getAsJsonObject();
                        try {
                            UserPurchase userPurchase = new UserPurchase();
                            // These fields are read without a JSON-null check. A null value makes
                            // getAsString or getAsInt throw, and the catch below then drops just
                            // that purchase. A missing key gives "" or 0 instead, e.g. no
                            // "Quantity" key yields quantity 0.
                            userPurchase.userPurchaseID = object.has("UserPurchaseID") ? object.get("UserPurchaseID").getAsString() : "";
                            userPurchase.productID = object.has("ProductID") ? object.get("ProductID").getAsString() : "";
                            userPurchase.inventoryID = object.has("InventoryID") ? object.get("InventoryID").getAsString() : "";
                            userPurchase.name = object.has("Name") ? object.get("Name").getAsString() : "";
                            userPurchase.category = object.has("Category") ? object.get("Category").getAsString() : "";
                            // Nullable fields fall back to "" both when the key is absent and when
                            // it holds JSON null.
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
                            userPurchases.add(userPurchase);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The section is added even when empty; getContentItemsTotal then returns 0
                    // and no rows are drawn.
                    mAdapter.addSection(new PurchaseSection(userPurchases));
                    // Only the list is hidden when there are no purchases; viewNoRecord is not
                    // changed here.
                    if(userPurchases.size() > 0){
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        recyclerView.setVisibility(View.GONE);
                    }
                }
                loadingIndicator.smoothToHide();
                // Redraws after the section swap, including the case where every section was just
                // removed.
                mAdapter.notifyDataSetChanged();
                // The refresh spinner is on only after a pull, so a load from onResume skips this.
                if(mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                t.printStackTrace();
                // Returns after logging if the fragment is no longer attached, so no toast or view
                // calls run without a context.
                if (!isAdded()) return;
                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
                loadingIndicator.smoothToHide();
                if(mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Inner (non-static) so getContext() in binding resolves to the enclosing fragment's context.
     */
    public class PurchaseSection extends StatelessSection {
        ArrayList<UserPurchase> userPurchases;

        PurchaseSection(ArrayList<UserPurchase> userPurchases) {
            // Rows use this item layout; no header or footer layout is given, so the section has
            // content rows only.
            super(R.layout.section_user_purchase_item);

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
            // The cast holds because getItemViewHolder always creates an ItemViewHolder for this
            // section.
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // position counts within this section from 0 to getContentItemsTotal() minus 1, so it
            // indexes the list directly.
            final UserPurchase purchase = userPurchases.get(position);
            itemHolder.tvProductName.setText(purchase.name);
            itemHolder.tvReceiptNo.setText(String.format("收據編號: %s", purchase.userPurchaseID));
            itemHolder.tvDetails.setText(String.format("顏色: %s - 尺碼/大小: %s", purchase.color, purchase.size));
            // %s formats the int through its string form, so a quantity of 3 prints as "3" after
            // the label.
            itemHolder.tvQuantity.setText(String.format("數量: %s", purchase.quantity));
            // An item with no collect date shows the label followed by an empty string.
            itemHolder.tvDate.setText(String.format("領取日期: %s", purchase.collectDate));

            // Target size is given in dp and converted on every bind. The image is resized to it
            // and centre-cropped, then its corners are rounded with a 10 dp radius. A purchase
            // without a photo ("") loads nothing, as Picasso refuses an empty path.
            int width = Constants.dpToPx(getContext(), 100);
            int height = Constants.dpToPx(getContext(), 140);
            Picasso.get()
                    .load(purchase.photo.isEmpty() ? null : purchase.photo)
                    .centerCrop()
                    .resize(width, height)
                    .transform(new RoundedTransformation(Constants.dpToPx(getContext(), 10), 0))
                    .into(itemHolder.ivProductImage);
        }

        /**
         * Looks up the six row views once per inflated row so binding does not search the layout
         * again on reuse.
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
