/*
 * Edits the signed-in student's profile. onCreate takes a User from the "User" argument, and
 * onCreateView copies its fields into the form and wires Save. updateProfile posts the trimmed
 * field values with the stored user id. The form checks nothing itself: any refusal comes back as
 * the reply's message and is shown in a toast. On success it asks MyApplication to fetch the
 * profile again and pops this screen off the back stack without waiting for that fetch.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.norberel.soulspaceyoga.Model.User;
import com.norberel.soulspaceyoga.MyApplication;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Profile form over the fields updateProfile sends, added over MyInfoFragment. A successful save
 * refreshes the cached profile (whose GetProfileEvent refreshes MyInfoFragment) and goes back.
 */
public class EditInfoFragment extends Fragment {

    /**
     * This is only used to fill the form. Edits are sent straight from the views and never written
     * back into this object.
     */
    private User user;

    private EditText etName, etNickname, etGender, etPhone, etAdd1, etAdd2, etCity, etPostcode, etState, etCountry;
    private CheckBox cbNewsletter;
    private Button btnSave;

    public EditInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, user stays null and the form opens blank.
        if (getArguments() != null) {
            user = (User) getArguments().getSerializable("User");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_info, container, false);

        etName = view.findViewById(R.id.etName);
        etNickname = view.findViewById(R.id.etNickname);
        etGender = view.findViewById(R.id.etGender);
        etPhone = view.findViewById(R.id.etPhone);
        etAdd1 = view.findViewById(R.id.etAdd1);
        etAdd2 = view.findViewById(R.id.etAdd2);
        etCity = view.findViewById(R.id.etCity);
        etPostcode = view.findViewById(R.id.etPostcode);
        etState = view.findViewById(R.id.etState);
        etCountry = view.findViewById(R.id.etCountry);
        cbNewsletter = view.findViewById(R.id.cbNewsletter);

        // Without any profile the form starts empty. Gender is free text so whatever the server
        // stores goes back unchanged.
        if (user != null) {
            etName.setText(user.name);
            etNickname.setText(user.nickname);
            etGender.setText(user.gender);
            etPhone.setText(user.phone);
            etAdd1.setText(user.add1);
            etAdd2.setText(user.add2);
            etCity.setText(user.city);
            etPostcode.setText(user.postcode);
            etState.setText(user.state);
            etCountry.setText(user.country);
            // Only a stored 1 checks the box. Any other number, such as 2, shows unchecked and is
            // sent back as "0" on save.
            cbNewsletter.setChecked(user.newsletter == 1);
        }

        btnSave = view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProfile();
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
                // The title is set on each resume, so it comes back whenever this screen returns
                // to the front.
                activity.getSupportActionBar().setTitle(R.string.title_edit_info);
            }
        }
    }

    private void updateProfile() {
        // This is null when no id has ever been stored.
        String userId = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");
        // newsletter is an int on User, sent as "1" or "0".
        String newsletter = cbNewsletter.isChecked() ? "1" : "0";

        // Save stays disabled for the whole request so a second tap cannot send it twice. Each
        // callback turns it back on, but only while the fragment is still added.
        btnSave.setEnabled(false);
        ApiAdapter.getInstance().getService().updateProfile(userId,
                etName.getText().toString().trim(),
                etNickname.getText().toString().trim(),
                etGender.getText().toString().trim(),
                etPhone.getText().toString().trim(),
                etAdd1.getText().toString().trim(),
                etAdd2.getText().toString().trim(),
                etCity.getText().toString().trim(),
                etPostcode.getText().toString().trim(),
                etState.getText().toString().trim(),
                etCountry.getText().toString().trim(),
                newsletter).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Retrofit leaves the body null for an error status, so such replies go through
                // onFailure, which turns Save back on and shows the failure toast.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.d("UpdateProfile", response.body().toString());
                // The user may have left this screen while the request ran.
                if (!isAdded()) {
                    return;
                }
                btnSave.setEnabled(true);

                // The reply's success field decides the outcome: 1 means the profile was saved,
                // and any other value is a refusal that keeps the user on the form.
                if (response.body().get("success").getAsInt() == 1) {
                    ((MyApplication) getActivity().getApplication()).getLatestUserProfile();
                    getParentFragmentManager().popBackStack();
                } else {
                    // A refusal without a message falls back to the generic failure string.
                    String message = response.body().has("message") ? response.body().get("message").getAsString() : getString(R.string.failure);
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                // A network error that arrives after the user has left touches no views.
                if (!isAdded()) {
                    return;
                }
                btnSave.setEnabled(true);
                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
