/*
 * Main screen of the app: it hosts a navigation drawer and swaps a photo fragment and a history
 * fragment inside one frame. It starts a background service and keeps a download count in DB,
 * seeded from the settings file. It shows an interstitial ad at launch and grants extra downloads
 * through rewarded video ads, with a fixed fallback grant when a requested video fails to load. It
 * also fetches a remote app link that can appear as an extra drawer item. The rewarded-ad object,
 * the auto-show flag and the full-screen loading overlay are shared by the dialogs, the ad
 * callbacks and the lifecycle methods. mAd must be assigned in onCreate before onResume, onPause
 * and onDestroy forward to it.
 */
package com.calreren.InsDown2;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.gson.Gson;
import com.calreren.InsDown2.DB.DB;
import com.calreren.InsDown2.Fragment.HistoryTypeFragment;
import com.calreren.InsDown2.Fragment.PhotoTypeFragment;
import com.calreren.InsDown2.Model.AppLink;
import com.calreren.InsDown2.Service.MessengerServiceDic;
import com.calreren.InsDown2.util.Log;
import com.calreren.InsDown2.util.NModelLoadAndSave;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the drawer item listener, a view click listener and the rewarded-video listener, so
 * the ad SDK's rewarded callbacks land directly on this activity.
 */
public class Main2Activity extends CommonActivity implements
        NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, RewardedVideoAdListener {

    Toolbar mToolbar;

    /**
     * Both fragments are created once in onCreate and reused on every drawer switch, so each keeps
     * its own state across switches.
     */
    PhotoTypeFragment photoTypeFragment;
    HistoryTypeFragment historyTypeFragment;

    ActionBarDrawerToggle mToggle;
    AQuery aq;
    /**
     * Stays null until the async callback in loadAppLink parses a response. Both showAppLink and
     * the drawer item with id 1 read it.
     */
    AppLink mAppLink;

    InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The image loader and the ads SDK are set up ahead of super.onCreate, so they are ready
        // before any state restoration the superclass performs.
        Const.initImageLoader(this);
        MobileAds.initialize(Main2Activity.this, "ca-app-pub-0000000000000000~0000000000");
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main2);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);


        // The floating button launches the external app through startInsta, which also makes sure
        // the service is running.
        findViewById(R.id.instarun).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startInsta();
            }
        });





        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle ties the drawer to the toolbar's navigation icon. syncState makes the icon
        // match the drawer's current open or closed state.
        mToggle = new ActionBarDrawerToggle(
                this,
                drawer,
                mToolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);


        drawer.setDrawerListener(mToggle);
        mToggle.syncState();
        // The settings file is initialised before Const.getSetting reads it on the next line.
        Setting.initSetting(Const.getSettingPath(this), this);

        // When no settings exist, DB gets the default count. Otherwise it gets the value stored in
        // the file.
        HashMap<String, String> settings = Const.getSetting(this);
        if (settings == null) {
            DB.getInstance(this).initDownloadCount(Const.DEFAULT_DOWNLOADCOUNT);
        } else {
            DB.getInstance(this).initDownloadCount(settings.get(Setting.KEY_DOWNLOADCOUNT));
        }

        // After the stored count is handed to DB, the file's value is overwritten with "0" and
        // saved. A later launch therefore passes "0" rather than the same count again.
        if (settings != null) {
            settings.put(Setting.KEY_DOWNLOADCOUNT, "0");
            NModelLoadAndSave.writeBaseData(settings, Const.getSettingPath(this));
        }


        // Starts the service only when it is not already running. startInsta and
        // showAlertServiceClose use the same service class.
        if (!Const.isMyServiceRunning(getApplicationContext(), MessengerServiceDic.class)) {
            Intent intent = new Intent(getApplicationContext(), MessengerServiceDic.class);
            startService(intent);
        }


        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // Marks the download item as checked to match the photo fragment that is placed into the
        // frame just below.
        navigationView.setCheckedItem(R.id.nav_download);


        photoTypeFragment = PhotoTypeFragment.newInstance();


        historyTypeFragment = HistoryTypeFragment.newInstance();


        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.mainframe, photoTypeFragment)
                .commit();


        // Runs asynchronously; the drawer item only appears later, inside the network callback.
        loadAppLink();


        // mAd must be assigned here, because onResume, onPause and onDestroy call it
        // unconditionally.
        mAd = MobileAds.getRewardedVideoAdInstance(Main2Activity.this);
        mAd.setRewardedVideoAdListener(this);
        // With the "dontheart" extra, the launch skips both ads, hides the loading overlay and
        // goes straight to the reward dialog. Without it, the interstitial and a rewarded preload
        // start. The preload leaves isLoadAndShwoReward false, so the video is not shown
        // automatically.
        boolean donthearIntent = getIntent().getBooleanExtra("dontheart", false);


        Log.d("onNewIntent donthearIntent : " + donthearIntent + ", closenoti : " + getIntent().getBooleanExtra("closenoti", false));


        if (!donthearIntent) {
            loadInterstital();
            getSupportActionBar().setTitle(getString(R.string.app_title));
            loadRewardedVideoAd();
        } else {
            findViewById(R.id.loadingroot).setVisibility(View.GONE);
            actionDontHeart();
        }


        // When the package with this hard-coded id is installed, a dialog offers to open that
        // package's system details screen. The negative button does nothing but close the dialog.
        if (Const.appInstallCheck(this, "com.calreren.InsDown")) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.preapptitle);
            adb.setMessage(R.string.preappmsg);
            adb.setNegativeButton(R.string.preappcancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {


                }
            });

            adb.setPositiveButton(R.string.preappdel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "com.calreren.InsDown", null));
                    // The new-task flag starts the system settings screen in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(intent);


                }
            });

            adb.show();
        }

        // Request code 1000 is the one matched in onRequestPermissionsResult. Below API 23 no
        // runtime request is made, because permissions are granted at install time.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
              /*
            * WRITE_EXTERNAL_STORAGE 권한이 없을 시 요청.
            * */
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
            }
        }


        SharedPreferences.Editor editor;
        SharedPreferences pref = getSharedPreferences("UserInfo", MODE_PRIVATE);


        // The explanation dialog appears on every launch until its confirm button stores the flag.
        // The interstitial's onAdLoaded also requires this flag, so no interstitial is shown
        // before the user has confirmed once.
        if (!pref.getBoolean("noti_user_explain", false)) {

            AlertDialog.Builder dlg = new AlertDialog.Builder(Main2Activity.this);
            dlg.setTitle(R.string.noti_user_explain_title).setMessage(R.string.noti_user_explain).setPositiveButton(R.string.action_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    SharedPreferences.Editor editor2;
                    SharedPreferences pref2 = getSharedPreferences("UserInfo", MODE_PRIVATE);
                    editor2 = pref2.edit();
                    editor2.putBoolean("noti_user_explain", true);
                    editor2.commit();

                }
            });

            dlg.show();
        }


        // 0 means the key has never been written, and the first launch stores 10. showRateDialog
        // later stores Integer.MAX_VALUE once the user chooses to rate.
        int isRate = pref.getInt("rate", 0);




        if (isRate == 0) {


            editor = pref.edit();
            editor.putInt("rate", 10);
            editor.commit();

        }


    }

    /**
     * Only request code 1000, from onCreate, is handled. A cancelled request arrives with empty
     * arrays and so takes the denial branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1000: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted: nothing more to do.

                } else {

                    // Permission denied: ask the user to grant it in settings or quit.

                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    // The denial dialog offers two choices: the negative button finishes the
                    // activity, and the positive one opens this app's system details screen, where
                    // the permission can be granted.
                    alert.setTitle("권한오류");
                    alert.setMessage("사진 저장을 위해서 권한을 승인하셔야 합니다");
                    alert.setNegativeButton("종료", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            finish();

                        }
                    });

                    alert.setPositiveButton("설정창으로 이동",

                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                            .setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);

                                }
                            });

                    alert.show();


                }
                return;
            }

        }
    }

    /**
     * Back is consumed in this order: close an open drawer, then let the photo fragment handle it,
     * then leave its sub-folder, then let the history fragment handle it. Only when none of these
     * consume it does the exit confirmation appear.
     */
    @Override
    public void onBackPressed() {


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {


            List<Fragment> fmlist = getSupportFragmentManager().getFragments();
            for (int i = 0; i < fmlist.size(); ++i) {
                if (fmlist.get(i) instanceof PhotoTypeFragment) {
                    Log.d("ClassName : " + fmlist.get(i));
                    // Delete mode is left before the sub-folder, so that its checks never carry over.
                    boolean morestate = ((PhotoTypeFragment) fmlist.get(i)).clickBackButton();
                    if (morestate) {
                        return;
                    }
                    // These steps mirror the toolbar navigation handler in showSubFolderToolbar:
                    // title, up arrow and drawer lock are reset to top level. syncState brings
                    // back the drawer icon before the fragment moves up a level.
                    if (((PhotoTypeFragment) fmlist.get(i)).isSubfoler()) {


                        getSupportActionBar().setTitle(getString(R.string.app_title));

                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        getSupportActionBar().setHomeButtonEnabled(false);
                        ((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        mToggle.syncState();
                        ((PhotoTypeFragment) fmlist.get(i)).goParent();
                        return;
                    }

                }
                // A true result from the history fragment means it consumed the press, so the exit
                // dialog is skipped.
                if (fmlist.get(i) instanceof HistoryTypeFragment) {
                    boolean morestate = ((HistoryTypeFragment) fmlist.get(i)).clickBackButton();
                    if (morestate) {
                        return;
                    }

                }

            }


            showAlertDlgExit(getString(R.string.exit_alert_msg));

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * Both reward-dialog variants differ only in message and negative-button label. This one is
     * used by the "dontheart" intent paths.
     */
    public void actionDontHeart() {
        showAlertDlgReward(getString(R.string.reward_dlg_msg), getString(R.string.delete_cancel));
    }

    public void actionPushHeart() {
        showAlertDlgReward(getString(R.string.push_heart), getString(R.string.delete_confirm));
    }

    /**
     * Handles a new intent delivered to the already-running activity. Unlike onCreate, it does not
     * hide the loading overlay before showing the reward dialog.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        boolean donthearIntent = intent.getBooleanExtra("dontheart", false);

        Log.d("onNewIntent donthearIntent : " + donthearIntent + ", closenoti : " + intent.getBooleanExtra("closenoti", false));

        if (donthearIntent) {
            actionDontHeart();
        }

        Log.d("onNewIntent donthearIntent : " + donthearIntent);


        super.onNewIntent(intent);
    }

    @Override
    protected void onPostResume() {
        // Rebuilds the options menu on every resume, so menu content picks up state that changed
        // while the activity was in the background.
        invalidateOptionsMenu();
        super.onPostResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Log.d("here ???");




        // The download-count menu item opens the same reward dialog as actionDontHeart, then still
        // passes the item on to the superclass.
        if (id == R.id.action_downloadcount) {
            showAlertDlgReward(getString(R.string.reward_dlg_msg), getString(R.string.delete_cancel));
        }


        return super.onOptionsItemSelected(item);
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Log.d(">>>>> id " + id);

        // The message TextView exists only after show(), so its text size is changed afterwards.
        // It is set to 13dp for the HTML help text.
        if (id == R.id.nav_help) {

            AlertDialog.Builder adb = new AlertDialog.Builder(Main2Activity.this);
            adb.setTitle(getString(R.string.explain_dlg_title));
            adb.setMessage(Html.fromHtml(getString(R.string.explain_message)));
            adb.setPositiveButton(getString(R.string.delete_confirm), null);

            AlertDialog dlg = adb.create();


            dlg.show();

            TextView msg = (TextView) dlg.findViewById(android.R.id.message);
            msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);


        } else if (id == R.id.nav_setting) {


            startActivity(new Intent(Main2Activity.this, Setting.class));


        } else if (id == R.id.nav_download) {
            // Reuses the stored fragment instance. With no back stack entry, back presses never
            // return to the previous fragment; onBackPressed handles them instead.
            getSupportFragmentManager()
                    .beginTransaction()
                    .disallowAddToBackStack()
                    .replace(R.id.mainframe, photoTypeFragment)
                    .commit();



        } else if (id == R.id.nav_history) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .disallowAddToBackStack()
                    .replace(R.id.mainframe, historyTypeFragment)
                    .commit();

        } else if (id == 1) {
            if (mAppLink != null) {
                try {


                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setData(Uri.parse(mAppLink.android_url));
                    startActivity(intent);
                } catch (Exception ex) {

                }

            }


        } else if (id == R.id.nav_share) {


            // Shares the app name and a link resource as plain text through the system chooser.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + ":\n" + getString(R.string.shareurl));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Share link!"));

        }

        // Every branch ends by closing the drawer. Returning true marks the tapped item as
        // selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * When the target package is not installed, getLaunchIntentForPackage returns null. The
     * setFlags call then throws, and the catch shows the not-installed toast.
     */
    private void startInsta() {

        try {
            if (!Const.isMyServiceRunning(Main2Activity.this, MessengerServiceDic.class)) {
                Intent intent = new Intent(Main2Activity.this, MessengerServiceDic.class);
                startService(intent);
            }


            Intent i = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

            startActivity(i);

        } catch (Exception ex) {
            Toast.makeText(this, getString(R.string.not_insta), Toast.LENGTH_LONG).show();
        }


    }

    @Override
    public void onClick(View v) {

    }

    /**
     * GONE removes the button from the layout instead of only hiding it.
     */
    public void showFAB(boolean isShow) {
        if (isShow) {
            findViewById(R.id.instarun).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.instarun).setVisibility(View.GONE);
        }
    }


    /**
     * Switches the toolbar to sub-folder mode: an up arrow shows and the drawer is locked closed.
     * The toolbar's navigation listener is replaced, which takes over from the toggle's own
     * handler.
     */
    public void showSubFolderToolbar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("mToolbar");
                if (photoTypeFragment != null) {
                    if (photoTypeFragment.isSubfoler()) {
                        getSupportActionBar().setTitle(getString(R.string.app_title));

                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        getSupportActionBar().setHomeButtonEnabled(false);
                        ((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        mToggle.syncState();


                        photoTypeFragment.goParent();
                    } else {
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        drawer.openDrawer(GravityCompat.START);
                        mToggle.syncState();

                    }
                }
            }


        });

    }

    /**
     * Each call appends another sub-menu with one item, id 1. The icon is loaded from the cached
     * file path. Null tint and text color lists keep the icon's own colors.
     */
    public void showAppLink() {
        NavigationView menu = ((NavigationView) findViewById(R.id.nav_view));
        Menu submenu = menu.getMenu();
        SubMenu subMenu = submenu.addSubMenu(getString(R.string.navi_app_title));
        MenuItem menuItem = subMenu.add(0, 1, 1, mAppLink.name);
        Drawable icon = Drawable.createFromPath(Const.myAppFileIcon(this, mAppLink.packagename));
        menu.setItemIconTintList(null);
        menu.setItemTextColor(null);

        menuItem.setIcon(icon);

    }

    /**
     * Fetches JSON from Const.APPLINK_URL and maps it onto AppLink with Gson. The drawer item is
     * shown only if the package name is valid and the app is not installed. A cached icon file is
     * used directly; otherwise it is downloaded first. A failed request gives a null object, which
     * throws on toString and is swallowed, so no item appears.
     */
    public void loadAppLink() {
        aq = new AQuery(this);

        aq.ajax(Const.APPLINK_URL, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {

                try {

                    Gson gson = new Gson();
                    Log.d(">>applink : " + object.toString());
                    mAppLink = gson.fromJson(object.toString(), AppLink.class);


                    // The package name is checked before it reaches the install check and the
                    // icon-path helper.
                    if (mAppLink != null && isPackageName(mAppLink.packagename)) {
                        if (!Const.appInstallCheck(Main2Activity.this, mAppLink.packagename)) {

                            Log.d(">>" + mAppLink.toString());
                            String pathOfLocalPicture = Const.myAppFileIcon(Main2Activity.this, mAppLink.packagename);

                            File exist = new File(pathOfLocalPicture);

                            if (exist.exists()) {
                                showAppLink();

                            } else {

                                aq.download(mAppLink.image, new File(pathOfLocalPicture), new AjaxCallback<File>() {
                                    @Override
                                    public void callback(String url, File object, AjaxStatus status) {
                                        showAppLink();
                                    }
                                });


                            }


                        }
                    }


                } catch (Exception ex) {
                }
            }
        });


    }

    /**
     * Reads the current count from DB. The shown code does not spell out what the false argument
     * means.
     */
    public int getRemainDownloadCount() {
        return DB.getInstance(Main2Activity.this).getDownloadCount(false);
    }

    /**
     * Each dot-separated segment must start with a letter, followed by letters, digits or
     * underscores. For example, "a.b_2" matches, while "a..b", ".a", "1a", "" and null all fail.
     */
    private static boolean isPackageName(String name) {
        return name != null && name.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*");
    }


    /**
     * A fresh InterstitialAd is built on each call. Its listener hides the loading overlay when
     * the ad closes, fails, leaves the app or opens.
     */
    public void loadInterstital(){

        interstitial = new InterstitialAd(Main2Activity.this);
        /** AdMob에서 생성한 광고 단위 ID를 지정합니다. */

        interstitial.setAdUnitId(Const.admobInterstitialID);

        /** 전면 광고를 요청합니다. */
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("5B93BF0CF955FAB4810E14A203BA7850")
                .addTestDevice("A9C66F566375594531C950BBD4F1E15F")
                .addTestDevice("4FECE7548D9FB01DBAB3BA9AF2935959")
                .addTestDevice("84277FFCD8AE1692301C7E968B41EB90")
                .addTestDevice("C841F6C75A9ABA674214DA66D70639EC")
                .addTestDevice("489FC3AFAD58DDEDCA0BF3863C2916CA")
                .addTestDevice("F4B6BA8AD2059CBE98E983A93A10E554")
                .addTestDevice("8C67272A660A502C69873635CBC56C74")
                .addTestDevice("7A28D83F4DA9E3ABB13CBA9812367B9C").build();
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(new AdListener() {
            public void onAdClosed() {
                super.onAdClosed();
                /** 전면 광고가 닫히면 로딩 화면을 숨깁니다. */
                findViewById(R.id.loadingroot).setVisibility(View.GONE);

                Log.d("전면 : onAdClosed");


            }

            public void onAdFailedToLoad(int error) {
                super.onAdFailedToLoad(error);
                /** 광고 요청이 실패한 경우 */
                findViewById(R.id.loadingroot).setVisibility(View.GONE);

                Log.d("전면 : onAdFailedToLoad");
            }

            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                /** 광고를 터치하여 애플리케이션을 벗어난 경우 */
                findViewById(R.id.loadingroot).setVisibility(View.GONE);

                Log.d("전면 : onAdLeftApplication");
            }

            public void onAdOpened() {
                super.onAdOpened();
                /** 광고가 열릴 때 */
                findViewById(R.id.loadingroot).setVisibility(View.GONE);
                Log.d("전면 : onAdOpened");
            }

            // The loaded ad is shown only if the activity is not finishing, the package with the
            // hard-coded id is not installed, and the user has confirmed the explanation dialog.
            public void onAdLoaded() {
                Log.d("전면 : onAdLoaded");
                /** 광고가 로드될 때 */



                SharedPreferences prefUser = getSharedPreferences("UserInfo", MODE_PRIVATE);

                boolean isExplain = prefUser.getBoolean("noti_user_explain", false);
                if (isFinishing() || Const.appInstallCheck(Main2Activity.this, "com.calreren.instadownload") || !isExplain) {
                    Log.d("@@@@ 못보여줌.");
                } else {
                    Log.d("@@@@ 여기에서 보여주면 되는거지?");
                    interstitial.show();
                }
                super.onAdLoaded();

            }


        });
    }


    /**
     * Shared by the startup preload, the reward dialog and the lifecycle methods, which forward
     * resume, pause and destroy to it.
     */
    private RewardedVideoAd mAd;

    /**
     * false during the startup preload, so a finished load is not shown automatically.
     * loadADReword sets it to true, and nothing in this class sets it back. From then on, later
     * loads also auto-show, and later failures also take the fallback grant.
     */
    boolean isLoadAndShwoReward = false;

    /**
     * The outcome arrives asynchronously in onRewardedVideoAdLoaded or
     * onRewardedVideoAdFailedToLoad. The test-device list matches the one used for the
     * interstitial.
     */
    private void loadRewardedVideoAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("5B93BF0CF955FAB4810E14A203BA7850")
                .addTestDevice("A9C66F566375594531C950BBD4F1E15F")
                .addTestDevice("4FECE7548D9FB01DBAB3BA9AF2935959")
                .addTestDevice("84277FFCD8AE1692301C7E968B41EB90")
                .addTestDevice("C841F6C75A9ABA674214DA66D70639EC")
                .addTestDevice("489FC3AFAD58DDEDCA0BF3863C2916CA")
                .addTestDevice("F4B6BA8AD2059CBE98E983A93A10E554")
                .addTestDevice("8C67272A660A502C69873635CBC56C74")
                .addTestDevice("7A28D83F4DA9E3ABB13CBA9812367B9C")
                .build();

        mAd.loadAd(Const.admobRewardedVideoAdID,
                adRequest);
    }


    /**
     * Adds to the count stored in DB. Any exception is only logged, so the caller continues either
     * way.
     */
    private int addRemainDownloadCount(int addcount) {
        int result = -1;

        try {
            DB.getInstance(Main2Activity.this).addDownloadCount(addcount);
        } catch (Exception ex) {
            Log.exception(ex);
        }


        return result;
    }


    /**
     * Reached when the video grants its reward. The reward's own type and amount are only logged;
     * the count grows by Const.REMAINCOUNT_ADD, and the menu is then refreshed.
     */
    @Override
    public void onRewarded(RewardItem reward) {
        Log.d("reward : onRewarded! currency: " + reward.getType() + "  amount: " +
                reward.getAmount()
                + " : " +
                "설치 누르고 비디오 종료되었을때 들어옴");
        showAlertDlg(getString(R.string.msg_add_download));
        addRemainDownloadCount(Const.REMAINCOUNT_ADD);
        invalidateOptionsMenu();


    }

    @Override
    public void onResume() {
        mAd.resume(this);
        super.onResume();
    }

    /**
     * Static, so it can be called with any Context. Rating stores Integer.MAX_VALUE under "rate"
     * and opens this app's store page. "Next time" just closes the dialog.
     */
    public static void showRateDialog(final Context context) {


        new AlertDialog.Builder(context)
                .setPositiveButton("평가하기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        if (context != null) {


                            SharedPreferences.Editor editor;
                            SharedPreferences pref = context.getSharedPreferences("UserInfo", MODE_PRIVATE);
                            editor = pref.edit();
                            editor.putInt("rate", Integer.MAX_VALUE);
                            editor.commit();


                            String playStore = "market://details?id=";
                            // If the store package is missing, getPackageInfo throws
                            // NameNotFoundException and the web URL prefix is used instead of the
                            // market scheme.
                            try {
                                PackageManager pm1 = context.getPackageManager();
                                pm1.getPackageInfo("com.android.vending", 0);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                playStore = "https://play.google.com/store/apps/details?id=";
                            }
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playStore + context.getPackageName())));
                        }
                    }
                })
                .setNegativeButton("다음에", null)
                .setView(R.layout.rateview)
                .show();
    }

    @Override
    public void onPause() {
        mAd.pause(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

        Log.d("reward : onRewardedVideoAdLeftApplication");

    }

    @Override
    public void onRewardedVideoAdClosed() {

        Log.d("reward : onRewardedVideoAdClosed : 보다가 그냥 닫았을떄");

    }

    /**
     * The overlay is always hidden. A failed startup preload grants nothing. A failure after the
     * user asked for a video instead adds 5 downloads through showAlertRewardFailed.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int error) {
        Log.d("reward : onRewardedVideoAdFailedToLoad");
        findViewById(R.id.loadingroot).setVisibility(View.GONE);


        if (isLoadAndShwoReward) {
            showAlertRewardFailed(getString(R.string.action_rewarafile_add5));
        }

    }

    /**
     * The video is shown only when the user asked for it; a startup preload just waits until
     * showAlertDlgReward finds it loaded.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        Log.d("reward : onRewardedVideoAdLoaded : 로딩 되었을때");

        if (isLoadAndShwoReward) {
            mAd.show();
        }

        findViewById(R.id.loadingroot).setVisibility(View.GONE);
    }

    @Override
    public void onRewardedVideoAdOpened() {

        Log.d("reward : onRewardedVideoAdOpened");

    }

    @Override
    public void onRewardedVideoStarted() {

        Log.d("reward : onRewardedVideoStarted");

    }


    /**
     * A plain confirmation dialog. The menu is refreshed so that the changed count is redrawn.
     */
    public void showAlertDlg(String msg) {

        AlertDialog.Builder adb = new AlertDialog.Builder(Main2Activity.this);
        adb.setPositiveButton(getString(R.string.action_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setMessage(msg).show();

        invalidateOptionsMenu();

    }

    /**
     * The 5 downloads are added before the dialog is built, so the grant stands even if showing
     * the dialog throws; that exception is swallowed.
     */
    public void showAlertRewardFailed(String msg) {
        try {
            addRemainDownloadCount(5);
            invalidateOptionsMenu();
            AlertDialog.Builder adb = new AlertDialog.Builder(Main2Activity.this);
            adb.setPositiveButton(getString(R.string.action_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setMessage(msg).show();
        } catch (Exception ex) {

        }


    }


    /**
     * Shows the overlay with loading text and sets the auto-show flag before loading. The load
     * callbacks hide the overlay and either play the video or grant the fallback.
     */
    public void loadADReword() {

        findViewById(R.id.loadingroot).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.textView1)).setText(getString(R.string.reward_ad_loading));
        isLoadAndShwoReward = true;
        loadRewardedVideoAd();

    }

    /**
     * The dialog cannot be dismissed with back or an outside tap, so the user has to pick a
     * button. An empty negative label falls back to the cancel string.
     */
    public void showAlertDlgReward(String msg, String negativemsg) {

        if (negativemsg.length() == 0) {
            negativemsg = getString(R.string.delete_cancel);
        }


        AlertDialog.Builder adb = new AlertDialog.Builder(Main2Activity.this);
        adb.setCancelable(false);
        adb.setPositiveButton(getString(R.string.action_show), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("click..");
                // A video from the startup preload plays at once. Otherwise a load is started that
                // will show the video when it arrives.
                if (mAd.isLoaded()) {
                    mAd.show();
                } else {
                    loadADReword();
                }


                dialog.dismiss();

            }
        });
        adb.setNegativeButton(negativemsg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        adb.setMessage(msg).show();

        invalidateOptionsMenu();

    }


    /**
     * Confirming finishes the activity; cancelling only closes the dialog.
     */
    public void showAlertDlgExit(String msg) {

        AlertDialog.Builder adb = new AlertDialog.Builder(Main2Activity.this);
        adb.setPositiveButton(getString(R.string.action_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        adb.setNegativeButton(getString(R.string.delete_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.setMessage(msg).show();

    }

    /**
     * The service is started before the dialog appears. Confirming stops the service and finishes
     * the activity; cancelling leaves the service running.
     */
    public void showAlertServiceClose(String msg) {


        startService(new Intent(this, MessengerServiceDic.class));
        AlertDialog.Builder adb = new AlertDialog.Builder(Main2Activity.this);
        adb.setPositiveButton(getString(R.string.action_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                stopService(new Intent(Main2Activity.this, MessengerServiceDic.class));
                finish();

            }
        });
        adb.setNegativeButton(getString(R.string.delete_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.setMessage(msg).show();

    }


}
