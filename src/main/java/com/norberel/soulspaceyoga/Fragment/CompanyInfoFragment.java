/*
 * Loads the company profile from a remote API and shows it on one scrolling screen: name, header
 * photo, description, address, contact details and a sideways list of trainers. onCreateView binds
 * the views, shows a loading spinner and sends the request. The response callback parses the JSON
 * into a Company with Trainer entries, stores it in the company field and passes it to
 * displayData, which fills the views, sets up tap actions and reveals the content. To place a
 * phone call, the user confirms a dialog, then permissionChecking either calls showCall at once or
 * asks for permission, and onRequestPermissionsResult calls showCall if it is granted. showCall
 * reads the stored company, so it depends on a successful response having arrived first.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.Model.Company;
import com.norberel.soulspaceyoga.Model.Trainer;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Transformation.CircleTransform;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class CompanyInfoFragment extends Fragment {

    /**
     * Request code that ties the permission request in permissionChecking to its answer in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;

    /**
     * Created empty in onCreateView and given its single TrainerSection only in displayData.
     */
    SectionedRecyclerViewAdapter adapter;
    RecyclerView rvTrainers;

    AVLoadingIndicatorView loadingIndicator;
    ScrollView scrollView;
    ImageView companyImage;
    TextView tvCompanyName, tvCompanyDescription, tvCompanyAddress, tvCompanyContact,
            tvEmail, tvWechat, tvFacebook;

    /**
     * Assigned only after a successful response is parsed; showCall reads its phone number later.
     */
    Company company;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_company_info, container, false);


        // A new adapter per created view, so a recreated view does not keep the sections of an
        // earlier one.
        adapter = new SectionedRecyclerViewAdapter();

        scrollView = view.findViewById(R.id.scrollView);
        loadingIndicator = view.findViewById(R.id.loadingIndicator);
        companyImage = view.findViewById(R.id.companyImage);
        tvCompanyName = view.findViewById(R.id.tvCompanyName);
        tvCompanyDescription = view.findViewById(R.id.tvCompanyDescription);
        tvCompanyAddress = view.findViewById(R.id.tvCompanyAddress);
        tvCompanyContact = view.findViewById(R.id.tvCompanyContact);
        tvEmail = view.findViewById(R.id.tvEmail);
        tvWechat = view.findViewById(R.id.tvWechat);
        tvFacebook = view.findViewById(R.id.tvFacebook);
        rvTrainers = view.findViewById(R.id.rvTrainers);
        // The horizontal orientation makes the trainers scroll sideways in one row.
        rvTrainers.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvTrainers.setAdapter(adapter);

        // Only displayData hides the spinner and shows the scroll view, so on a failed or
        // unsuccessful reply the spinner stays and only a toast appears.
        loadingIndicator.smoothToShow();

        // set image height
        int imageW = Constants.deviceScreenWidth();
        ViewGroup.LayoutParams params = companyImage.getLayoutParams();
        // The height is half the screen width (1080 gives 540), the same ratio displayData uses in
        // resize(w, w / 2), so the centre-cropped photo fills the view exactly.
        params.height = imageW / 2;
        companyImage.setLayoutParams(params);


        // The call is asynchronous, and on Android Retrofit delivers its callbacks on the main
        // thread, so the callbacks can update views directly.
        Call<JsonObject> call = ApiAdapter.getInstance().getService().getCompanyInfo();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A reply that arrives after the user has left has no context to use.
                if (!isAdded()) return;
                // For a response that is not 2xx, Retrofit leaves the body null, so these cases go
                // through onFailure with an HttpException and share its toast.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }

                Log.d("GetCompanyInfo", response.body().toString());

                // The server reports the outcome in a numeric "success" field; any value other
                // than 1 shows the server's "message" text, and no data is displayed.
                if (response.body().get("success").getAsInt() != 1) {
                    Toast.makeText(getContext(), response.body().get("message").getAsString(),
                            Toast.LENGTH_SHORT).show();
                }
                else {
                    JsonObject json = response.body();
                    company = new Company();

                    // A missing key gives an empty string or 0, so displayData can call isEmpty
                    // and replace on these fields without null checks.
                    company.name = json.has("Name") ? json.get("Name").getAsString() : "";
                    company.description = json.has("Description") ? json.get("Description").getAsString() : "";
                    company.latitude = json.has("Latitude") ? json.get("Latitude").getAsDouble() : 0;
                    company.longitude = json.has("Longitude") ? json.get("Longitude").getAsDouble() : 0;
                    company.address1 = json.has("Add1") ? json.get("Add1").getAsString() : "";
                    company.address2 = json.has("Add2") ? json.get("Add2").getAsString() : "";
                    company.city = json.has("City") ? json.get("City").getAsString() : "";
                    company.postcode = json.has("Postcode") ? json.get("Postcode").getAsString() : "";
                    company.state = json.has("State") ? json.get("State").getAsString() : "";
                    company.country = json.has("Country") ? json.get("Country").getAsString() : "";
                    company.phone = json.has("Phone") ? json.get("Phone").getAsString() : "";
                    company.email = json.has("Email") ? json.get("Email").getAsString() : "";
                    company.wechat = json.has("WeChat") ? json.get("WeChat").getAsString() : "";
                    company.facebook = json.has("Facebook") ? json.get("Facebook").getAsString() : "";
                    company.photo1Url = json.has("Photo1Url") ? json.get("Photo1Url").getAsString() : "";
                    company.photo2Url = json.has("Photo2Url") ? json.get("Photo2Url").getAsString() : "";
                    company.photo3Url = json.has("Photo3Url") ? json.get("Photo3Url").getAsString() : "";
                    company.photo4Url = json.has("Photo4Url") ? json.get("Photo4Url").getAsString() : "";
                    company.photo5Url = json.has("Photo5Url") ? json.get("Photo5Url").getAsString() : "";

                    // company.trainers is assigned only when the reply holds a "Trainer" array.
                    JsonArray trainerInfoArray = json.has("Trainer") ? json.getAsJsonArray("Trainer") : null;
                    if (trainerInfoArray != null) {
                        List<Trainer> trainerList = new ArrayList<>();
                        // Each element is read as an object, and a missing trainer key becomes an
                        // empty string, as with the company fields.
                        for (JsonElement element : trainerInfoArray) {
                            JsonObject obj = element.getAsJsonObject();

                            Trainer trainer = new Trainer();
                            trainer.id = obj.has("TrainerID") ? obj.get("TrainerID").getAsString() : "";
                            trainer.name = obj.has("Name") ? obj.get("Name").getAsString() : "";
                            trainer.description = obj.has("Description") ? obj.get("Description").getAsString() : "";
                            trainer.phone = obj.has("Phone") ? obj.get("Phone").getAsString() : "";
                            trainer.photoUrl = obj.has("PhotoUrl") ? obj.get("PhotoUrl").getAsString() : "";

                            trainerList.add(trainer);
                        }
                        company.trainers = trainerList.toArray(new Trainer[trainerList.size()]);
                    }

                    // Runs only on the success path, once per request, so the trainer section is
                    // added once.
                    displayData(company);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // The stack trace is printed even when the fragment is detached. The toast is
                // skipped then, because getContext would be null.
                t.printStackTrace();
                if (!isAdded()) return;
                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so the title comes back after the user returns from a trainer
        // profile that was added on top.
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity)getActivity();
            if (activity.getSupportActionBar() != null)
                activity.getSupportActionBar().setTitle(R.string.company_info);
        }

    }

    private void displayData(Company companyInfo) {

        // With no photo URL, nothing is loaded and the image view keeps whatever the layout gives
        // it.
        if (!companyInfo.photo1Url.isEmpty()) {
            int w = Constants.deviceScreenWidth();
            Picasso.get().load(companyInfo.photo1Url)
                    .resize(w, w / 2)
                    .centerCrop()
                    .into(companyImage);
        }
        tvCompanyName.setText(companyInfo.name);

        // CRLF followed by a tab is removed before plain CRLF, because the other order would leave
        // the tabs behind. For example, "a\r\n\tb" becomes "ab" before it is parsed as HTML.
        String descr = companyInfo.description.replace("\r\n\t", "")
                .replace("\r\n", "");
        tvCompanyDescription.setText(Html.fromHtml(descr));

        // Only the first address line is shown, and a "%s" format returns it unchanged.
        String addr = String.format("%s",
                companyInfo.address1);
        tvCompanyAddress.setText(addr);

        tvCompanyContact.setText(companyInfo.phone);
        tvEmail.setText(companyInfo.email);
        tvWechat.setText(companyInfo.wechat);
        tvFacebook.setText(companyInfo.facebook);

        tvCompanyAddress.setClickable(true);
        tvCompanyAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a maps query from the coordinates, with the name in parentheses as its
                // label. For example, 22.3, 114.1 and name X give "...q=loc:22.3,114.1 (X)".
                // Missing coordinates become 0,0.
                String uri = "http://maps.google.com/maps?q=loc:"
                        + companyInfo.latitude + "," + companyInfo.longitude + " (" + companyInfo.name + ")";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                getContext().startActivity(intent);
            }
        });

        tvCompanyContact.setClickable(true);
        tvCompanyContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A confirmation dialog comes before any call. Only its positive button leads on
                // toward dialling.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMessage("是否確認撥打聯絡號碼？")
                        .setTitle("聯絡號碼")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Either dials at once or starts the permission request, whose
                                // answer comes later in onRequestPermissionsResult.
                                permissionChecking();
                                dialogInterface.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        tvEmail.setClickable(true);
        tvEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The address is the part after "mailto:", so the app the user picks gets the
                // recipient already filled in. The chooser lets the user pick the mail app.
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", companyInfo.email, null));
                intent.putExtra(Intent.EXTRA_SUBJECT, "詢問");
                intent.putExtra(Intent.EXTRA_TEXT, "在此輸入您的信息");
                intent.putExtra(Intent.EXTRA_EMAIL, companyInfo.email);
                startActivity(Intent.createChooser(intent, "發送電郵"));
            }
        });

        tvFacebook.setClickable(true);
        tvFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no Facebook page there is nothing to open.
                if (companyInfo.facebook.isEmpty()) return;
                // Whatever string the server stored is parsed as the URI and opened with
                // ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(companyInfo.facebook));
                startActivity(intent);
            }
        });

        // A section is added on each call. Because displayData runs once per request, this view's
        // adapter holds one trainer section.
        adapter.addSection(new TrainerSection(companyInfo.trainers));
        adapter.notifyDataSetChanged();

        // Hiding the spinner and showing the content happen last, after every view has been
        // filled.
        loadingIndicator.smoothToHide();
        scrollView.setVisibility(View.VISIBLE);
    }


    private void permissionChecking() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            // A call is placed only if the permission is already granted or the user grants it
            // now. After an earlier denial the reason is shown first, then it is asked for again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)) {
                Toast.makeText(getContext(), "撥打聯絡號碼需要電話權限", Toast.LENGTH_SHORT).show();
            }
            // The fragment's own requestPermissions is used, so the answer comes back to this
            // fragment's onRequestPermissionsResult and not only to the activity's.
            requestPermissions(new String[] { Manifest.permission.CALL_PHONE },
                    MY_PERMISSIONS_REQUEST_CALL_PHONE);
        } else {
            showCall();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the phone-call request code is handled. Other codes are ignored, and a denial does
        // nothing.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CALL_PHONE : {
                // grantResults is empty when the request was interrupted, so the length check
                // comes before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showCall();
                }
            }
        }
    }

    /**
     * ACTION_CALL dials straight away, without the dialer's confirmation, which is why it needs
     * CALL_PHONE. The number comes from the stored company field.
     */
    public void showCall() {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + company.phone));
        startActivity(intent);
    }


    /**
     * Trainer Section
     */
    public class TrainerSection extends StatelessSection {

        /**
         * A list view over the array given to the constructor, in the order the server sent.
         */
        List<Trainer> trainers;

        /**
         * Arrays.asList wraps the array in a fixed-size list, which is enough here because the
         * section never adds or removes entries.
         */
        TrainerSection(Trainer[] array) {
            // Only an item layout is given, so the section shows its trainers with no header.
            super(R.layout.section_company_trainer_item);
            trainers = Arrays.asList(array);
        }

        @Override
        public int getContentItemsTotal() {
            return trainers.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            ItemViewHolder itemHolder = (ItemViewHolder)holder;

            final Trainer trainer = trainers.get(position);

            itemHolder.viewDetail.setClickable(true);
            itemHolder.tvTrainerName.setText(trainer.name);

            // Each photo is cut to a 200 by 200 circle. The guest image shows while the photo
            // loads and stays if loading fails.
            Picasso.get().load(trainer.photoUrl)
                    .resize(200, 200)
                    .transform(new CircleTransform())
                    .centerCrop()
                    .placeholder(R.drawable.guest_profile_image)
                    .error(R.drawable.guest_profile_image)
                    .into(itemHolder.ivTrainerImage);

            itemHolder.viewDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // add rather than replace keeps this fragment under the profile, and
                    // addToBackStack lets the back button return to it.
                    TrainerProfileFragment fragment = TrainerProfileFragment.newInstance(trainer);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_main, fragment)
                            .addToBackStack(null)
                            .commit();
                }
            });
        }


        /**
         * Looks up the row's views once per holder, so each later bind only sets their values.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            private final View viewDetail;
            private final TextView tvTrainerName;
            private final ImageView ivTrainerImage;

            ItemViewHolder(View itemView) {
                super(itemView);
                viewDetail = itemView.findViewById(R.id.viewDetail);
                tvTrainerName = itemView.findViewById(R.id.tvTrainerName);
                ivTrainerImage = itemView.findViewById(R.id.trainerImage);
            }
        }
    }
}
