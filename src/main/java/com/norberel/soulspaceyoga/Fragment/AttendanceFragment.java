/*
 * Shows the student roster of one yoga class as a checklist and sends the marked attendance to the
 * server. newInstance packs the class, a category name and a type flag into the fragment
 * arguments, and onCreate unpacks them and wraps the class's student array in a list. The row
 * section and the submit routine share that list. Ticking a row rewrites that student's attendance
 * in place, so a submit from the options menu reads the current marks directly. When type is 2 the
 * menu is hidden and every checkbox is disabled, which leaves the screen read-only.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.Decorators.SimpleDividerItemDecoration;
import com.norberel.soulspaceyoga.Model.Student;
import com.norberel.soulspaceyoga.Model.YogaClass;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;
import com.norberel.soulspaceyoga.Transformation.CircleTransform;
import com.squareup.picasso.Picasso;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class AttendanceFragment extends Fragment {

    SectionedRecyclerViewAdapter adapter;
    /**
     * Backed by the class's student array through Arrays.asList, so it has a fixed size; set
     * works, but add or remove would throw.
     */
    List<Student> studentList;
    YogaClass mClass;
    String categoryName;
    /**
     * Compared only against 2, where 2 turns off the submit menu and disables the checkboxes; any
     * other value allows editing.
     */
    int type;


    /**
     * The class goes in as a Serializable, so YogaClass and the Students it holds must be
     * serializable for the arguments Bundle to be saved.
     */
    public static AttendanceFragment newInstance(String categoryName, YogaClass mClass,int type) {
        Bundle args = new Bundle();
        args.putSerializable("YogaClass", mClass);
        args.putString("CategoryName", categoryName);
        args.putInt("Type",type);
        AttendanceFragment fragment = new AttendanceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mClass = (YogaClass) getArguments().getSerializable("YogaClass");
        // The section built in onCreateView receives this same list object, so checkbox edits are
        // visible here when submitting.
        studentList =  Arrays.asList(mClass.students);
        categoryName = getArguments().getString("CategoryName");
        type = getArguments().getInt("Type");

    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attendance, container, false);

        // Must be set before the host builds the options menu; otherwise onCreateOptionsMenu would
        // add the submit action even in read-only mode.
        if(type == 2){
            setHasOptionsMenu(false);
        }else{
            setHasOptionsMenu(true);
        }

        adapter = new SectionedRecyclerViewAdapter();

        adapter.addSection(new StudentSection(studentList));

        RecyclerView rvAllSchedule = view.findViewById(R.id.rvAllSchedule);
        rvAllSchedule.setLayoutManager(new LinearLayoutManager(getContext()));

        rvAllSchedule.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        rvAllSchedule.setAdapter(adapter);

        TextView tvNoStudent = view.findViewById(R.id.tvNoStudent);
        // The empty-state label is only switched on here, so the layout is expected to hide it by
        // default.
        if(mClass.students.length == 0){
            tvNoStudent.setVisibility(View.VISIBLE);
        }

        TextView tvCategoryName = view.findViewById(R.id.tvCategoryName);
        tvCategoryName.setText(categoryName);

        TextView tvClassName = view.findViewById(R.id.tvClassName);
        tvClassName.setText(mClass.name);

        TextView tvStudentCount = view.findViewById(R.id.tvStudentCount);
        // Renders the enrolment as count over capacity, for example 12/20, using the two fields as
        // given rather than counting students.
        tvStudentCount.setText("報名人數："+mClass.studentCount+"/"+mClass.capacity);

        ImageView ivPhoto = view.findViewById(R.id.ivPhoto);
        // The header photo is resized to the full screen width and 160 dp converted to pixels,
        // then center-cropped to fill that box.
        Picasso.get()
                .load(mClass.photoUrl)
                .centerCrop()
                .resize(Constants.deviceScreenWidth(),Constants.dpToPx(getContext(),160))
                .into(ivPhoto);

        return view;
    }


    /**
     * A single unheaded section whose rows come one-to-one from the student list, in list order.
     */
    public class StudentSection extends StatelessSection {

        List<Student> students;

        StudentSection(List<Student> students) {
            super(R.layout.section_attendance_item);
            this.students = students;
        }


        @Override
        public int getContentItemsTotal() {
            return students.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            final Student student = students.get(position);
            // Shows the name alone when the nickname is empty, or the name plus a second line
            // labelled with the nickname; a null nickname would throw here.
            itemHolder.name.setText(String.format("%s%s",student.name,student.nickname.isEmpty() ? "" : ("\n暱稱："+student.nickname)));
            // A recycled row still holds the previous student's listener; drop it before setChecked.
            itemHolder.cbAttendance.setOnCheckedChangeListener(null);
            // Only attendance value 2 shows as checked; 1 and any other value show unchecked.
            if(student.attendance==2){
                itemHolder.cbAttendance.setChecked(true);
            }else{
                itemHolder.cbAttendance.setChecked(false);
            }

            // Enabled state is set on every bind in both branches because recycled rows keep
            // whatever state they were given last.
            if(type == 2){
                itemHolder.cbAttendance.setEnabled(false);
            }else{
                itemHolder.cbAttendance.setEnabled(true);
            }

            Picasso.get()
                    .load(student.photoUrl)
                    .resize(200,200)
                    .centerCrop()
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.guest_profile_image)
                    .error(R.drawable.guest_profile_image)
                    .into(itemHolder.profilePhoto);

            // Attached only after setChecked so that restoring the stored state does not count as
            // a user change.
            itemHolder.cbAttendance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Mutates the shared Student object, so the new mark reaches studentList even
                    // without the set call that follows.
                    student.attendance = (isChecked) ? 2 : 1;
                    students.set(position,student);
                }
            });


        }

        /**
         * Caches the row's views once per inflated row so binding does not look them up again.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {

            private final View view;
            private final TextView name;
            private final CheckBox cbAttendance;
            private final ImageView profilePhoto;

            ItemViewHolder(View itemView) {
                super(itemView);
                view = itemView.findViewById(R.id.view);
                name = itemView.findViewById(R.id.tvStudentName);
                cbAttendance = itemView.findViewById(R.id.cbAttendance);
                profilePhoto = itemView.findViewById(R.id.profileImage);

            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Adds the submit action; it is reached only when setHasOptionsMenu(true) was called, that
        // is, when type is not 2.
        inflater.inflate(R.menu.menu_submit_attendance, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.action_submit_attendance){

            // An empty roster makes the tap a no-op, but the item still reports it was handled.
            if(studentList.size()>0){
                submitAttendanceList();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void submitAttendanceList(){

        // The id of the signed-in user, read from shared preferences, is sent with the marks.
        String userId = SharedPreferencesLibrary.getStringPreferences(getContext(), "sp_userid");

        List<String> classIdList = new ArrayList<>();
        List<String> attendanceList = new ArrayList<>();

        // Builds two lists in the same order so the nth id pairs with the nth mark.
        for(Student student : studentList){
            classIdList.add(student.userClassId);
            attendanceList.add(""+student.attendance);
        }

        // Comma-separated values without the list brackets
        String classIds = classIdList.toString().replace("[", "").replace("]", "");
        // List.toString separates items with a comma and a space. For ids 7 and 9 marked 2 and 1,
        // this sends "7, 9" and "2, 1".
        String attendances = attendanceList.toString().replace("[", "").replace("]", "");

        Call<JsonObject> responseCall = ApiAdapter.getInstance().getService().adminMarkAttendance(
                userId,classIds,attendances);
        // The call runs asynchronously, and both callbacks arrive on the main thread, so toasts
        // can be shown directly.
        responseCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A reply that arrives after the user has left has no context to use.
                if (!isAdded()) return;
                // A reply without a parsed body, such as an HTTP error status, is passed to
                // onFailure so the user sees the same generic failure toast.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }

                Log.d("MarkAttendance",response.body().toString());
                // An integer "success" field is read; only 1 counts as success.
                if(response.body().get("success").getAsInt()==1){
                    Toast.makeText(getContext(),"提交成功",Toast.LENGTH_SHORT).show();
                }else {
                    String msg;
                    if(response.body().has("message")){
                        msg = response.body().get("message").getAsString();
                    }else{
                        // Falls back to the generic failure text when the server gives no message.
                        msg = getString(R.string.failure);
                    }
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // The trace is printed before the isAdded check, so failures are logged even after
                // the fragment has been detached.
                t.printStackTrace();
                if (!isAdded()) return;
                Toast.makeText(getContext(), R.string.failure, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
