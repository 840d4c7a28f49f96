/*
 * Hosts the toolbar and navigation host, starts the mobile ads SDK and the app-open ad manager,
 * and routes options-menu picks. onCreate also stores the application context in a static field
 * for code that has no Context of its own. The menu is inflated with group dividers and overflow
 * icons. When the about entry is picked, its dialog is shown. Every picked item is then offered to
 * the NavController as a destination id, with single-top launch, default animations and, for
 * primary items, a pop back to the graph's start. Items that fail to navigate fall through to the
 * superclass.
 */
package com.garnobex.newcalendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.internal.view.SupportMenu;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.navigation.ActivityNavigator;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import com.garnobex.newcalendar.admob.AppOpenManager;

//MainActivity类，实现生命周期方法及菜单响应
public class MainActivity extends AppCompatActivity {
    
    /**
     * Set to the application context in onCreate, and null until the first activity creation.
     */
    public static Context appContext;

    /**
     * Replaced by a new dialog each time the about item is picked.
     */
    public AlertDialog aboutDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appContext = getApplicationContext();

        //初始化AdMob SDK
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        //创建开屏广告管理器
        new AppOpenManager(this.getApplication());

    }
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        //给menu_main的菜单分组添加分割线
        if (menu instanceof SupportMenu) {
            ((SupportMenu) menu).setGroupDividerEnabled(true);
        } else if (Build.VERSION.SDK_INT >= 28) {
            menu.setGroupDividerEnabled(true);
        }
        // MenuBuilder is a restricted AppCompat class, hence the lint suppression. Making optional
        // icons visible shows the icons of overflow items.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        // Returning true lets the menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_about) {
            AlertDialog.Builder aboutDialogBuild = new AlertDialog.Builder(this);
            View aboutDialogView = getLayoutInflater().inflate(R.layout.about, null);
            aboutDialogBuild.setView(aboutDialogView);

            DialogInterface.OnClickListener aboutDialogCloseListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            };
            aboutDialogBuild.setPositiveButton(R.string.close, aboutDialogCloseListener);

            aboutDialog = aboutDialogBuild.create();
            aboutDialog.show();
        }
        // Navigation runs for every item, including the about entry after its dialog has been
        // shown.
        NavController navController = Navigation.findNavController(ActivityCompat.requireViewById(this, R.id.nav_host_fragment));
        if (navController == null) {
            throw new IllegalStateException("Activity " + this
                    + " does not have a NavController set on " + R.id.nav_host_fragment);
        }
        boolean handled = false;
        int enterAnimId = 0;
        int exitAnimId = 0;
        int popEnterAnimId = 0;
        int popExitAnimId = 0;

        // Activity destinations use view animation resources (anim), while other destinations use
        // property animator resources (animator).
        if (navController.getCurrentDestination().getParent().findNode(item.getItemId()) instanceof ActivityNavigator.Destination) {
            enterAnimId = androidx.navigation.ui.R.anim.nav_default_enter_anim;
            exitAnimId = androidx.navigation.ui.R.anim.nav_default_exit_anim;
            popEnterAnimId = androidx.navigation.ui.R.anim.nav_default_pop_enter_anim;
            popExitAnimId = androidx.navigation.ui.R.anim.nav_default_pop_exit_anim;
        } else {
            enterAnimId = androidx.navigation.ui.R.animator.nav_default_enter_anim;
            exitAnimId = androidx.navigation.ui.R.animator.nav_default_exit_anim;
            popEnterAnimId = androidx.navigation.ui.R.animator.nav_default_pop_enter_anim;
            popExitAnimId = androidx.navigation.ui.R.animator.nav_default_pop_exit_anim;
        }
        int popUpTo = -1;
        // Only items outside the secondary category pop the back stack to the start destination,
        // which is kept because the pop is not inclusive. Secondary items leave popUpTo at -1.
        if ((item.getOrder() & Menu.CATEGORY_SECONDARY) == 0) {
            NavDestination destination = navController.getGraph();
            if (destination == null) {
                throw new IllegalStateException("You must call setGraph() before calling getGraph()");
            }
            // 逐层进入嵌套图，找到起始目的地
            while (destination instanceof NavGraph) {
                // For example, a root graph whose start is a nested graph whose start is a
                // fragment takes two steps and ends on the fragment's id.
                destination = ((NavGraph) destination).findNode(((NavGraph) destination).getStartDestination());
            }
            popUpTo = destination.getId();
        }
        // Single top avoids stacking a second copy of the current destination when it is picked
        // again.
        NavOptions options = new NavOptions.Builder().setLaunchSingleTop(true).setPopUpTo(popUpTo, false).setEnterAnim(enterAnimId).setExitAnim(exitAnimId).setPopEnterAnim(popEnterAnimId).setPopExitAnim(popExitAnimId).build();
        try {
            navController.navigate(item.getItemId(), null, options);
            handled = true;
        } catch (IllegalArgumentException e) {
            handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }


}
