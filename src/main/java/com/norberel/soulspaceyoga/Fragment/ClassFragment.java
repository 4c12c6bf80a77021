/*
 * Shows one class, passed as a serialized argument together with the screen title, and offers
 * cancel buttons for a booking or a waiting-list entry. For each id that is present, onCreateView
 * wires a button through showCancel with a prepared request. A confirmed tap sends a copy of that
 * request, and onCancelResponse handles the reply for both kinds. On success it asks MyApplication
 * for a fresh profile, posts UpdateUpcomingClassEvent and pops the back stack.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.Model.YogaClass;
import com.norberel.soulspaceyoga.MyApplication;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;
import com.norberel.soulspaceyoga.Transformation.CircleTransform;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Class detail, added over the class lists. A booked class can be cancelled and a waiting-list
 * entry withdrawn; either then refreshes the profile and the upcoming lists and goes back.
 */
public class ClassFragment extends Fragment {

    /**
     * Both fields are read from the arguments in onCreate. onResume uses the title for the action
     * bar.
     */
    String title;
    YogaClass yogaClass;

    public static ClassFragment newInstance(String title, YogaClass yogaClass) {
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putSerializable("YogaClass", yogaClass);

        ClassFragment fragment = new ClassFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getArguments().getString("Title");
        // Requires the arguments set by newInstance; without them, getArguments() returns null and
        // this line throws.
        yogaClass = (YogaClass) getArguments().getSerializable("YogaClass");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class, container, false);

        // Picasso throws on an empty path, and "" is the parsers' default for missing photos.
        ImageView ivClassPhoto = view.findViewById(R.id.ivClassPhoto);
        // TextUtils.isEmpty treats null and empty alike, so either one hides the photo.
        if (!TextUtils.isEmpty(yogaClass.photoUrl)) {
            Picasso.get().load(yogaClass.photoUrl)
                    .resize(Constants.deviceScreenWidth(), Constants.dpToPx(getContext(), 200))
                    .centerCrop()
                    .into(ivClassPhoto);
        } else {
            ivClassPhoto.setVisibility(View.GONE);
        }

        TextView tvClassTime = view.findViewById(R.id.tvClassTime);
        // classDateTimeFormat returns the raw start string when either the start or the end does
        // not parse.
        tvClassTime.setText(Constants.classDateTimeFormat(yogaClass.startDate, yogaClass.endDate));

        TextView tvClassName = view.findViewById(R.id.tvClassName);
        tvClassName.setText(yogaClass.name);

        TextView tvCredit = view.findViewById(R.id.tvCredit);
        tvCredit.setText("積分：" + yogaClass.credit);

        TextView tvAttendanceStatus = view.findViewById(R.id.tvAttendanceStatus);
        // The attendance reads as booked/capacity followed by the waiting count, e.g.
        // "報名人數：(12/20) 候補：3".
        tvAttendanceStatus.setText("報名人數：(" + yogaClass.studentCount + "/" + yogaClass.capacity + ") 候補：" + yogaClass.waitingCount);

        TextView tvClassDescription = view.findViewById(R.id.tvClassDescription);
        tvClassDescription.setText(fromServerHtml(yogaClass.description));

        // Tips are optional; the label and text are hidden together when there are none.
        View viewTips = view.findViewById(R.id.viewTips);
        TextView tvTips = view.findViewById(R.id.tvTips);
        if (!TextUtils.isEmpty(yogaClass.tips)) {
            tvTips.setText(yogaClass.tips);
        } else {
            viewTips.setVisibility(View.GONE);
        }

        ImageView ivTrainerPhoto = view.findViewById(R.id.ivTrainerPhoto);
        if (!TextUtils.isEmpty(yogaClass.trainerPhotoUrl)) {
            // The guest image fills the slot while the photo loads and if the load fails. The
            // square 200 x 200 crop is what CircleTransform then rounds.
            Picasso.get().load(yogaClass.trainerPhotoUrl)
                    .placeholder(R.drawable.guest_profile_image).error(R.drawable.guest_profile_image)
                    .resize(200, 200).centerCrop().transform(new CircleTransform())
                    .into(ivTrainerPhoto);
        } else {
            ivTrainerPhoto.setImageResource(R.drawable.guest_profile_image);
        }

