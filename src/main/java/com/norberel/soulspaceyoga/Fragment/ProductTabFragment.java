/*
 * Shows the products of one category as a list of cards, refetched from the server on every resume
 * and on pull-to-refresh. The category comes in through the argument Bundle, and loadProducts
 * sends its id together with the selected centre id. Each reply is parsed into Product objects,
 * sorted by category where the platform allows it, and placed in a single new section of the
 * adapter. That section also decides whether the list or the empty-state view is shown. Tapping a
 * card opens ProductDetailFragment on top of this one, and the centre menu action is hidden while
 * this fragment is shown.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import com.norberel.soulspaceyoga.Model.Product;
import com.norberel.soulspaceyoga.Model.ProductCategory;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Transformation.RoundedTransformation;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class ProductTabFragment extends Fragment {

    View noRecordView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView recyclerView;
    SectionedRecyclerViewAdapter mAdapter;
    ProductCategory mProductCategory;
    AVLoadingIndicatorView loadingIndicator;

    /**
     * The category travels under the key "ProductCategory" so it survives fragment recreation, and
     * onCreate reads it back under the same key, so the two must change together.
     */
    public static ProductTabFragment newInstance(ProductCategory productCategory) {

        Bundle args = new Bundle();
        args.putSerializable("ProductCategory", productCategory);
        ProductTabFragment fragment = new ProductTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the framework would not call onPrepareOptionsMenu for this fragment and
        // the centre action would stay visible.
        setHasOptionsMenu(true);
        // loadProducts needs mProductCategory.id, and it is set here before onResume makes the
        // first load.
        mProductCategory = (ProductCategory) getArguments().getSerializable("ProductCategory");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.fragment_product_tab,container,false);

        noRecordView = view.findViewById(R.id.viewNoRecord);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh reruns the same load, and both callbacks turn the refresh spinner off
        // again.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadProducts();
            }
        });

        // The adapter starts with no sections, and each successful load fills it.
        mAdapter = new SectionedRecyclerViewAdapter();
        recyclerView = view.findViewById(R.id.rvProduct);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // requireNonNull throws if the fragment has no context, which cannot happen while
        // onCreateView runs on an attached fragment.
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(Objects.requireNonNull(getContext())));
        recyclerView.setAdapter(mAdapter);

        loadingIndicator = view.findViewById(R.id.loadingIndicator);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem returns null when the host menu has no centre item, so hiding it is skipped in
        // that case.
        if (menu.findItem(R.id.action_centre) != null) {
            MenuItem item = menu.findItem(R.id.action_centre);
            item.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading on every resume means the list is fetched again each time the fragment comes
        // back to the foreground.
        loadProducts();
    }

    /**
     * One section holds every product row, and its item count is the size of the list passed in.
     */
    public class ProductSection extends StatelessSection {

        ArrayList<Product> products;

        ProductSection(ArrayList<Product> products) {
            super(R.layout.section_product_item);

            this.products = products;
        }

        @Override
        public int getContentItemsTotal() {
            return products.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final Product product = products.get(position);

            itemHolder.tvProductName.setText(product.name);
            itemHolder.tvProductCategory.setText(product.category);
            itemHolder.tvProductDescription.setText(product.description);
            // The image target of 100 by 140 dp is turned into pixels for the screen density,
            // because Picasso's centerCrop needs an explicit resize, and the corners are rounded
            // with a 10 dp radius.
            int width = Constants.dpToPx(getContext(), 100);
            int height = Constants.dpToPx(getContext(), 140);

            Picasso.get().load(product.photoURLString).centerCrop().resize(width, height).transform(new RoundedTransformation(Constants.dpToPx(getContext(), 10), 0)).into(itemHolder.ivProductImage);

            // The detail fragment is added over content_main rather than replacing it, and because
            // it goes on the back stack, Back removes the detail and shows this list again.
            itemHolder.viewProduct.setClickable(true);
            itemHolder.viewProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction().add(R.id.content_main,  ProductDetailFragment.newInstance(product)).addToBackStack(null).commit();
                }
            });
        }

        class ItemViewHolder extends RecyclerView.ViewHolder{
            private final View viewProduct;
            private final TextView tvProductName;
            private final TextView tvProductCategory;
            private final TextView tvProductDescription;
            private final ImageView ivProductImage;

            ItemViewHolder(View itemView) {
                super(itemView);
                viewProduct = itemView.findViewById(R.id.viewProduct);

                tvProductName = itemView.findViewById(R.id.tv_product_name);
                tvProductCategory = itemView.findViewById(R.id.tv_product_category);
                tvProductDescription = itemView.findViewById(R.id.tv_product_description);
                ivProductImage = itemView.findViewById(R.id.iv_product_image);
            }
        }
    }

    /**
     * Shows the loading indicator, then asks the server for this category's products at the
     * selected centre and rebuilds the adapter from the reply.
     */
    private void loadProducts() {
        loadingIndicator.smoothToShow();
        int centreID = CentreHelper.getSelectedID(getContext());
        ApiAdapter.getInstance().getService().getAllProductByCategory(mProductCategory.id, centreID).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                // A reply without a body goes through onFailure, so the toast and the spinner
                // handling stay in one place.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.d("GetAllProduct", Objects.requireNonNull(response.body()).toString());

                // Old sections are dropped before parsing, so a refresh replaces the list instead
                // of adding to it, and a reply whose success is not 1 leaves the list empty.
                mAdapter.removeAllSections();

                ArrayList<Product> products = new ArrayList<>();

                if (response.body().get("success").getAsInt() == 1) {
                    JsonArray productArray = response.body().get("Products").getAsJsonArray();

                    for (JsonElement element : productArray) {
                        JsonObject jsonObj = element.getAsJsonObject();

                        // Each entry is parsed in its own try block, so a malformed entry is
                        // skipped while the others are kept. For example, a non-description field
                        // holding JSON null makes getAsString throw. A missing key becomes "".
                        // Description alone also checks for JSON null, so {"Description": null}
                        // gives "".
                        try {
                            Product product = new Product();
                            product.id = jsonObj.has("ProductID") ? jsonObj.get("ProductID").getAsString() : "";
                            product.name = jsonObj.has("Name") ? jsonObj.get("Name").getAsString() : "";
                            product.category = jsonObj.has("Category") ? jsonObj.get("Category").getAsString() : "";
                            product.description = (jsonObj.has("Description") && !jsonObj.get("Description").isJsonNull()) ? jsonObj.get("Description").getAsString() : "";
                            product.photoURLString = jsonObj.has("Photo") ? jsonObj.get("Photo").getAsString() : "";
                            product.createdDateString = jsonObj.has("CreatedDate") ? jsonObj.get("CreatedDate").getAsString() : "";
                            product.updatedDateString = jsonObj.has("UpdatedDate") ? jsonObj.get("UpdatedDate").getAsString() : "";

                            products.add(product);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // List.sort needs API 24 or later, so on older devices the products stay in
                    // server order. The comparison ignores case: "mats" sorts before "Yoga", and
                    // "yoga" ties with "Yoga".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        products.sort(new Comparator<Product>() {
                            @Override
                            public int compare(Product o1, Product o2) {
                                return o1.category.compareToIgnoreCase(o2.category);
                            }
                        });
                    }

                    mAdapter.addSection(new ProductSection(products));
                }

                loadingIndicator.smoothToHide();
                // An empty result shows noRecordView and hides the RecyclerView, and any other
                // result does the reverse.
                noRecordView.setVisibility(products.isEmpty() ? View.VISIBLE : View.GONE);
                recyclerView.setVisibility(products.isEmpty() ? View.GONE : View.VISIBLE);
                mAdapter.notifyDataSetChanged();

                // Only a load started by a swipe has the refresh spinner running, so a load
                // started from onResume has nothing to clear here.
                if ( mSwipeRefreshLayout.isRefreshing() ) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                t.printStackTrace();
                // The stack trace is logged first, but once the fragment is detached there is no
                // context left for the toast, so nothing else happens.
                if (!isAdded()) return;
                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
                loadingIndicator.smoothToHide();

                if ( mSwipeRefreshLayout.isRefreshing() ) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }
}
