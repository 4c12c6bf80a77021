/*
 * Shows one of two web pages in a WebView, chosen by the public type field, and sets the matching
 * action bar title. The page loads in onResume, so type must be set before the fragment resumes,
 * and every resume loads the page again.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.norberel.soulspaceyoga.R;

public class WebFragment extends Fragment {
    WebView webview;
    String tncUrl="https://yoga-studio.example/tnc.html";
    String privacyUrl="https://yoga-studio.example/privacy-policy.html";

    /**
     * Any value other than 0 selects the privacy page.
     */
    public int type=0; // 0: term and condition  1:privacy

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_web, container, false);
        webview=view.findViewById(R.id.webView);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page loads only when the host is an AppCompatActivity with an action bar. Otherwise
        // the WebView stays empty and the title is unchanged.
        if(getActivity() instanceof  AppCompatActivity){
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            if(appCompatActivity.getSupportActionBar() != null){
                if(type ==0) {
                    appCompatActivity.getSupportActionBar().setTitle(R.string.tnc);
                    webview.loadUrl(tncUrl);
                }
                else{
                    appCompatActivity.getSupportActionBar().setTitle(R.string.privacy_policy);
                    webview.loadUrl(privacyUrl);
                }
            }
        }
    }

}
