/*
 * Shows a trainer sign-in form with a centre picker and sends the credentials to the admin login
 * endpoint. Choosing a centre stores its id through CentreHelper straight away, whether or not a
 * login follows. When the success flag is 1, the reply's id, name and photo URL are saved to
 * shared preferences, MainActivity starts and the current activity finishes. Any other flag shows
 * the server's message or a generic failure toast.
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
import android.widget.ListAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class TrainerLoginFragment extends Fragment {

  private EditText etUsername, etPassword, etCentre;
  private Button btnLogin;
  private ArrayList<Centre> centres;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    View view = inflater.inflate(R.layout.fragment_trainer_login, container, false);

    etUsername = view.findViewById(R.id.etUsername);
    etPassword = view.findViewById(R.id.etPassword);
    etCentre = view.findViewById(R.id.etCentre);

    // The centre list is loaded once each time the view is created, and every picker dialog reuses
    // it.
    centres = CentreHelper.getAllCentres(getContext());

    // Prefills the field with the stored centre's name; with no stored centre the field stays
    // empty until one is picked.
    Centre selectedCentre = CentreHelper.getSelectedCentre(getContext());
    if (selectedCentre != null) {
      etCentre.setText(selectedCentre.name);
    }

    etCentre.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showCentrePickerDialog();
      }
    });

    btnLogin = view.findViewById(R.id.btnTrainerLogin);
    btnLogin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        trainerLogin();
      }
    });

    return view;
  }

  private void showCentrePickerDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setIcon(R.drawable.logo_artwork);
    builder.setTitle("選擇瑜珈中心");

    ListAdapter adapter = new CentresAdapter(getContext(), centres);
    // Picking a row shows the centre's name, stores its centreID at once and closes the dialog.
    // which indexes centres, the same list the adapter draws.
    builder.setSingleChoiceItems(adapter, 0,
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

          etCentre.setText(centres.get(which).name);

          CentreHelper.setSelectedID(getContext(), centres.get(which).centreID);

          dialog.dismiss();
        }
      });

    // The Cancel listener is empty; the dialog closes itself and the stored centre stays
    // unchanged.
    builder.setNegativeButton(
      "取消",
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
      });
    AlertDialog dialog = builder.create();
    dialog.show();
  }


  public void trainerLogin() {

    String username = etUsername.getText().toString().trim();
    String password = etPassword.getText().toString().trim();
    // Only the Constants.md5 result of the trimmed password goes into the request; the plain text
    // is never passed on.
    final String passwordHash = Constants.md5(password);

    // Both fields are trimmed first, so input of only spaces counts as empty and no request is
    // sent.
    if (username.isEmpty() || password.isEmpty()) {
      Toast.makeText(getContext(), "請先輸入用戶名與密碼", Toast.LENGTH_SHORT).show();
      return;
    }

    ApiAdapter.getInstance().getService().adminLogin(username, passwordHash).enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // A reply that arrives after the user has left has no context to use.
        if (!isAdded()) return;
        if (response.body() == null) {
          onFailure(call, new HttpException(response));
          return;
        }
        Log.d("TrainerLogin", response.body().toString());

        // Any success value other than 1 takes the error branch.
        if (response.body().get("success").getAsInt() == 1) {

          Toast.makeText(getContext(), "管理員登入成功", Toast.LENGTH_SHORT).show();

          // AdminID is read without a has check, so a successful reply must include it. Name and
          // TrainerPhotoUrl fall back to "管理員" and an empty string.
          String adminId = response.body().get("AdminID").getAsString();
          String fullname = response.body().has("Name") ? response.body().get("Name").getAsString() : "管理員";
          String photoUrl = response.body().has("TrainerPhotoUrl") ? response.body().get("TrainerPhotoUrl").getAsString() : "";

          // sp_isTrainerLogin marks the trainer session. sp_userid holds the admin id that the
          // history tab's loadHistoryClass sends with its request.
          SharedPreferencesLibrary.savePreferences(getContext(), "sp_isTrainerLogin", true);

          SharedPreferencesLibrary.savePreferences(getContext(), "sp_userid", adminId);
          SharedPreferencesLibrary.savePreferences(getContext(), "sp_fullname", fullname);
          SharedPreferencesLibrary.savePreferences(getContext(), "sp_profile_photo_url", photoUrl);

          Intent intent = new Intent(getContext(), MainActivity.class);
          startActivity(intent);

          // Finishing this activity after starting MainActivity keeps the login screen out of the
          // back stack.
          getActivity().finish();

        } else {
          // Uses the server's message field when present, otherwise the failure string resource.
          String errorMessage = response.body().has("message") ? response.body().get("message").getAsString() : getString(R.string.failure);
          Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
      }

      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
        t.printStackTrace();
        if (!isAdded()) return;

        Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
      }
    });

  }


  @Override
  public void onResume() {
    super.onResume();

    // Sets the action bar title only when the host is an AppCompatActivity that has a support
    // action bar.
    if (getActivity() instanceof AppCompatActivity) {
      AppCompatActivity activity = (AppCompatActivity) getActivity();
      if (activity.getSupportActionBar() != null)
        activity.getSupportActionBar().setTitle(R.string.action_trainer_login);
    }
  }
}
