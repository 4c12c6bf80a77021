/*
 * Shows the signed-in member's profile card and a list of news items fetched from the server. On
 * view creation it builds a one-section adapter over the shared newses list, fills the profile
 * views from the user already held by MyApplication, calls getLatestUserProfile on the
 * application, and starts the news request. While the fragment is between onStart and onStop, each
 * GetProfileEvent on the EventBus reruns loadUserProfileCache, so the profile views follow the
 * user the application holds. The edit button and the edit menu item both open EditInfoFragment on
 * top of the main content, passing the current user as a serializable argument.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.Decorators.SimpleDividerItemDecoration;
import com.norberel.soulspaceyoga.Model.News;
import com.norberel.soulspaceyoga.Model.User;
import com.norberel.soulspaceyoga.MyApplication;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;
import com.norberel.soulspaceyoga.Transformation.CircleTransform;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class MyInfoFragment extends Fragment {

    /**
     * Set only by loadUserProfileCache from MyApplication.user, so it stays null until the
     * application holds a user; the menu handler checks for that null before opening the editor.
     */
    private User user;

    private TextView tvUserName, tvUserId, tvCreditAvailable, tvCreditExpired;
    private ImageView profileImageView, bgPhoto;
    private RecyclerView recyclerView;
    private Button btnEditProfile;

    /**
     * The same list instance is handed to NewsSection, and getLatestNews clears and refills it in
     * place; assigning a new list here later would leave the section reading the old one.
     */
    private List<News> newses;
    private SectionedRecyclerViewAdapter sectionAdapter;
    private AVLoadingIndicatorView loadingIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_info, container, false);

        // Needed for the framework to route menu callbacks such as onOptionsItemSelected to this
        // fragment.
        setHasOptionsMenu(true);

        newses = new ArrayList<News>();
        // Create the section
        sectionAdapter = new SectionedRecyclerViewAdapter();
        // The section keeps a reference to newses, so its row count follows the list as it is
        // refilled.
        sectionAdapter.addSection(new NewsSection(newses));

        profileImageView = view.findViewById(R.id.ivProfilePicture);
        tvUserName = view.findViewById(R.id.tvName);
        tvUserId = view.findViewById(R.id.tvUserId);
        tvCreditAvailable = view.findViewById(R.id.tvAvailableCredit);
        tvCreditExpired = view.findViewById(R.id.tvCreditExpired);
        bgPhoto = view.findViewById(R.id.ivPhoto);

        loadingIndicator = view.findViewById(R.id.loadingIndicator);
        // Stays visible until the news request either succeeds or fails, and both callbacks hide
        // it.
        loadingIndicator.smoothToShow();

        recyclerView = view.findViewById(R.id.rvNews);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        recyclerView.setAdapter(sectionAdapter);

        btnEditProfile = view.findViewById(R.id.btnEditProfile);
        btnEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditInfoFragment editInfoFragment = new EditInfoFragment();
                Bundle args = new Bundle();
                // The user is read when the button is clicked, so a profile refreshed after the
                // view was built is the one passed to the editor.
                args.putSerializable("User", user);
                editInfoFragment.setArguments(args);

                // add rather than replace puts the editor over this fragment, and addToBackStack
                // lets the back button pop it off again.
                Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_main, editInfoFragment).addToBackStack(null).commit();
            }
        });

        // Draws the cached profile at once; a later refresh reaches the views through
        // onGetProfileEvent once the fragment is registered in onStart.
        loadUserProfileCache();
        MyApplication application = (MyApplication) getActivity().getApplication();
        application.getLatestUserProfile();

        getLatestNews();

        return view;
    }

    /**
     * Reads the stored user id under "sp_userid", requests that user's news, and on a successful
     * reply with at least one item replaces the contents of newses and refreshes the adapter.
     */
    public void getLatestNews() {
        String studentID = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");

        Call<JsonObject> call = ApiAdapter.getInstance().getService().getNews(studentID);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A reply that arrives after the user has left has no context to use.
                if (!isAdded()) return;
                // A missing body, as with a non-2xx status, is sent through onFailure wrapped in
                // an HttpException, so it gets the same indicator hiding and failure toast.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }

                Log.d("GetNews", response.body().toString());

                // The server marks success with 1; any other value is treated as an error and its
                // "message" text is shown as a toast, leaving the current list as it was.
                int success = response.body().get("success").getAsInt();
                if (success != 1) {
                    String message = response.body().get("message").getAsString();
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                } else {
                    JsonArray newsArray = response.body().getAsJsonArray("News");
                    // An empty array leaves the previously shown news untouched, and the indicator
                    // is still hidden below.
                    if (!newsArray.isJsonNull() && newsArray.size() > 0) {
                        newses.clear();
                        for (JsonElement el : newsArray) {
                            JsonObject newsObject = el.getAsJsonObject();

                            News news = new News();
                            // Each missing key becomes an empty string, so binding gets strings
                            // rather than nulls for absent fields.
                            news.id = (newsObject.has("NewsID") ? newsObject.get("NewsID").getAsString() : "");
                            news.title = (newsObject.has("Title") ? newsObject.get("Title").getAsString() : "");
                            news.content = (newsObject.has("Content") ? newsObject.get("Content").getAsString() : "");
                            news.createDate = (newsObject.has("CreatedDate") ? newsObject.get("CreatedDate").getAsString() : "");

                            newses.add(news);
                        }
                        // A full refresh is used because the whole list was cleared and rebuilt.
                        sectionAdapter.notifyDataSetChanged();
                    }
                }
                loadingIndicator.smoothToHide();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // The indicator is hidden before the isAdded check, while the toast needs an
                // attached fragment for its context and string.
                loadingIndicator.smoothToHide();
                t.printStackTrace();
                if (!isAdded()) return;
                Toast.makeText(getContext(), getString(R.string.failure), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Does nothing when the application has no user yet; otherwise keeps a reference to that user
     * and fills the avatar, background, name, ID and credit views from it.
     */
    private void loadUserProfileCache() {
        MyApplication application = (MyApplication) getActivity().getApplication();
        if (application.user == null) {
            return;
        } else {
            this.user = application.user;

            // The avatar is resized to 250 by 250 px, centre-cropped and then cut to a circle,
            // with the guest image shown while loading and when loading fails.
            Picasso.get().load(this.user.profilePhotoUrl)
                    .placeholder(R.drawable.guest_profile_image).error(R.drawable.guest_profile_image)
                    .resize(250, 250).centerCrop().transform(new CircleTransform())
                    .into(profileImageView);

            // The same photo fills the header background, sized to the screen width by 200 dp
            // converted to pixels.
            Picasso.get().load(this.user.profilePhotoUrl)
                    .placeholder(R.drawable.guest_profile_image).error(R.drawable.guest_profile_image)
                    .resize(Constants.deviceScreenWidth(), Constants.dpToPx(getContext(),200)).centerCrop()
                    .into(bgPhoto);

            // A non-empty nickname is appended in brackets, so name "Name" and nickname "Nick"
            // give "Name (Nick)", while an empty nickname gives just "Name".
            String userName = String.format("%s%s", user.name, !user.nickname.isEmpty() ? " (" + user.nickname + ")" : "");
            tvUserName.setText(userName);

            // Falls back from member id to email, then to the stored "sp_username"; with an empty
            // member id and email "E" the view shows "ID: E".
            String memberId = this.user.memberId.isEmpty() ? this.user.email : this.user.memberId;
            memberId = !memberId.isEmpty() ? memberId : SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_username");
            memberId = "ID: " + memberId;
            tvUserId.setText(memberId);

            String credit = "剩餘積分：" + user.credit;
            tvCreditAvailable.setText(credit);
            try {
                // The all-zero timestamp is treated as no expiry and shows "-"; any other value is
                // parsed and shown as a date with no time.
                if (!this.user.creditExpiryDate.equals("0000-00-00 00:00:00")) {
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault());
                    calendar.setTime(sdf.parse(this.user.creditExpiryDate));
                    String expiryDate = "積分使用限期：" + new SimpleDateFormat("yyyy'年'MM'月'd'日'", Locale.getDefault()).format(calendar.getTime());
                    tvCreditExpired.setText(expiryDate);
                } else {
                    tvCreditExpired.setText("-");
                }
            } catch (Exception e) {
                // A parse failure or a null expiry date ends up here, and the expiry text keeps
                // whatever it showed before.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so profile events are delivered only while the
        // fragment is started; EventBus rejects a second registration of the same subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN delivery runs the view updates on the UI thread whichever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetProfileEvent(Constants.GetProfileEvent event) {
        loadUserProfileCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on each resume because the action bar belongs to the activity and
        // other screens change its title.
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(R.string.my_info);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No items are inflated here; the handler below acts only if a menu item with the
        // edit-profile id is present.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit_profile) {
            // With no cached user the edit item is left unhandled by returning false.
            if (this.user == null) {
                return false;
            }

            EditInfoFragment editInfoFragment = new EditInfoFragment();
            Bundle args = new Bundle();
            args.putSerializable("User", this.user);
            editInfoFragment.setArguments(args);

            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_main, editInfoFragment).addToBackStack(null).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Draws a header row and one row per news item, reading the list passed at construction each
     * time it counts or binds rows.
     */
    public class NewsSection extends StatelessSection {

        List<News> newses;

        NewsSection(List<News> newses) {
            // call constructor with layout resources for this Section header and items
            super(R.layout.section_simple_header, R.layout.section_news_item);

            this.newses = newses;
        }

        @Override
        public int getContentItemsTotal() {
            return newses.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            News news = newses.get(position);

            itemHolder.newsTitle.setText(news.title);
            // The three-character "\r\n\t" sequence is removed before plain "\r\n"; in the other
            // order the tabs following line breaks would be left behind.
            String content = news.content.replace("\r\n\t", "").replace("\r\n","");
            // The content is treated as HTML, so its tags are shown as styled text rather than raw
            // markup.
            itemHolder.newsContent.setText(Html.fromHtml(content));
            try {
                Calendar calendar = Calendar.getInstance();
                // Parses the server's 24-hour "yyyy-MM-dd HH:mm:ss" text and shows it as a date
                // with hour and minute; when parsing fails the date view is left unchanged for
                // this row.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                calendar.setTime(sdf.parse(news.createDate));
                String myFormat = "yyyy'年'MM'月'd'日' HH:mm";
                SimpleDateFormat sdf1 = new SimpleDateFormat(myFormat, Locale.getDefault());
                String newsDate = sdf1.format(calendar.getTime());
                itemHolder.newsDate.setText(newsDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            // The section has one fixed header, titled from the news string resource.
            headerHolder.tvSectionTitle.setText(R.string.news);
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            private final View viewNews;
            private final TextView newsTitle;
            private final TextView newsContent;
            private final TextView newsDate;

            ItemViewHolder(View itemView) {
                super(itemView);

                viewNews = itemView.findViewById(R.id.viewNews);
                newsTitle = itemView.findViewById(R.id.tvNewsTitle);
                newsDate = itemView.findViewById(R.id.tvNewsDate);
                newsContent = itemView.findViewById(R.id.tvNewsDescription);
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
}
