package com.norberel.soulspaceyoga;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.norberel.soulspaceyoga.Fragment.AllActivitiesFragment;
import com.norberel.soulspaceyoga.Fragment.CompanyInfoFragment;
import com.norberel.soulspaceyoga.Fragment.ExpenseHistoryTabFragment;
import com.norberel.soulspaceyoga.Fragment.HomeFragment;
import com.norberel.soulspaceyoga.Fragment.MallFragment;
import com.norberel.soulspaceyoga.Fragment.MallHistoryTabFragment;
import com.norberel.soulspaceyoga.Fragment.MyInfoFragment;
import com.norberel.soulspaceyoga.Fragment.MyScheduleFragment;
import com.norberel.soulspaceyoga.Fragment.OthersFragment;
import com.norberel.soulspaceyoga.Fragment.ReloadHistoryTabFragment;
import com.norberel.soulspaceyoga.Fragment.TrainerLoginFragment;
import com.norberel.soulspaceyoga.Fragment.TrainerScheduleFragment;
import com.norberel.soulspaceyoga.Fragment.UserLoginFragment;
import com.norberel.soulspaceyoga.Fragment.WebFragment;
import com.norberel.soulspaceyoga.Helpers.CentreHelper;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;
import com.norberel.soulspaceyoga.Transformation.CircleTransform;
import com.squareup.picasso.Picasso;

/**
 * The app's only screen host. Top-level screens replace content_main; the login screens are added
 * over it in fragment_container with a back stack entry. The drawer offers the screens that suit
 * the stored login state (guest, student or trainer).
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Public because fragments (e.g. UpcomingTabFragment) set the checked drawer item.
     */
    public NavigationView navigationView;
    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        setupDrawerForLoginState();

        // The centre list is cached in preferences; the pickers and history rows read that cache.
        CentreHelper.loadCentres(this);

        if (savedInstanceState == null) {
            navigationView.setCheckedItem(R.id.nav_home);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_main, new HomeFragment()).commit();
        }
    }

    /**
     * The login state is read once here. A successful login starts a new MainActivity, so the
     * drawer is rebuilt for the new state.
     */
    private void setupDrawerForLoginState() {
        boolean isTrainer = SharedPreferencesLibrary.getBooleanPreferences(this, "sp_isTrainerLogin");
        boolean isStudent = !isTrainer && SharedPreferencesLibrary.getBooleanPreferences(this, "sp_isLogin");
        boolean isGuest = !isTrainer && !isStudent;

        Menu menu = navigationView.getMenu();
        menu.setGroupVisible(R.id.group_student, isStudent);
        menu.setGroupVisible(R.id.group_trainer, isTrainer);
        menu.setGroupVisible(R.id.group_login, isGuest);

        View header = navigationView.getHeaderView(0);
        TextView tvName = header.findViewById(R.id.tvNavHeaderName);
        ImageView ivPhoto = header.findViewById(R.id.ivNavHeaderPhoto);

        if (isGuest) {
            tvName.setText(R.string.guest);
            ivPhoto.setImageResource(R.drawable.guest_profile_image);
        } else {
            tvName.setText(SharedPreferencesLibrary.getStringPreferences(this, "sp_fullname"));
            String photoUrl = SharedPreferencesLibrary.getStringPreferences(this, "sp_profile_photo_url");
            // Picasso throws on an empty path, and logins store "" when there is no photo.
            if (photoUrl != null && !photoUrl.isEmpty()) {
                Picasso.get().load(photoUrl)
                        .placeholder(R.drawable.guest_profile_image).error(R.drawable.guest_profile_image)
                        .resize(200, 200).centerCrop().transform(new CircleTransform())
                        .into(ivPhoto);
            } else {
                ivPhoto.setImageResource(R.drawable.guest_profile_image);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        Fragment fragment = null;
        boolean isLogin = false;

        if (id == R.id.nav_home) {
            fragment = new HomeFragment();
        } else if (id == R.id.nav_all_activities) {
            fragment = new AllActivitiesFragment();
        } else if (id == R.id.nav_my_schedule) {
            fragment = new MyScheduleFragment();
        } else if (id == R.id.nav_my_info) {
            fragment = new MyInfoFragment();
        } else if (id == R.id.nav_mall) {
            fragment = new MallFragment();
        } else if (id == R.id.nav_reload_history) {
            fragment = ReloadHistoryTabFragment.newInstance();
        } else if (id == R.id.nav_expense_history) {
            fragment = ExpenseHistoryTabFragment.newInstance();
        } else if (id == R.id.nav_mall_history) {
            fragment = MallHistoryTabFragment.newInstance();
        } else if (id == R.id.nav_trainer_schedule) {
            fragment = new TrainerScheduleFragment();
        } else if (id == R.id.nav_company_info) {
            fragment = new CompanyInfoFragment();
        } else if (id == R.id.nav_others) {
            fragment = new OthersFragment();
        } else if (id == R.id.nav_tnc) {
            WebFragment webFragment = new WebFragment();
            webFragment.type = 0;
            fragment = webFragment;
        } else if (id == R.id.nav_privacy) {
            WebFragment webFragment = new WebFragment();
            webFragment.type = 1;
            fragment = webFragment;
        } else if (id == R.id.nav_user_login) {
            fragment = new UserLoginFragment();
            isLogin = true;
        } else if (id == R.id.nav_trainer_login) {
            fragment = new TrainerLoginFragment();
            isLogin = true;
        }

        drawer.closeDrawer(GravityCompat.START);
        if (fragment == null) {
            return false;
        }

        // Screens that set no title of their own (the histories and the student login) show the
        // drawer item's title; the others replace it in their onResume.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(item.getTitle());
        }

        // Leave any detail or login screens first, so Back from a top-level screen does not
        // return through earlier ones.
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (isLogin) {
            fragmentManager.beginTransaction().add(R.id.fragment_container, fragment).addToBackStack(null).commit();
        } else {
            fragmentManager.beginTransaction().replace(R.id.content_main, fragment).commit();
        }
        // The login items are not checkable, so the current screen stays checked under them.
        return !isLogin;
    }
}
