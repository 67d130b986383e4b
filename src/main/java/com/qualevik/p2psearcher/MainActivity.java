/*
 * Runs the app's main screen: a splash overlay that covers the screen while initialization runs, a
 * toolbar with a navigation drawer, and a tab strip over a pager holding search, followed-episode
 * and favorites fragments. The splash is hidden by whichever comes second: the 2.5-second timeout
 * message or onInitCompleted marking the app ready. The pager and the dialog controller are built
 * on the first window focus, not in onCreate, so those fields are null until then. Status, retry,
 * init-complete and update-check methods post their work through runOnUiThread. UpdateManager
 * drives an update dialog through the shared callback.
 */
package com.qualevik.p2psearcher;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.baidu.mobstat.StatService;
import com.qualevik.p2psearcher.fragments.FavoritesFragment;
import com.qualevik.p2psearcher.fragments.FollowEpFragment;
import com.qualevik.p2psearcher.fragments.SearchFragment;
import com.qualevik.update.UpdateManager;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    public static final int ACTION_RETRY_GETSERVERADDR = 100;
    public static final int ACTION_RETRY_GETPOINT = 101;
    public static final int ACTION_RETRY_GETTIPS = 102;
    public static final int sNewGuyReward = 1000;
    /**
     * What code of the splash timeout message, and the delay in milliseconds before the splash may
     * close.
     */
    private static final int MSG_SPLASH_TIMEOUT = 1;
    private static final int sSplashTimeout = 2500;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; starting at 0 makes
     * the first press always show the hint.
     */
    private long exitTime = 0;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private Toolbar mToolbar;
    /**
     * Keeps initViews to a single run, on the first focus gain.
     */
    private boolean hasInitView = false;
    private RelativeLayout mSplash;
    private TextView mInitStatusText;
    private Button mRetryButton;
    private TextView mVersionText;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private DialogController mDialogController;
    private ViewPager mViewPager;
    private SearchFragment mSearchFragment;
    private FollowEpFragment mFollowEpFragment;
    private FavoritesFragment mFavoritesFragment;
    /**
     * Set by onInitCompleted and read by the splash timeout handler; together they decide who
     * hides the splash.
     */
    private boolean isApplicatonReady;

    private Dialog mUpdateDialog;
    private UpdateManager updateManager;
    /**
     * Found in the update dialog only after the user confirms; until then they are null.
     */
    ProgressBar mUpdateProgressBar;
    TextView mProcessValue;

    /**
     * UpdateManager reports its check result, download progress, cancel, completion and missing
     * storage through this callback.
     */
    private UpdateManager.UpdateCallback callback = new UpdateManager.UpdateCallback() {
        @Override
        public void checkUpdateCompleted(Boolean hasUpdate) {
            if (hasUpdate) {

                String title = getString(R.string.find_new_version);
                // Fills update_info with the current version, the new version and the what's-new
                // text, all read from Utils static fields.
                String msg = String.format(
                        getString(R.string.update_info),
                        Utils.current_version_name,
                        Utils.new_version_name,
                        Utils.whats_new);
                // The dialog is kept in a field so the download callbacks can update and dismiss
                // it.
                mUpdateDialog = mDialogController.showProgressDialog(title, msg,
                        getString(R.string.confirm_update),
                        getString(R.string.cancel_update),
                        new DialogController.DialogCallBack() {
                            @Override
                            public void onConfirm(View v) {
                                // Disabling the confirm button keeps a second tap from starting
                                // another download.
                                v.setEnabled(false);
                                // The progress views are found and reset to 0 before the download
                                // starts, so the progress callbacks have something to update.
                                getUpdateDialogViews();
                                updateManager.downloadPackage();
                            }

                            @Override
                            public void onCancel(View v) {
                                // Cancel stops any running download before closing the dialog.
                                if (mUpdateDialog != null) {
                                    updateManager.cancelDownload();
                                    mUpdateDialog.dismiss();
                                }
                            }
                        });
            } else {
                Log.d("checkUpdateCompleted", getString(R.string.is_the_latest_version));
            }
        }

        @Override
        public void downloadProgressChanged(int progress) {
            // The progress bar is null until the user confirms, so progress is shown only after
            // that and only while the dialog is visible.
            if (mUpdateDialog.isShowing() && mUpdateProgressBar != null) {
                mUpdateProgressBar.setProgress(progress);
                // Shown as a bare number, e.g. progress 42 gives "42".
                mProcessValue.setText(progress + "");
            }
        }

        @Override
        public void downloadCanceled() {
            Toast.makeText(MainActivity.this, getString(R.string.download_cancel), Toast.LENGTH_LONG).show();
        }

        @Override
        public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {
            if (sucess) {
                if (mUpdateDialog != null) {
                    mUpdateDialog.dismiss();
                }
                // update() runs only after a successful download, once the dialog is closed.
                updateManager.update();

            } else {
                Toast.makeText(MainActivity.this, getString(R.string.download_error),
                        Toast.LENGTH_LONG).show();
                mUpdateDialog.dismiss();
            }
        }

        @Override
        public void noSDCard() {
            Toast.makeText(MainActivity.this, getString(R.string.no_sdcard),
                    Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Created in initSplash; its pending timeout message tells onInitCompleted whether the timeout
     * has already fired.
     */
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs first so the splash timeout clock starts as soon as the activity is created.
        initSplash();
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);

        // Ties the drawer to the toolbar's home icon; syncState makes the icon match the drawer's
        // current open or closed state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                R.string.abc_action_bar_home_description, R.string.abc_action_bar_home_description_format);
        mDrawerToggle.syncState();
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_item_share:
                        share();
                        break;
                    case R.id.menu_item_score:
                        toScore();
                        break;
                    case R.id.menu_item_about:
                        showAbout();
                        break;
                    case R.id.menu_item_help:
                        Intent i = new Intent();
                        i.setClass(MainActivity.this, Help.class);
                        startActivity(i);
                        break;
                    default:
                }
                // Returning false leaves the tapped item unselected in the navigation view.
                return false;
            }
        });
        // Needs mVersionText, which initSplash has already looked up.
        initOther();
    }

    /**
     * Trace: if init completes at 1 s, the timeout message is still queued, so the splash stays
     * until the handler fires at 2.5 s and sees the ready flag; if it completes at 4 s, no message
     * is left, so the splash closes here.
     */
    public void onInitCompleted() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isApplicatonReady = true;
                boolean msg_alive = mHandler.hasMessages(MSG_SPLASH_TIMEOUT);
                if (!msg_alive) {// 闪屏超时消息已处理完毕，此时直接关闭闪屏
                    hideSplash();
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can change many times; only the first gain builds the views.
        if (hasInitView == false) {
            hasInitView = true;
            // mDialogController and the fragment fields exist only after this call; showAbout and
            // the update dialog depend on them.
            initViews();
            //check device id
            String deviceId = Utils.getDeviceId(getApplicationContext());
            // A toast warns when Utils.getDeviceId returns null.
            if (deviceId == null) {
                Toast.makeText(this, getString(R.string.no_devid), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void initSplash() {

        mSplash = (RelativeLayout) findViewById(R.id.splash);
        mInitStatusText = (TextView) findViewById(R.id.init_status);
        mRetryButton = (Button) findViewById(R.id.retry);
        mVersionText = (TextView) findViewById(R.id.version);

        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button hides itself and reruns the search fragment's init; before the pager
                // exists, the fragment is null and the tap only hides the button.
                mRetryButton.setEnabled(false);
                mRetryButton.setVisibility(View.INVISIBLE);
                if (mSearchFragment != null) mSearchFragment.init();
            }
        });

        // Consuming every touch keeps the views under the splash from reacting while it is shown.
        mSplash.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SPLASH_TIMEOUT:
                        if (isApplicatonReady) hideSplash();//初始化完成1,关闭启动界面
                        // Clears any other queued timeout so that onInitCompleted's hasMessages
                        // check reads false from now on.
                        removeMessages(MSG_SPLASH_TIMEOUT);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // The timer runs alongside initialization.
        mHandler.sendEmptyMessageDelayed(MSG_SPLASH_TIMEOUT, sSplashTimeout);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void initViews() {
        mDialogController = new DialogController(this);

        mViewPager = (ViewPager) findViewById(R.id.center_container);
        // A limit of 5 is more than the three pages, so all fragments stay alive while the user
        // switches tabs.
        mViewPager.setOffscreenPageLimit(5);
        // The adapter's constructor also sets mSearchFragment, mFollowEpFragment and
        // mFavoritesFragment.
        mViewPager.setAdapter(new NavigateAdapter(getSupportFragmentManager()));
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mPagerSlidingTabStrip.setViewPager(mViewPager);
        mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                // Selection changes recolor the tabs.
                markTabSelected(pos);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The first page gets no selection event, so its tab is marked by hand.
        markTabSelected(0);
    }

    /**
     * Dims all tabs to 70% alpha in the strip's text color, then shows the tab at pos at full
     * alpha with the icons color.
     */
    private void markTabSelected(int pos) {
        ViewGroup tc = mPagerSlidingTabStrip.getTabsContainer();
        int tabCount = tc.getChildCount();
        for (int i = 0; i < tabCount; ++i) {
            TextView textViewNormal = (TextView) tc.getChildAt(i);
            if (textViewNormal != null) {
                textViewNormal.setTextColor(mPagerSlidingTabStrip.getTextColor());
                textViewNormal.setAlpha(0.7f);
            }
        }
        // A pos with no tab gives null here, and then nothing is highlighted.
        TextView textViewSelected = (TextView) tc.getChildAt(pos);
        if (textViewSelected != null) {
            textViewSelected.setTextColor(ContextCompat.getColor(textViewSelected.getContext(), R.color.icons));
            textViewSelected.setAlpha(1F);
        }
    }

    private void initOther() {
        // Called for its effect; its return value is ignored, and the next-but-one line reads
        // Utils.current_version_name.
        Utils.getCurVersionName(getApplicationContext());
        Utils.getSign(getApplicationContext());
        mVersionText.setText(Utils.current_version_name);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // StatService is paused and resumed together with the activity, in matching lifecycle
        // calls.
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void showAbout() {
        // about_info is filled with the current version name.
        String msg = String.format(getString(R.string.about_info), Utils.getCurVersionName(this));
        mDialogController.showAlertDialog(getString(R.string.about), msg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // While the drawer is open, any key, back included, just closes it and is consumed.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            ret = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Trace: a press at 10000 ms with exitTime 0 differs by more than 2000, so the hint
            // shows and exitTime becomes 10000; a press at 11500 differs by 1500, so the app
            // exits; a press at 13000 would show the hint again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), getString(R.string.press_again_exit),
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();//完全退出程序
                System.exit(0);
            }
            ret = true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            // The menu key is consumed with no action.
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Reached from the timeout handler or from onInitCompleted, whichever comes second.
     */
    private void hideSplash() {
        mSplash.setVisibility(View.GONE);
    }

    /**
     * These setters post to the UI thread, so initialization code running on other threads can
     * call them.
     */
    public void updateInitStatusText(final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInitStatusText.setText(s);
            }
        });
    }

    public void updateInitStatusText(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String s = MainActivity.this.getString(resId);
                mInitStatusText.setText(s);
            }
        });
    }

    public void hideRetryButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRetryButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void enableRetry() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRetryButton.setVisibility(View.VISIBLE);
                mRetryButton.setEnabled(true);
            }
        });
    }

    public void updateMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Each call builds a new UpdateManager on the UI thread, replacing the one the dialog
     * callbacks use.
     */
    public void checkUpdate() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateManager = new UpdateManager(MainActivity.this, callback);
                updateManager.checkUpdate();
            }
        });
    }

    private void getUpdateDialogViews() {
        mUpdateProgressBar = (ProgressBar) mUpdateDialog
                .findViewById(R.id.dlg_pro);
        mProcessValue = (TextView) mUpdateDialog
                .findViewById(R.id.dlg_pro_hint);
        mProcessValue.setText("0");

        // The progress area is made visible only when the download begins.
        RelativeLayout bar_container = (RelativeLayout) mUpdateDialog
                .findViewById(R.id.dlg_pro_layout);
        bar_container.setVisibility(View.VISIBLE);
        mUpdateProgressBar.setProgress(0);
    }

    private void toScore() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The market URI opens this package's store page; when no app can handle it, the catch
            // shows a toast instead.
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.no_app_market, Toast.LENGTH_SHORT).show();
        }
    }

    private void share() {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // 添加分享内容标题
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_title));
        // 添加分享内容
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_content));
        // Sets FLAG_ACTIVITY_NEW_TASK on the share intent, which is then wrapped in a chooser.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Serves a fixed list of three fragments to the pager.
     */
    private class NavigateAdapter extends FragmentPagerAdapter {

        /**
         * Title order must match the order in which the constructor adds fragments.
         */
        private final int[] TITLES = {
                R.string.search,
                R.string.follow_episodes,
                R.string.favorite,
        };

        private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

        /**
         * Creates every fragment up front and stores each in the activity fields used by the retry
         * button and others. After a recreation instantiateItem puts the restored search fragment
         * in its field.
         */
        public NavigateAdapter(FragmentManager fm) {
            super(fm);

            mSearchFragment = SearchFragment.newInstance();
            mFragments.add(mSearchFragment);

            mFollowEpFragment = FollowEpFragment.newInstance();
            mFragments.add(mFollowEpFragment);

            mFavoritesFragment = FavoritesFragment.newInstance();
            mFragments.add(mFavoritesFragment);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position indexes TITLES directly, so it must be below getCount.
            return getResources().getString(TITLES[position]);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        /**
         * The fragment manager hands back the fragments it restored, without calling getItem.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof SearchFragment) {
                // After a recreation the restored SearchFragment replaces the fresh one made in
                // the constructor; only the search fragment's field is refreshed this way.
                mSearchFragment = (SearchFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Always 3, the number of fragments added in the constructor.
            return mFragments.size();
        }
    }
}
