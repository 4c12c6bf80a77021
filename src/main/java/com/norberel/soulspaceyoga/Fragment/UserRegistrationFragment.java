/*
 * Collects a user ID, password, repeated password, name and phone number, checks them on the
 * device, and sends them to the server's registration call through the shared ApiAdapter service.
 * Tapping the register button runs userRegistration. That method stops at the first failed check
 * with a toast, or otherwise queues an asynchronous request. The callback treats an empty body as
 * a failure. If the reply's "success" field is 1 it shows a dialog that cannot be cancelled;
 * otherwise it shows the server's "message" or a generic failure text. onResume sets the action
 * bar title while the screen is shown.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;

import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class UserRegistrationFragment extends Fragment {

    /**
     * These input fields are bound in onCreateView and read by userRegistration, so validation can
     * only run once the view has been inflated.
     */
    private EditText etUserid;
    private EditText etPassword;
    private EditText etReenterPassword;
    private EditText etName;
    private EditText etPhone;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_user_registration, container, false);

        etUserid = view.findViewById(R.id.et_userid);
        etPassword = view.findViewById(R.id.et_password);
        etReenterPassword = view.findViewById(R.id.et_reenter_password);
        etName = view.findViewById(R.id.et_name);
        etPhone = view.findViewById(R.id.et_phone);

        Button registrationButton = view.findViewById(R.id.register_button);
        // Each tap reads every field again and runs the whole validation from the start.
        registrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userRegistration();
            }
        });

        return view;
    }

    /**
     * Returns false, after a toast, when a local check fails, and true once the request is queued.
     * True does not mean the registration succeeded, because the server's answer arrives later in
     * the callback.
     */
    private Boolean userRegistration(){
        // Every input is trimmed, so leading or trailing spaces count toward neither the empty
        // checks nor the length checks. For example, "  abc  " becomes "abc" with length 3. The
        // trimmed password is also the one sent to the server.
        String userid = etUserid.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        String reenterPassword = etReenterPassword.getText().toString().trim();
        String name = etName.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();

        // The checks run in this fixed order and only the first failure is reported. An empty user
        // ID together with mismatched passwords shows only the user ID message. Length is counted
        // in chars, so an 8-character ID passes and a 7-character one fails.
        if(userid.isEmpty()){
            Toast.makeText(getContext(), "用戶ID必須填寫", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(userid.length() < 8){
            Toast.makeText(getContext(), "用戶ID至少輸入8個字母", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(password.isEmpty()){
            Toast.makeText(getContext(), "密碼必須填寫", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(password.length() < 8){
            Toast.makeText(getContext(), "密碼至少輸入8個字母", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(reenterPassword.isEmpty()){
            Toast.makeText(getContext(), "重新輸入密碼必須填寫", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(name.isEmpty()){
            Toast.makeText(getContext(), "名字必須填寫", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(phone.isEmpty()){
            Toast.makeText(getContext(), "電話號碼必須填寫", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(phone.length() < 8){
            Toast.makeText(getContext(), "電話號碼不正確", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(!password.equals(reenterPassword)){
            Toast.makeText(getContext(), "密碼以及重新輸入密碼不正確", Toast.LENGTH_SHORT).show();
            return false;
        }

        // The arguments go in the order user ID, phone, password, name, which differs from the
        // order the fields are read above. Keep this in step with the service method's parameters.
        Call<JsonObject> call = ApiAdapter.getInstance().getService().userRegisterV2(userid,phone,password,name);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A reply that arrives after the user has left has no context to use.
                if (!isAdded()) return;
                // Retrofit leaves the body null for a non-2xx reply. Wrapping such a reply in an
                // HttpException sends it to onFailure, so error replies and network errors end up
                // on the same path.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.d("userRegister", response.body().toString());
                // A body without a "success" member makes get return null, and the call throws
                // here.
                if (response.body().get("success").getAsInt() == 1) {
                    // The dialog cannot be dismissed with back or by tapping outside it. The
                    // positive button closes it and pops the back stack to leave the registration
                    // screen. The negative button only closes it, so the filled form stays in
                    // place.
                    AlertDialog alertDialog = new AlertDialog.Builder(Objects.requireNonNull(getContext())).create();
                    alertDialog.setTitle("註冊成功");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("您創建的戶口將會進行審核，審核通過後才可以登入。");
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "明白",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
                                }
                            });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                else {
                    // Uses the server's "message" text when the reply has one, and the app's
                    // generic failure string otherwise.
                    String message;
                    if (response.body().has("message"))
                        message=response.body().get("message").getAsString();
                    else
                        message=getString(R.string.failure);

                    Toast.makeText(getContext(),message, Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // The stack trace is printed even after the fragment is detached. The toast is
                // skipped in that case because there is no context to show it in.
                t.printStackTrace();
                if (!isAdded()) return;
                Toast.makeText(getContext(),R.string.failure, Toast.LENGTH_SHORT).show();
            }
        });

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title changes only when the host is an AppCompatActivity that has an action bar.
        if(getActivity() instanceof  AppCompatActivity){
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            if(appCompatActivity.getSupportActionBar() != null){
                appCompatActivity.getSupportActionBar().setTitle("註冊新用戶");
            }
        }
    }
}
