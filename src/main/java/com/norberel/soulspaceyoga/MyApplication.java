/*
 * Keeps state shared by every screen for the life of the process: the class category list and the
 * current student's User. getLatestUserProfile reads the stored user id and asks the server for
 * the profile. It copies each reply field into a fresh User. Only after every field parses does it
 * replace user and post GetProfileEvent on the default EventBus, so subscribed screens can redraw.
 * A missing id, an error status, a refusal, a malformed field or a network error each leave the
 * previous user in place.
 */
package com.norberel.soulspaceyoga;

import android.app.Application;
import android.util.Log;

import com.google.gson.JsonObject;
import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.Model.ClassCategory;
import com.norberel.soulspaceyoga.Model.User;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds app-wide state: the class categories last loaded by Home and the signed-in student's
 * latest profile.
 */
public class MyApplication extends Application
{
    /**
     * The list starts empty rather than null, so readers can iterate over it before anything has
     * been loaded.
     */
    public List<ClassCategory> classCategory = new ArrayList<>();

    /**
     * Null until a profile has been fetched.
     */
    public User user;

    /**
     * Fetches the profile of the student stored under "sp_userid", stores it in user and posts a
     * GetProfileEvent. Does nothing for a guest (no stored id); a failed call keeps the old user.
     */
    public void getLatestUserProfile()
    {
        String userid = SharedPreferencesLibrary.getStringPreferences(this, "sp_userid");
        if (userid == null)
        {
            return;
        }

        ApiAdapter.getInstance().getService().getProfile(userid).enqueue(new Callback<JsonObject>()
        {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
            {
                // An error status leaves the body null. Such a reply is dropped without telling
                // the user.
                if (response.body() == null)
                {
                    return;
                }

                Log.d("getProfile", response.body().toString());

                // Only a reply with success 1 carries a profile.
                if (response.body().get("success").getAsInt() != 1)
                {
                    return;
                }

                // The fields go into a separate object so a reply that fails halfway never leaves
                // user half updated.
                User newUser = new User();
                try
                {
                    // A missing or non-object User entry throws here and is caught below.
                    JsonObject object = response.body().get("User").getAsJsonObject();

                    // Missing strings become "", except the photo URL, which stays null so
                    // Picasso shows its placeholder.
                    newUser.id = (object.has("UserID")) ? object.get("UserID").getAsString() : "";
                    newUser.username = (object.has("Username")) ? object.get("Username").getAsString() : "";
                    newUser.nickname = (object.has("Nickname")) ? object.get("Nickname").getAsString() : "";
                    newUser.name = (object.has("Name")) ? object.get("Name").getAsString() : "";
                    newUser.gender = (object.has("Gender")) ? object.get("Gender").getAsString() : "";
                    newUser.phone = (object.has("Phone")) ? object.get("Phone").getAsString() : "";
                    newUser.email = (object.has("Email")) ? object.get("Email").getAsString() : "";
                    newUser.add1 = (object.has("Add1")) ? object.get("Add1").getAsString() : "";
                    newUser.add2 = (object.has("Add2")) ? object.get("Add2").getAsString() : "";
                    newUser.city = (object.has("City")) ? object.get("City").getAsString() : "";
                    newUser.postcode = (object.has("Postcode")) ? object.get("Postcode").getAsString() : "";
                    newUser.state = (object.has("State")) ? object.get("State").getAsString() : "";
                    newUser.country = (object.has("Country")) ? object.get("Country").getAsString() : "";
                    newUser.wechatId = (object.has("WechatID")) ? object.get("WechatID").getAsString() : "";
                    newUser.wechatUsername = (object.has("WechatUsername")) ? object.get("WechatUsername").getAsString() : "";
                    newUser.fbid = (object.has("FBID")) ? object.get("FBID").getAsString() : "";
                    // Newsletter and Notification are read as numbers, and a missing one becomes
                    // 0.
                    newUser.newsletter = (object.has("Newsletter")) ? object.get("Newsletter").getAsInt() : 0;
                    newUser.notification = (object.has("Notification")) ? object.get("Notification").getAsInt() : 0;
                    // Only this field guards against JSON null. A null in any other field makes
                    // getAsString throw, and the catch then drops the whole reply.
                    newUser.profilePhotoUrl = (object.has("ProfilePhotoUrl") && !object.get("ProfilePhotoUrl").isJsonNull()) ? object.get("ProfilePhotoUrl").getAsString() : null;
                    // An empty URL is also turned into null, so an empty string and a missing
                    // photo look the same to readers.
                    if (newUser.profilePhotoUrl != null && newUser.profilePhotoUrl.isEmpty())
                    {
                        newUser.profilePhotoUrl = null;
                    }
                    newUser.memberId = (object.has("MemberID")) ? object.get("MemberID").getAsString() : "";
                    // A missing expiry gets the zero timestamp text instead of an empty string.
                    newUser.creditExpiryDate = (object.has("CreditExpiryDate")) ? object.get("CreditExpiryDate").getAsString() : "0000-00-00 00:00:00";
                    newUser.credit = (object.has("Credit")) ? object.get("Credit").getAsInt() : 0;
                }
                catch (Exception e)
                {
                    // A malformed reply keeps the previous profile.
                    e.printStackTrace();
                    return;
                }

                // user is assigned before the event is posted, so a subscriber that reads user
                // when the event arrives sees the new profile.
                user = newUser;
                EventBus.getDefault().post(new Constants.GetProfileEvent());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                // Network errors are only logged, and user keeps its old value.
                t.printStackTrace();
            }
        });
    }
}
