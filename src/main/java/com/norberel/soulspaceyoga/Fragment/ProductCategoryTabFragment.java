/*
 * Shows the product categories returned by the server as a tappable list, and opens a product list
 * for the category that is tapped. A load runs when the fragment resumes, when the user pulls to
 * refresh and when a centre-update event arrives over EventBus. Each load asks the API for all
 * categories and clears the adapter's old sections. On success it rebuilds a single section from
 * the parsed entries. Both callbacks hide the loading indicator and end the pull-to-refresh
 * animation. The adapter, the recycler view and the indicator are created in onCreateView, so
 * loads rely on that having run first.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.Model.ProductCategory;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

public class ProductCategoryTabFragment extends Fragment {
    /**
     * Holds at most one ProductCategorySection at a time, because each load removes every section
     * before it adds a new one.
     */
    SectionedRecyclerViewAdapter mAdapter;
    AVLoadingIndicatorView loadingIndicator;
    RecyclerView recyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The arguments bundle is empty, because the category list needs no input.
     */
    public static ProductCategoryTabFragment newInstance() {
        Bundle args = new Bundle();
        ProductCategoryTabFragment fragment = new ProductCategoryTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_category_tab, container, false);

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Pulling to refresh runs the same load as onResume, and both callbacks turn the refresh
        // animation off again.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadProductCategories();
            }
        });

        // Starts with no sections, so the list stays empty until the first successful response.
        mAdapter = new SectionedRecyclerViewAdapter();

        recyclerView = view.findViewById(R.id.rvProduct);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);

        loadingIndicator = view.findViewById(R.id.loadingIndicator);

        return view;
    }

    /**
     * Delivered on the main thread because the reload it starts touches views right away.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateCentreEvent(Constants.UpdateCentreEvent event) { loadProductCategories(); }

    @Override
    public void onStart() {
        super.onStart();

        // Registration is paired with onStart and onStop, so centre events only reach this
        // fragment while it is started, and it is never registered twice, which EventBus would
        // reject with an exception.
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

        // Runs on the first display and on every return to the foreground, so the list follows
        // server changes made while the fragment was hidden.
        loadProductCategories();
    }

    /**
     * Shows the indicator, fetches the categories asynchronously and replaces the list's only
     * section from the callback.
     */
    private void loadProductCategories() {
        loadingIndicator.smoothToShow();

        Call<JsonObject> call = ApiAdapter.getInstance().getService().getAllProductCategories();

        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                // A response without a parsed body, such as an error status, goes to onFailure
                // wrapped in an HttpException, so the failure toast and the indicator cleanup are
                // written once.
                if (response.body() == null) {
                    onFailure(call, new retrofit2.HttpException(response));
                    return;
                }
                Log.d("GetAllProductCategories", response.body().toString());

                // remove all sections to avoid duplicate
                mAdapter.removeAllSections();

                // get response
                Integer success = response.body().get("success").getAsInt();
                // When success is anything but 1, no section is added. The notify below still
                // runs, so the rows from the previous load are cleared from the screen.
                if (success == 1) {
                    ArrayList<ProductCategory> categories = new ArrayList<>();

                    for (JsonElement object: response.body().get("Categories").getAsJsonArray()) {
                        JsonObject categoryObject = object.getAsJsonObject();

                        try {
                            ProductCategory category = new ProductCategory();
                            // A missing ProductCategoryID becomes 0 and a missing Name becomes an
                            // empty string. An entry whose Name is a JSON object makes getAsString
                            // throw, so that one entry is skipped and the rest are still listed.
                            category.id = categoryObject.has("ProductCategoryID") ? categoryObject.get("ProductCategoryID").getAsInt(): 0;
                            category.name = categoryObject.has("Name") ? categoryObject.get("Name").getAsString() : "";
                            categories.add(category);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // All categories go into one section in the order the server sent them.
                    ProductCategorySection section = new ProductCategorySection(categories);
                    mAdapter.addSection(section);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                loadingIndicator.smoothToHide();

                // now update adapter
                mAdapter.notifyDataSetChanged();

                // dismiss refreshment
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                // The toast needs a context, so once the fragment has been detached the callback
                // stops after logging.
                if (!isAdded()) return;
                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();

                loadingIndicator.smoothToHide();

                // dismiss refreshment
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Declared as an inner class so its click handler can reach the fragment's getActivity().
     */
    public class ProductCategorySection extends StatelessSection {
        ArrayList<ProductCategory> categories;

        ProductCategorySection(ArrayList<ProductCategory> categories) {
            super(R.layout.section_product_category_item);

            this.categories = categories;
        }

        @Override
        public int getContentItemsTotal() {
            return categories.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // The position is the index inside this section, which is also the index into
            // categories because the section has no header.
            final ProductCategory category = categories.get(position);
            itemHolder.tvProductCategoryName.setText(category.name);
            itemHolder.viewProductCategory.setClickable(true);
            itemHolder.viewProductCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The product list is added on top of this fragment, not swapped in for it,
                    // and it goes on the back stack, so pressing Back returns to this list.
                    // requireNonNull throws if a click comes in after the fragment has been
                    // detached.
                    Objects.requireNonNull(getActivity()).getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.content_main, ProductTabFragment.newInstance(category))
                            .addToBackStack(null)
                            .commit();
                }
            });
        }

        /**
         * Looks up both views once per holder, so binding only sets the text and the click
         * listener.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            private final View viewProductCategory;
            private final TextView tvProductCategoryName;

            ItemViewHolder(View itemView) {
                super(itemView);

                viewProductCategory = itemView.findViewById(R.id.viewProductCategory);
                tvProductCategoryName = itemView.findViewById(R.id.tv_product_category_name);
            }
        }
    }
}
