package com.lorvilio.dguard_android.activitys;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.server.ServerListActivity_;
import com.lorvilio.dguard_android.fragments.ConfigurationSectionFragment;
import com.lorvilio.dguard_android.fragments.DispositivoSectionFragment;
import com.lorvilio.dguard_android.fragments.LayoutSectionFragment;
import com.lorvilio.dguard_android.fragments.camera.CameraSectionFragment;
import com.lorvilio.dguard_android.fragments.camera.ListCameraFragment;
import com.lorvilio.dguard_android.interfaces.OnFragmentInteractionListener;
import com.lorvilio.dguard_android.model.Servidor;
import com.lorvilio.dguard_android.util.ReloaderSettings;
import com.lorvilio.dguard_android.util.SessionTimeOutUtil;
import com.lorvilio.dguard_android.util.network.NetworkUtils;
import com.lorvilio.dguard_android.util.network.SessionManager;
import com.lorvilio.dguard_android.util.ui.BackHandledFragment;
import com.lorvilio.dguard_android.util.ui.RotateFragmentListener;

/**
 * The screen shown after login: a toolbar, a drawer listing the sections (cameras, layouts,
 * devices, settings, logout) and the container where the chosen section's fragment is shown.
 */
public class DGuardMainActivity extends AppCompatActivity implements OnFragmentInteractionListener,
        BackHandledFragment.BackHandlerInterface, RotateFragmentListener.RotateInterface {

    public static final int SECTION_CAMERAS = 1;
    public static final int SECTION_LAYOUTS = 2;
    public static final int SECTION_DEVICES = 3;
    public static final int SECTION_SETTINGS = 4;
    public static final int SECTION_LOGOUT = 5;
    public static final int SECTION_CHOOSE_CAMERAS = 10;

    private static final String STATE_SECTION = "main_section";
    private static final String STATE_TITLE = "main_title";
    private static final String TAG_SECTION = "section";

    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mTitle;
    private int mSection = SECTION_CAMERAS;

    private BackHandledFragment mBackHandledFragment;
    private RotateFragmentListener mRotateFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ReloaderSettings.reload(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mToolbar = (Toolbar) findViewById(R.id.screen_default_toolbar);
        setSupportActionBar(mToolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        // Drawer rows in section order: row i opens section i + 1 (5 = logout).
        String[] titles = new String[]{getString(R.string.lbl_cams), getString(R.string.lbl_section_layouts),
                getString(R.string.lbl_section_devices), getString(R.string.lbl_section_settings),
                getString(R.string.lbl_section_logout)};
        mDrawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, titles));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onNavigationDrawerItemSelected(position + 1);
            }
        });

        // The fragments build their menus only while the drawer is closed, so the menu is rebuilt
        // whenever it opens or closes.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                R.string.lbl_drawer_open, R.string.lbl_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                refreshMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                refreshMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        // A layout's camera list changes the title; once it is popped the section's title returns.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    onSectionAttached(mSection);
                }
            }
        });

        if (savedInstanceState == null) {
            onNavigationDrawerItemSelected(SECTION_CAMERAS);
        } else {
            mSection = savedInstanceState.getInt(STATE_SECTION, SECTION_CAMERAS);
            changeTitle(String.valueOf(savedInstanceState.getCharSequence(STATE_TITLE, "")));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SECTION, mSection);
        outState.putCharSequence(STATE_TITLE, mTitle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Shows section n in the container (see the SECTION_ constants); 5 logs out.
     */
    public void onNavigationDrawerItemSelected(int n) {
        if (n == SECTION_LOGOUT) {
            logout();
            return;
        }
        Fragment fragment;
        switch (n) {
            case SECTION_LAYOUTS:
                fragment = LayoutSectionFragment.newInstance(n);
                break;
            case SECTION_DEVICES:
                fragment = DispositivoSectionFragment.newInstance(n);
                break;
            case SECTION_SETTINGS:
                fragment = ConfigurationSectionFragment.newInstance(n);
                break;
            case SECTION_CHOOSE_CAMERAS:
                fragment = ListCameraFragment.newInstance(n);
                break;
            default:
                n = SECTION_CAMERAS;
                fragment = CameraSectionFragment.newInstance(n);
                break;
        }
        mSection = n;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction().replace(R.id.container, fragment, TAG_SECTION);
        // The layout list kept under a layout's camera list would be shown again by the pop below,
        // and would then load into views it no longer has; detached first, it is just dropped.
        Fragment hidden = fragmentManager.findFragmentByTag(TAG_SECTION);
        if (hidden != null && !hidden.isAdded() && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.beginTransaction().detach(hidden).commit();
            transaction.remove(hidden);
        }
        // Drops a layout's camera list or the cloud list before the new section goes in.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        transaction.commit();

        if (n <= SECTION_SETTINGS) {
            mDrawerList.setItemChecked(n - 1, true);
        }
        closeDrawer();
        onSectionAttached(n);
    }

    /**
     * Sets the toolbar title for section n.
     */
    public void onSectionAttached(int n) {
        switch (n) {
            case SECTION_CAMERAS:
            case SECTION_CHOOSE_CAMERAS:
                changeTitle(getString(R.string.lbl_cams));
                break;
            case SECTION_LAYOUTS:
                changeTitle(getString(R.string.lbl_section_layouts));
                break;
            case SECTION_DEVICES:
                changeTitle(getString(R.string.lbl_section_devices));
                break;
            case SECTION_SETTINGS:
                changeTitle(getString(R.string.lbl_section_settings));
                break;
        }
    }

    public void changeTitle(String title) {
        mTitle = title;
        // Sections restored before setContentView only leave the title here for later.
        if (mToolbar != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public void refreshMenu() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Closes the drawer at once (no slide), so isOpenDrawer() and the menus agree right away.
     */
    private void closeDrawer() {
        mDrawerLayout.closeDrawer(mDrawerList, false);
        refreshMenu();
    }

    public boolean isOpenDrawer() {
        return mDrawerLayout != null && mDrawerList != null && mDrawerLayout.isDrawerOpen(mDrawerList);
    }

    /**
     * Ends the session on the server, forgets it and goes back to the server list.
     */
    private void logout() {
        Servidor servidor = SessionTimeOutUtil.getServer();
        if (servidor != null) {
            NetworkUtils.logout(servidor, this);
        }
        SessionManager.getInstance().setSession(null);

        Intent intent = new Intent(this, ServerListActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // A fragment that registered and has since been replaced is not asked.
        if (mBackHandledFragment != null && mBackHandledFragment.isAdded() && mBackHandledFragment.onBackPressed()) {
            return;
        }
        if (isOpenDrawer()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera section starts the full-screen viewer through the activity (request 1); the
        // chosen camera comes back to it from here.
        if (requestCode == 1) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void setSelectedFragment(BackHandledFragment backHandledFragment) {
        mBackHandledFragment = backHandledFragment;
    }

    @Override
    public void setSelectedFragment(RotateFragmentListener rotateFragmentListener) {
        mRotateFragment = rotateFragmentListener;
    }
}
