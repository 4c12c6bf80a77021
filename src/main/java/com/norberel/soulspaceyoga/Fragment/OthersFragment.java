/*
 * Shows a list of information entries fetched from the server when the view is created, and opens
 * an entry's content in a ContentFragment stacked over the main content when its row is tapped. A
 * single header-less section reads the shared others list, which the response callback clears and
 * refills before refreshing the adapter. A "no result" text is shown when the server reports
 * failure or the request fails, and hidden after a successful load. The loading indicator shown at
 * start is hidden once the response has been handled.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norberel.soulspaceyoga.Decorators.SimpleDividerItemDecoration;
import com.norberel.soulspaceyoga.Model.Others;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class OthersFragment extends Fragment {

    SectionedRecyclerViewAdapter adapter;
    List<Others> others;
    TextView tvNoResult;
    AVLoadingIndicatorView loadingIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_others, container, false);

        // The same list instance is given to OthersSection and refilled in place, so the section
        // always reads the current entries.
        others = new ArrayList<>();
        adapter = new SectionedRecyclerViewAdapter();
        adapter.addSection(new OthersSection(others));

        tvNoResult = view.findViewById(R.id.tvNoResult);
        // Starts hidden and appears only after a reported failure or a failed request.
        tvNoResult.setVisibility(View.GONE);

        loadingIndicator = view.findViewById(R.id.loadingIndicator);
        loadingIndicator.smoothToShow();

        RecyclerView recyclerView = view.findViewById(R.id.rvOthers);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        recyclerView.setAdapter(adapter);

        // The request is issued inside onCreateView, so each newly created view fetches the
        // entries again.
        Call<JsonObject> call = ApiAdapter.getInstance().getService().getOtherInfo();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A missing body, as with a non-2xx status, is passed to onFailure wrapped in an
                // HttpException so it shows the same error state.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }

                Log.d("GetOtherInfo", response.body().toString());

                int success = response.body().get("success").getAsInt();
                // Any success value other than 1 shows the "no result" text and leaves the list
                // and adapter as they were.
                if (success != 1) {
                    tvNoResult.setVisibility(View.VISIBLE);
                } else {

                    // The list is cleared before refilling, so an empty "Information" array leaves
                    // the list empty, which differs from the news screen where an empty reply
                    // keeps the old items.
                    others.clear();
                    JsonArray otherArray = response.body().get("Information").getAsJsonArray();
                    for (JsonElement el : otherArray) {
                        JsonObject otherObject = el.getAsJsonObject();

                        Others other = new Others();
                        // Each missing key becomes an empty string, and the "Name" field supplies
                        // the title shown in the row.
                        other.id = (otherObject.has("InformationID") ? otherObject.get("InformationID").getAsString() : "");
                        other.title = (otherObject.has("Name") ? otherObject.get("Name").getAsString() : "");
                        other.content = (otherObject.has("Content") ? otherObject.get("Content").getAsString() : "");

                        others.add(other);
                    }
                    adapter.notifyDataSetChanged();
                    // Hides a "no result" text left over from an earlier failure.
                    tvNoResult.setVisibility(View.GONE);
                }
                loadingIndicator.smoothToHide();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // The "no result" text is shown before the isAdded check, while the toast and
                // hiding the indicator happen only when the fragment is still attached.
                tvNoResult.setVisibility(View.VISIBLE);
                t.printStackTrace();
                if (!isAdded()) return;
                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
                loadingIndicator.smoothToHide();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(R.string.other_info);
            }
        }
    }

    /**
     * Holds only item rows, no header, and counts and binds them straight from the list passed at
     * construction.
     */
    public class OthersSection extends StatelessSection {

        List<Others> others;

        OthersSection(List<Others> others) {
            // call constructor with the layout resource for this Section's items
            super(R.layout.section_simple_item);

            this.others = others;
        }

        @Override
        public int getContentItemsTotal() {
            return others.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            final Others other = others.get(position);

            itemHolder.tvTitle.setText(other.title);

            // The listener is set on every bind because holders are recycled, so it must capture
            // the item now bound at this position.
            itemHolder.view.setClickable(true);
            itemHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the entry's title and content over the main content; the back-stack
                    // entry lets the back button return to this list.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_main, ContentFragment.newInstance(other.title, other.content)).addToBackStack(null).commit();
                }
            });

        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            private final View view;
            private final TextView tvTitle;

            ItemViewHolder(View itemView) {
                super(itemView);

                // Clicks are taken by the viewDetail child view rather than by the whole row.
                view = itemView.findViewById(R.id.viewDetail);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }
    }

}
