/*
 * A student login screen with username, password and a centre picker. Picking a centre stores its
 * id through CentreHelper immediately, separately from logging in. Login sends the trimmed
 * credentials, and on success saves the returned profile and login flags in preferences, starts
 * MainActivity and finishes the current activity. The register button swaps in the registration
 * form on the back stack, and cancel pops the back stack.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.norberel.soulspaceyoga.Adapter.CentresAdapter;
import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.Helpers.CentreHelper;
import com.norberel.soulspaceyoga.MainActivity;
import com.norberel.soulspaceyoga.Model.Centre;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;

import java.util.ArrayList;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class UserLoginFragment extends Fragment {

    private EditText etUsername;
    private EditText etPassword;
    private EditText etCentre;
    /**
     * Loaded once in onCreateView; the picker dialog uses it both to fill the list and to look up
     * the tapped row by index.
     */
    private ArrayList<Centre> centres;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_login, container, false);
        etUsername = view.findViewById(R.id.et_username);
        etPassword = view.findViewById(R.id.et_password);
        etCentre = view.findViewById(R.id.et_centre);
        // The centre field opens the picker dialog when tapped.
        etCentre.setOnClickListener(selectCentreClickListener);

        Button btnLogin = view.findViewById(R.id.btn_login);
        Button btnCancelLogin = view.findViewById(R.id.btn_cancel_login);
        Button btnRegister = view.findViewById(R.id.btn_register);

        btnLogin.setOnClickListener(loginClickListener);
        btnCancelLogin.setOnClickListener(cancelLoginClickListener);
        btnRegister.setOnClickListener(gotoRegisterClickListener);

        centres = CentreHelper.getAllCentres(getContext());

        return view;
    }

    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both inputs are trimmed, so spaces around the password are also dropped before
            // sending.
            String username = etUsername.getText().toString().trim();
            String password = etPassword.getText().toString().trim();
            userLogin(username, password);
        }
    };

    private View.OnClickListener gotoRegisterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Fragment registrationFragment = new UserRegistrationFragment();
            // Replaces fragment_container with the registration form and records it on the back
            // stack, so Back returns to this login form.
            Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, registrationFragment).addToBackStack(null).commit();
        }
    };

    private View.OnClickListener cancelLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Pops the back stack of the host activity's fragment manager.
            Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
        }
    };

    private View.OnClickListener selectCentreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showCentrePickerDialog();
        }
    };

    private void showCentrePickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.drawable.logo_artwork);
        builder.setTitle("選擇瑜珈中心");

        CentresAdapter adapter = new CentresAdapter(getContext(), centres);

        // The first entry is always shown as checked, whatever centre was stored before. A tap
        // writes the centre's name into the field and its id into CentreHelper, using which as an
        // index into centres.
        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                etCentre.setText(centres.get(which).name);
                CentreHelper.setSelectedID(getContext(), centres.get(which).centreID);
                dialog.dismiss();
            }
        });

        // The negative button only closes the dialog; the stored centre is left as it was.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void userLogin(String username, String password) {
        Constants.md5(password);
        // Both fields must be non-empty after trimming, otherwise only a prompt toast is shown and
        // no request is sent.
        if (!username.isEmpty() && !password.isEmpty()) {
            ApiAdapter.getInstance().getService().userLogin(username, password).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // A reply that arrives after the user has left has no context to use.
                    if (!isAdded()) return;
                    // A missing body is handled like a network failure, wrapped in an
                    // HttpException.
                    if (response.body() == null) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    Log.d("userLogin", response.body().toString());
                    String message = "";
                    // On a non-success reply the server's message is shown if present, otherwise
                    // the generic failure string.
                    if (response.body().get("success").getAsInt() != 1) {
                        if (response.body().has("message")) message = response.body().get("message").getAsString();
                        else message = getString(R.string.failure);
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "學員登入成功", Toast.LENGTH_SHORT).show();
                        // UserID and ProfilePhotoUrl are read directly, while the other profile
                        // fields fall back to an empty string.
                        String userid = response.body().get("UserID").getAsString();
                        String fullname = (response.body().has("Name"))                 ? response.body().get("Name").getAsString() : "";
                        String nickname = (response.body().has("Nickname"))             ? response.body().get("Nickname").getAsString() : "";
                        String email    = (response.body().has("Email"))                ? response.body().get("Email").getAsString() : "";
                        // This local shadows the method parameter and holds the username returned
                        // by the server.
                        String username = (response.body().has("Username"))             ? response.body().get("Username").getAsString() : "";
                        String photoUrl = response.body().get("ProfilePhotoUrl").getAsString();


                        // Clears the trainer flag and sets the login flag before storing the
                        // profile fields under their sp_ keys.
                        SharedPreferencesLibrary.savePreferences(getContext(), "sp_isTrainerLogin", false);
                        SharedPreferencesLibrary.savePreferences(getContext(), "sp_isLogin", true);
                        SharedPreferencesLibrary.savePreferences(getContext(), "sp_userid", userid);
                        SharedPreferencesLibrary.savePreferences(getContext(), "sp_profile_photo_url", photoUrl);
                        SharedPreferencesLibrary.savePreferences(getContext(), "sp_fullname", fullname);
                        SharedPreferencesLibrary.savePreferences(getContext(), "sp_nickname", nickname);
                        SharedPreferencesLibrary.savePreferences(getContext(), "sp_email", email);
                        SharedPreferencesLibrary.savePreferences(getContext(), "sp_username", username);

                        // Opens MainActivity and finishes the hosting activity, so Back does not
                        // return to the login screen.
                        Intent intent = new Intent(getContext(), MainActivity.class);
                        startActivity(intent);
                        Objects.requireNonNull(getActivity()).finish();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    t.printStackTrace();
                    // A failure that arrives after the fragment is detached is only logged.
                    if (!isAdded()) return;
                    Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(getContext(), "請先輸入用戶ID與密碼", Toast.LENGTH_SHORT).show();
        }
    }
}
