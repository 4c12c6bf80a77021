/*
 * Shows one ad that is passed in as a serialized argument. newInstance stores the ad in the
 * arguments, onCreate reads it back, and onCreateView fills the image, title, HTML description and
 * optional link from it. onResume sets the action bar title each time the fragment comes back to
 * the front.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.Model.Ads;
import com.norberel.soulspaceyoga.R;
import com.squareup.picasso.Picasso;

/**
 * One ad from the home slider: its image, title, description and, when it has one, a link that
 * opens in the browser.
 */
public class AdsDetailFragment extends Fragment {

    /**
     * Read back from the arguments in onCreate, so the fragment has to be created through
     * newInstance; without arguments, onCreate fails.
     */
    Ads ads;

    public static AdsDetailFragment newInstance(Ads ads) {
        Bundle args = new Bundle();
        args.putSerializable("Ads", ads);

        AdsDetailFragment fragment = new AdsDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ads = (Ads) getArguments().getSerializable("Ads");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ads_detail, container, false);

        // Same 16:9 box as the slider. Picasso throws on an empty path.
        ImageView ivAdsImage = view.findViewById(R.id.ivAdsImage);
        if (!TextUtils.isEmpty(ads.imageUrlString)) {
            final int imageViewWidth = Constants.deviceScreenWidth();
            // The division happens before the multiplication, so the width is first rounded down
            // to a multiple of 16. A 1080 px screen gives 1080 / 16 = 67, and 67 × 9 = 603 px
            // instead of 607.
            final int imageViewHeight = imageViewWidth / 16 * 9;
            Picasso.get().load(ads.imageUrlString)
                    .centerCrop()
                    .resize(imageViewWidth, imageViewHeight)
                    .into(ivAdsImage);
        } else {
            // Hiding the view with GONE removes its space, so the title moves up when the ad has
            // no image.
            ivAdsImage.setVisibility(View.GONE);
        }

        TextView tvAdsTitle = view.findViewById(R.id.tvAdsTitle);
        tvAdsTitle.setText(ads.title);

        TextView tvAdsDescription = view.findViewById(R.id.tvAdsDescription);
        String description = ads.description != null ? ads.description : "";
        // "\r\n\t" is removed before "\r\n" so no tab is left behind, and a null description
        // becomes empty text.
        tvAdsDescription.setText(Html.fromHtml(description.replace("\r\n\t", "").replace("\r\n", "")));

        TextView tvAdsUrl = view.findViewById(R.id.tvAdsUrl);
        if (!TextUtils.isEmpty(ads.urlString)) {
            tvAdsUrl.setText(ads.urlString);
            // The underline flag is ORed into the existing paint flags, so flags that are already
            // set are kept.
            tvAdsUrl.setPaintFlags(tvAdsUrl.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tvAdsUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ads.urlString)));
                    } catch (ActivityNotFoundException e) {
                        // e.g. a URL without a scheme, which no app handles
                        e.printStackTrace();
                        Toast.makeText(getContext(), R.string.cannot_open_link, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            tvAdsUrl.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The instanceof check also covers a detached fragment, where getActivity() returns null,
        // and a host that is not an AppCompatActivity.
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(R.string.title_ads_detail);
            }
        }
    }
}