        TextView tvTrainerName = view.findViewById(R.id.tvTrainerName);
        tvTrainerName.setText(yogaClass.trainerName);

        TextView tvTrainerPhone = view.findViewById(R.id.tvTrainerPhone);
        // When there is no number, the whole phone line is hidden, prefix included, instead of
        // showing a bare label.
        if (!TextUtils.isEmpty(yogaClass.trainerPhone)) {
            tvTrainerPhone.setText("電話：" + yogaClass.trainerPhone);
        } else {
            tvTrainerPhone.setVisibility(View.GONE);
        }

        TextView tvTrainerDescription = view.findViewById(R.id.tvTrainerDescription);
        tvTrainerDescription.setText(fromServerHtml(yogaClass.trainerDescription));

        // Only the booking lists set these ids, so the buttons show only for the user's own
        // booking or waiting-list entry.
        String userId = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");
        if (!TextUtils.isEmpty(yogaClass.userClassId)) {
            showCancel(view.findViewById(R.id.btnCancelBooking), "確認取消預約",
                    ApiAdapter.getInstance().getService().cancelBooking(userId, yogaClass.userClassId));
        }
        // This check is independent of the booking id, so a class that carries both ids shows both
        // buttons.
        if (!TextUtils.isEmpty(yogaClass.userClassWaitingId)) {
            showCancel(view.findViewById(R.id.btnCancelWaiting), "確認取消候補",
                    ApiAdapter.getInstance().getService().cancelWaiting(userId, yogaClass.userClassWaitingId));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(title);
            }
        }
    }

    /**
     * Server text is HTML with stray line breaks; "\r\n\t" goes before "\r\n" so no tab is left.
     */
    private CharSequence fromServerHtml(String text) {
        // Null server text becomes empty, so Html.fromHtml is never given null.
        if (text == null) {
            return "";
        }
        return Html.fromHtml(text.replace("\r\n\t", "").replace("\r\n", ""));
    }

    /**
     * Shows the button; after a confirm dialog it sends the cancel request.
     */
    private void showCancel(Button button, final String question, final Call<JsonObject> cancelCall) {
        // The button is made visible only here, so a class without the matching id leaves the
        // button as the layout defines it.
        button.setVisibility(View.VISIBLE);
        // The question and the Call are final so that the click listener and the dialog listener
        // can capture them and use them later.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog title joins the prompt, the class name and a full-width question
                // mark.
                new AlertDialog.Builder(getActivity())
                        .setTitle(question + yogaClass.name + "？")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A Call runs once, so each confirm sends a clone.
                                cancelCall.clone().enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                        // A response without a body is passed to onFailure wrapped
                                        // in an HttpException, so both error paths end in the same
                                        // toast.
                                        if (response.body() == null) {
                                            onFailure(call, new HttpException(response));
                                            return;
                                        }
                                        Log.d("CancelClass", response.body().toString());
                                        onCancelResponse(response.body());
                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                        t.printStackTrace();
                                        // The callback can arrive after the user has left the
                                        // screen, and the toast needs the context of an attached
                                        // fragment.
                                        if (isAdded()) {
                                            // R.string.failure is the same generic text that
                                            // onCancelResponse shows when the server sends no
                                            // message.
                                            Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                // The dialog is dismissed right after the request is enqueued; the
                                // reply arrives later on the callback.
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
        });
    }

    /**
     * Shared by both cancels: on success the credit and the lists underneath are refreshed and the
     * detail closes; otherwise the server's message is shown.
     */
    private void onCancelResponse(JsonObject body) {
        // The user may have left this screen while the request ran.
        if (!isAdded()) {
            return;
        }

        // Only a success value of exactly 1 counts as success; any other value, such as 0, takes
        // the message branch.
        if (body.get("success").getAsInt() == 1) {
            ((MyApplication) getActivity().getApplication()).getLatestUserProfile();
            // UpcomingTab and WaitingTab stay started underneath and reload on this event.
            EventBus.getDefault().post(new Constants.UpdateUpcomingClassEvent());
            // Pops the top back stack entry, which returns to the screen underneath.
            getParentFragmentManager().popBackStack();
        } else {
            // Falls back to the generic failure text when the reply has no message field.
            String message = body.has("message") ? body.get("message").getAsString() : getString(R.string.failure);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
