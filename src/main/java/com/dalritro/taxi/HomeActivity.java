/*
 * Sets up the toolbar with a drawer toggle and turns each drawer choice into one fragment placed
 * in R.id.screen, except logout, which ends the session instead. On a fresh start, onCreate picks
 * the first item and passes it through the same selection method the drawer calls, so both paths
 * build screens the same way. The drawer's view is kept in a static field that the tests read, so
 * it always points at the most recently created activity.
 */
package com.dalritro.taxi;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.dalritro.taxi.utils.LogoutUtil;
import com.dalritro.taxi.utils.UserDataUtil;

/**
 * Hosts the drawer and swaps the screens it names into R.id.screen. A customer starts on booking,
 * an admin on the ride list, and so does anyone sent here with the extra "target" = "history".
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Each onCreate overwrites this field. Tests use it to read which item is checked and to fire
     * drawer actions on the current activity.
     */
    public static NavigationView navigationView;
    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        // Matches the toolbar icon to the drawer's current open or closed state.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Only on first creation. After a recreation the fragment manager restores the shown
        // fragment, and choosing again would replace it.
        if (savedInstanceState == null) {
            boolean isAdmin = "admin".equals(UserDataUtil.getUserType(this));
            // For example, an admin gets history whatever the extra says; a customer gets history
            // only with "target" = "history", and booking otherwise.
            boolean showHistory = isAdmin || "history".equals(getIntent().getStringExtra("target"));
            MenuItem item = navigationView.getMenu().findItem(showHistory ? R.id.nav_my_rides : R.id.nav_home);
            // Calling the listener directly does not check the item the way a drawer tap does, so
            // it is checked here.
            item.setChecked(true);
            onNavigationItemSelected(item);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Fragment fragment;
        // Any id not named below, nav_home included, falls to the booking screen.
        switch (item.getItemId()) {
            case R.id.nav_my_rides:
                fragment = new HistoryFragment();
                break;
            case R.id.nav_profile:
                fragment = new ProfileFragment();
                break;
            case R.id.nav_change_password:
                fragment = new ChangePasswordFragment();
                break;
            case R.id.nav_logout:
                LogoutUtil.logout(this);
                // Returning false leaves the item unchecked, and no fragment is swapped in.
                return false;
            default:
                fragment = new BookingFragment();
                break;
        }
        // The commit is applied on a later main-loop pass, which is why the tests idle the looper
        // before reading the screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.screen, fragment).commit();
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
