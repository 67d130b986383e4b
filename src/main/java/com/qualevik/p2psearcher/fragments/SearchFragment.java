/*
 * Runs the app's startup sequence and then shows the search home screen, where tips fetched from
 * the server appear as randomly sized bubbles that open a search when tapped. The host is expected
 * to be MainActivity, which is stored in onAttach. onCreateView sets mContext and builds the
 * main-thread Handler, and onActivityCreated then calls init() and binds the banner. init() works
 * on a background thread: it fetches the server address, update check, ad source, loyalty and
 * tips, and reports progress or errors through MainActivity. On success it stores the tips and
 * posts message 300, which makes mHandler rebuild the bubbles on the UI thread, and the floating
 * button posts the same message to reshuffle them.
 */
package com.qualevik.p2psearcher.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualevik.p2psearcher.ADUtils;
import com.qualevik.p2psearcher.LoyaltyManager;
import com.qualevik.p2psearcher.MainActivity;
import com.qualevik.p2psearcher.R;
import com.qualevik.p2psearcher.SearchActivity;
import com.qualevik.p2psearcher.SharedPreferencesUtils;
import com.qualevik.p2psearcher.Utils;
import com.qualevik.p2psearcher.api.Api;
import com.qualevik.p2psearcher.entity.ErrorMsg;
import com.qualevik.views.SearchTipsView;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment{
    private Context mContext;
    private View mView;
    private RelativeLayout mAdContainer;
    private SearchTipsView mTipsView;
    private Random mRandom;
    private float mDensity;
    private CoordinatorLayout mTipsContainer;
    private FloatingActionButton mChangeTips;
    private Handler mHandler;
    /**
     * Set in onAttach and kept after detach, so the init thread can still report status to the
     * activity.
     */
    private MainActivity mMainActivity;
    // for init
    private boolean mIniting = false;

    /**
     * Smallest bubble side in dp, before it is scaled by mDensity.
     */
    private static final int snMin = 70;


    public static SearchFragment newInstance() {
        // The arguments bundle is empty, since the fragment reads nothing from it.
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_search, container, false);
        // Must be set before initOther, which uses it to reach the WindowManager, and before init,
        // whose thread uses it for every network call.
        mContext = inflater.getContext();
        initView(mView);
        initOther();
        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onAttach and onCreateView, so mMainActivity, mContext and mHandler are all
        // set when the init thread starts.
        init();
        initAd();
    }

    private void initAd() {
        // Falls back to "APPX" when nothing is saved. init() saves the server value only later on
        // its own thread, so this call uses the value from an earlier launch, or the default.
        String ad_source = (String) SharedPreferencesUtils.getData(getActivity(), "infos", "ad_source", "APPX");
        ADUtils adUtils = new ADUtils();
        adUtils.bindBannerView(getActivity(), mAdContainer, ad_source, ADUtils.AD_TIP_BOTTOM);
    }

    private void initView(View v) {
        mTipsContainer = (CoordinatorLayout)v.findViewById(R.id.tips_container);
        mTipsView = (SearchTipsView)v.findViewById(R.id.search_tips);

        mChangeTips = (FloatingActionButton)v.findViewById(R.id.change_tips);
        // Stays hidden until randomTipsChild finds at least eight tips.
        mChangeTips.setVisibility(View.INVISIBLE);
        mChangeTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until showSearchTips re-enables it after the rebuild,
                // so taps while a rebuild is pending are ignored.
                hideSearchTips();
                mChangeTips.setEnabled(false);
            }
        });

        mAdContainer = (RelativeLayout) v.findViewById(R.id.ad_container);
    }

    private void initOther() {
        // A Handler built without a Looper binds to the creating thread, which is the main thread
        // here, so randomTipsChild touches views on the UI thread even when the init thread posts
        // the message.
        mHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    // randomize the tips bubbles
                    case 300:
                        randomTipsChild();
                        break;
                }
                // Drops any queued messages with the same code, so several posts in a row lead to
                // only one rebuild.
                this.removeMessages(msg.what);
            }
        };

        mRandom = new Random();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager WM = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        WM.getDefaultDisplay().getMetrics(metrics);
        // Scale factor from dp to pixels; with density 2.0, the 70 dp minimum becomes 140 px.
        mDensity = metrics.density;
    }

    public void init() {
        // A run that is still in progress makes later calls, such as a retry, return without doing
        // anything.
        if(mIniting==true){
            return ;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                mIniting = true;
                // init server address
                getMainActivity().updateInitStatusText(R.string.init_network);
                // Fetches the server address from a list URL stored in preferences, or from the
                // built-in default URL.
                String server_addr = Api.getString(mContext, (String) SharedPreferencesUtils.getData(mContext, "infos", "server_list", "https://server-list.example/server.dat"));
                // A non-null ErrorMsg means the response was an error; the message is shown and
                // retry is enabled.
                ErrorMsg emsg = ErrorMsg.getErrorMsg(server_addr);
                if (emsg != null) {
                    getMainActivity().updateInitStatusText(emsg.getErrorMsg());
                    getMainActivity().enableRetry();
                } else if ("".equals(server_addr)) {
                    getMainActivity().updateInitStatusText(R.string.server_maintenance);
                    getMainActivity().enableRetry();
                } else {
                    // Must be saved first, because getAdSource, getLoyalty and getTips all build
                    // their URLs from the saved address.
                    Utils.saveServerAddr(mContext, server_addr);

                    // init update
                    getMainActivity().checkUpdate();

                    // get user point
                    getMainActivity().updateInitStatusText(R.string.get_user_info);
                    // get ad source
                    String ad_source = getAdSource();
                    // Stored for initAd to use on the next view creation.
                    SharedPreferencesUtils.saveData(getMainActivity(), "infos", "ad_source", ad_source);
                    String str_loyalty = getLoyalty();
                    emsg = ErrorMsg.getErrorMsg(str_loyalty);
                    if (emsg != null) {
                        getMainActivity().updateInitStatusText(emsg.getErrorMsg());
                        getMainActivity().enableRetry();
                    } else {
                        // The stored loyalty is the fallback. A reply of "12.5" becomes 12.5f,
                        // while text that does not parse keeps the stored value and is logged.
                        float loyalty = LoyaltyManager.getLoyalty(mContext);
                        try {
                            loyalty = Float.parseFloat(str_loyalty);
                        } catch (Exception e) {
                            Log.e("Error", "get point error!\n" + str_loyalty);
                        }
                        handleLoyalty(loyalty);

                        // init tips
                        getMainActivity().updateInitStatusText(R.string.get_tips);
                        String tips = getTips();
                        emsg = ErrorMsg.getErrorMsg(tips);
                        if (emsg != null) {
                            getMainActivity().updateInitStatusText(emsg.getErrorMsg());
                            getMainActivity().enableRetry();
                        } else {
                            Utils.saveTips(mContext, tips);
                            // Builds the bubbles on the UI thread through mHandler, because this
                            // code runs on the worker thread.
                            mHandler.sendEmptyMessage(300);

                            // Reached only when all steps succeed; an error on any step stops the
                            // sequence and leaves it to a retry.
                            getMainActivity().onInitCompleted();
                        }
                    }
                }
                // Cleared on every path, success or error, so init() can run again.
                mIniting = false;
            }
        }).start();
    }

    /**
     * Clears the view and builds exactly eight bubbles, or hides the tips area when fewer than
     * eight tips are stored. Returns whether bubbles are shown.
     */
    private boolean randomTipsChild() {
        boolean hasShown = false;
        mTipsView.removeAllViews();
        mTipsView.refresh();
        String[] tips = Utils.getTips(mContext);
        int len = tips.length;
        // With eight or more tips, each of the eight bubbles takes a random tip, drawn with
        // replacement, so the same tip can appear twice.
        if (len >= 8) {
            mChangeTips.setVisibility(View.VISIBLE);
            for (int i = 0; i < 8; i++) {
                TextView child = new TextView(mContext);
                // The first bubble's side is 70–109 dp and the others' are 70–101 dp. For example,
                // with density 3 and nextInt returning 10, the side is (70+10)*3 = 240 px, square.
                int size = i == 0 ? (int) ((snMin + mRandom.nextInt(40)) * mDensity) : (int) ((snMin + mRandom.nextInt(32)) * mDensity);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(size, size);
                child.setLayoutParams(lp);
                child.setGravity(Gravity.CENTER);
                // Long tips wrap to at most three lines inside the circle.
                child.setMaxLines(3);
                int padding = (int) (5 * mDensity);
                child.setPadding(padding, 0, padding, 0);
                child.setTextColor(Color.parseColor("#FFFFFF"));
                child.setText(tips[mRandom.nextInt(len)]);
                mTipsView.addView(child);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.bubble_shake);
                        v.startAnimation(shake);
                        Intent i = new Intent();
                        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        i.setClass(mContext, SearchActivity.class);
                        // SearchActivity receives the tapped tip as pre_key_word.
                        i.putExtra("pre_key_word", ((TextView) v).getText());
                        startActivity(i);
                    }
                });
            }
            hasShown = true;
            showSearchTips();
        } else {
            hasShown = false;
            // GONE also removes the space, so the hidden area takes up no room in the layout.
            mTipsContainer.setVisibility(View.GONE);
        }

        return hasShown;
    }

    /**
     * Joins the "tip" field of each array element with '|'; for example, [{"tip":"a"},{"tip":"b"}]
     * gives "a|b", and an empty array gives "".
     */
    public String getTips() {
        String url = Utils.getServerAddr(mContext).concat("/action2x.php?action=get_tips");
        String json = Api.getString(mContext, url);
        try {
            JSONArray jsonArray = new JSONArray(json);
            int count = jsonArray.length();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < count; i++) {
                JSONObject json_item = jsonArray.getJSONObject(i);
                String name = json_item.getString("tip");
                sb.append(name + "|");
            }
            if (sb.length() < 1) {
                return "";
            }
            // Drops the separator added after the last tip.
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the reply cannot be parsed, the raw reply is returned, so the caller's ErrorMsg check
        // can still recognise an error text.
        return json;
    }

    private void showSearchTips() {
        // Called only after a successful rebuild, which ends the disable started by the floating
        // button.
        mChangeTips.setEnabled(true);
    }

    private void hideSearchTips() {
        mHandler.sendEmptyMessage(300);
    }

    /**
     * Returns the server's reply as the ad source, or "APPX" if the reply is an error.
     */
    public String getAdSource() {
        String url = Utils.getServerAddr(mContext).concat("/action2x.php?action=get_ad_source");
        String ad_source = Api.getString(mContext, url);
        ErrorMsg emsg = ErrorMsg.getErrorMsg(ad_source);
        if (emsg != null) {
            ad_source = "APPX";
        }
        return ad_source;
    }

    /**
     * Returns "0" without a network call when no device id is available; otherwise returns the raw
     * reply for the caller to check and parse.
     */
    public String getLoyalty() {
        String result = "0";
        String devid = Utils.getDeviceId(mContext);
        if (devid == null) {
            return result;
        }
        String server = Utils.getServerAddr(mContext);
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceid", devid);
        result = Api.postString(mContext, server.concat("/action2x.php?action=get_loyalty"), params);
        return result;
    }

    /**
     * Saves the value, then refreshes the activity menu only if the fragment is still attached,
     * because getActivity() is null after detach.
     */
    private void handleLoyalty(float loyalty) {
        LoyaltyManager.setLoyalty(mContext, loyalty);
        MainActivity acivity = (MainActivity) getActivity();
        if (acivity != null) {
            acivity.updateMenu();
        }
    }

    /**
     * The activity this was attached to. Unlike getActivity() it is not null once the fragment is
     * detached, so an init thread that outlives the screen runs to its end.
     */
    private MainActivity getMainActivity() {
        return mMainActivity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_fragment_search, menu);
        // The menu is inflated before super is called, so the search action is in place first.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens SearchActivity with no preset keyword, unlike a bubble tap.
            case R.id.action_search: {
                Intent i = new Intent();
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.setClass(getActivity(), SearchActivity.class);
                startActivity(i);
                break;
            }

        }
        // Returns the super result even after handling the search action.
        return super.onOptionsItemSelected(item);
    }
}
