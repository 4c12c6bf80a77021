/*
 * Shows one title and body pair passed in through arguments. newInstance puts both strings in a
 * Bundle, and onCreate reads them back. onCreateView drops carriage-return line breaks from the
 * body and renders what is left as HTML. onResume puts the title on the activity's action bar.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.norberel.soulspaceyoga.R;

/**
 * Shows one entry of the other-information list: its name as the title and its HTML content.
 */
public class ContentFragment extends Fragment {

    String title;
    String content;

    /**
     * The strings travel in the arguments Bundle rather than plain fields because arguments
     * survive the fragment being recreated; the keys must match the ones onCreate reads.
     */
    public static ContentFragment newInstance(String title, String content) {
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Content", content);

        ContentFragment fragment = new ContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getArguments().getString("Title");
        content = getArguments().getString("Content");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content, container, false);

        // Same treatment as other server text: "\r\n\t" goes before "\r\n", and line breaks then
        // come only from the HTML markup.
        TextView tvContent = view.findViewById(R.id.tvContent);
        // A null body becomes empty text. Example: "a\r\n\tb" becomes "ab"; running the two
        // replaces the other way round would leave "a\tb".
        String replacedContent = (content != null ? content : "").replace("\r\n\t", "").replace("\r\n", "");
        tvContent.setText(Html.fromHtml(replacedContent));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so coming back here through Back puts this entry's title up
        // again. The title is skipped when the host has no AppCompat action bar.
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(title);
            }
        }
    }
}
