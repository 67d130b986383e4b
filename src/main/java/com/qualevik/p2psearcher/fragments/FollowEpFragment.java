/*
 * Shows a paged list of followed episodes, sorted by the toolbar spinner as last update, week
 * calendar or initials. A getEpisodesThread started in onAttach fetches pages. Its callback parses
 * the JSON into mEpisodes, advances mPage and calls handleSpinnerSelected, which turns only the
 * newest page into rows (adding Label headers for the grouped sorts) and posts them to the UI
 * thread in fillEpisodesList. loadEpisodes restarts at page 1 and loadMore asks for the next page,
 * and the shared isLoadMore flag tells the callbacks whether to append or replace. Errors go to
 * the centre text, the list footer or a toast.
 */
package com.qualevik.p2psearcher.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.qualevik.p2psearcher.ADUtils;
import com.qualevik.p2psearcher.R;
import com.qualevik.p2psearcher.SearchActivity;
import com.qualevik.p2psearcher.SharedPreferencesUtils;
import com.qualevik.p2psearcher.adapter.SearchResultAdapter;
import com.qualevik.p2psearcher.dialog.EpisodesTorrentDialog;
import com.qualevik.p2psearcher.entity.BaseListEntity;
import com.qualevik.p2psearcher.entity.Episodes;
import com.qualevik.p2psearcher.entity.EpisodesList;
import com.qualevik.p2psearcher.entity.ErrorMsg;
import com.qualevik.p2psearcher.entity.Label;
import com.qualevik.p2psearcher.entity.Torrent;
import com.qualevik.p2psearcher.threads.getEpisodesThread;

import java.util.ArrayList;

public class FollowEpFragment extends Fragment {

    /**
     * Sent with every request; each parsed page adds its entries to mEpisodes, whose size against
     * mTotal tells loadMore whether another page exists.
     */
    private static final int mPageSize = 10;
    private View mMain;
    /**
     * Describes the request in flight: true after loadMore, false after loadEpisodes. The success
     * callback, fillEpisodesList and handleEpisodesLoadError all read it to choose between append
     * and replace, and between footer and full-screen messages.
     */
    private boolean isLoadMore = false;
    private LinearLayout mAdLayout;
    private SearchView mSearchView;
    private View mFooterView;
    private TextView mListFooterText;
    private Button mLoadRetryBtn;
    /**
     * Set in onScroll to the list position of the last visible row, counting the footer, so it
     * equals the adapter count only when the footer is on screen.
     */
    private int mLastItem;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Button mRetryBtn;
    /**
     * Only the newest page; the fillListAs methods build rows from it alone, so each response adds
     * just its own rows to the displayed list.
     */
    private ArrayList<Episodes> mOnePageEpisodes;
    /**
     * Every episode fetched since the last first-page load; compared with mTotal to detect the end
     * of the data.
     */
    private ArrayList<Episodes> mEpisodes;
    private View mBannerView;
    private Context mContext;
    private Spinner mSpinner;
    private ArrayAdapter<CharSequence> mSpinnerAdapter;
    private EpisodesTorrentDialog mEpisodesTorrentDialog;
    private int mSpinnerSelectedPos;
    /**
     * Starts at -1 so the first loadEpisodes always counts as a sort change and clears the list.
     */
    private int mOldSpinnerSelectedPos = -1;
    /**
     * Last header text emitted; kept across pages so a page that continues the previous group adds
     * no duplicate header, and reset to "" by loadEpisodes.
     */
    private String mCurrentUpdatText = "";
    private String mCurrentInitial = "";
    /**
     * Total episode count reported by the server with each page.
     */
    private int mTotal;
    /**
     * Next page to request: loadEpisodes sets 1, and each successfully parsed page adds one, so a
     * failed loadMore retries the same page.
     */
    private int mPage;
    private TextView mEpisodesLoadState;
    private ListView mEpisodesList;
    private SearchResultAdapter mEpisodesAdapter;
    /**
     * Rows the adapter shows, mixing Episodes and Label entries; the adapter holds this same list,
     * so it is cleared and filled in place.
     */
    private ArrayList<BaseListEntity> mEpisodesData;
    private boolean isVisibleToUser;
    private getEpisodesThread mGetEpisodesThread;
    private Toolbar mToolbar;

    public static FollowEpFragment newInstance() {
        FollowEpFragment f = new FollowEpFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created before the thread starts because its callbacks write to them, possibly before
        // any view exists.
        mContext = context;
        mEpisodesData = new ArrayList<>();
        mEpisodes = new ArrayList<>();
        // Initiate the episodes loader thread
        mGetEpisodesThread = new getEpisodesThread(mContext, new getEpisodesThread.OnEpisodesDataListener() {
            @Override
            public void OnEpisodesDataCome(String data) {
                // Resolve episodes string to EpisodesList
                Gson gson = new Gson();
                // Any exception while parsing or using the result, including a null result for
                // null input, is reported as a generic failure with a null ErrorMsg.
                try {
                    EpisodesList epl = gson.fromJson(data, EpisodesList.class);
                    mOnePageEpisodes = epl.getEpisodes();
                    // A load-more page is appended, while a first page replaces everything fetched
                    // before.
                    if (isLoadMore) {
                        mEpisodes.addAll(mOnePageEpisodes);
                    } else {
                        mEpisodes.clear();
                        mEpisodes.addAll(mOnePageEpisodes);
                    }
                    mTotal = epl.getCount();
                    mPage++;
                    // Rows are built with the sort currently selected in the spinner.
                    handleSpinnerSelected(mSpinnerSelectedPos);
                } catch (Exception e) {
                    handleEpisodesLoadError(null);
                }
            }

            @Override
            public void OnError(ErrorMsg errmsg) {
                handleEpisodesLoadError(errmsg);
            }
        });
        // Started once per attach; requests are queued later through getEpisodes.
        mGetEpisodesThread.start();
    }

    /**
     * Does nothing when the fragment has no activity. Otherwise it always re-enables the spinner
     * and stops the refresh indicator, so the user can try again.
     */
    private void handleEpisodesLoadError(final ErrorMsg errmsg) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failed next page shows the error in the footer; its retry button calls
                    // loadMore, which asks for the same mPage again.
                    if (isLoadMore) {
                        mListFooterText.setText(R.string.load_error);
                        mLoadRetryBtn.setVisibility(View.VISIBLE);
                    } else {
                        // A failed first load with nothing on screen shows the server's message or
                        // a generic one, plus a retry button that calls loadEpisodes.
                        if (mEpisodesData.isEmpty()) {
                            mEpisodesLoadState.setVisibility(View.VISIBLE);
                            if (errmsg != null) {
                                mEpisodesLoadState.setText(errmsg.getErrorMsg());
                            } else {
                                mEpisodesLoadState.setText(R.string.episodes_loading_failed);
                            }
                            mRetryBtn.setVisibility(View.VISIBLE);
                        } else {
                            // Rows already on screen stay; a toast reports the failure only if
                            // this fragment is the visible page.
                            if (isVisibleToUser) {
                                if (errmsg != null) {
                                    Toast.makeText(mRetryBtn.getContext(), errmsg.getErrorMsg(), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mRetryBtn.getContext(),R.string.episodes_loading_failed,Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                    enableSpinner(true);
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMain = inflater.inflate(R.layout.fragment_follow, container, false);
        initView(mMain);

        return mMain;
    }

    /**
     * Binds the adapter to mEpisodesData and adds a footer that cannot be selected; the footer
     * stays hidden until the first rows arrive. Clicking an item opens the torrent dialog for that
     * episode.
     */
    private void initView(View v) {
        mRetryBtn = (Button) v.findViewById(R.id.retry);
        mEpisodesAdapter = new SearchResultAdapter(v.getContext(), mEpisodesData,
                new SearchResultAdapter.OnEpisodesItemClickedListener() {
                    @Override
                    public void onEpisodesItemClicked(CharSequence index, ArrayList<Torrent> episodesItem) {
                        if (mEpisodesTorrentDialog != null) {
                            mEpisodesTorrentDialog.setTorrentlist(index, episodesItem);
                            mEpisodesTorrentDialog.showDialog();
                        }
                    }
                });
        mEpisodesList = (ListView) v.findViewById(R.id.episodes_list);
        mFooterView = LayoutInflater.from(mEpisodesList.getContext()).inflate(R.layout.list_footer, mEpisodesList, false);
        mListFooterText = (TextView) mFooterView.findViewById(R.id.footer_text);
        mLoadRetryBtn = (Button) mFooterView.findViewById(R.id.btn_retry);
        mAdLayout = (LinearLayout) mFooterView.findViewById(R.id.ad_layout);
        mFooterView.setVisibility(View.GONE);
        // Added before setAdapter, which older platform versions require for footers.
        mEpisodesList.addFooterView(mFooterView, null, false);
        mEpisodesList.setAdapter(mEpisodesAdapter);
        mEpisodesLoadState = (TextView) v.findViewById(R.id.episodes_loading_state);
        mEpisodesTorrentDialog = new EpisodesTorrentDialog(mContext);
        mLoadRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        mEpisodesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Example: with 10 rows and the footer at position 10, a scroll that stops with
                // positions 3 to 10 visible gives mLastItem 10, equal to the count, so the next
                // page is requested.
                if (mLastItem == mEpisodesAdapter.getCount()
                        && scrollState == SCROLL_STATE_IDLE) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisiblePos, int visibleItemCount, int totalItemCount) {
                // Example: first visible 3 and 8 visible rows gives 3 + 8 - 1 = 10.
                mLastItem = (firstVisiblePos + visibleItemCount) - 1;
            }
        });
        mEpisodesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        mRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button and the swipe gesture both restart from page 1.
                loadEpisodes();
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadEpisodes();
            }
        });
    }

    /**
     * The ad source comes from the "infos" preferences, with a default when it is unset.
     * fillEpisodesList attaches the banner to the footer when the banner has no parent and all
     * data is loaded.
     */
    private void initAd() {
        String ad_source = (String) SharedPreferencesUtils.getData(getActivity(), "infos", "ad_source", "APPX");
        mBannerView = new ADUtils().bindBannerView(getActivity(), mAdLayout, ad_source, ADUtils.AD_ID_RESULT_LIST_TAIL);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the footer's ad layout used by initAd already exists. The
        // spinner is looked up in the activity's toolbar.
        mSpinner = (Spinner) getToolbar().findViewById(R.id.spinner_nav);
        if (null != mSpinner) {
            initSpinner();
            initAd();
        }
    }

    /**
     * Reached only after dataSourceVailed found an activity, so getActivity is non-null here. An
     * empty first page shows no_data, and an empty next page changes nothing on screen.
     */
    private void fillEpisodesList(final ArrayList<BaseListEntity> datas) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (datas.isEmpty()) {
                    if (!isLoadMore) {
                        mEpisodesLoadState.setVisibility(View.VISIBLE);
                        mEpisodesLoadState.setText(R.string.no_data);
                    }
                } else {
                    if (!isLoadMore) {
                        mEpisodesData.clear();
                    }
                    mEpisodesLoadState.setVisibility(View.INVISIBLE);
                    mEpisodesData.addAll(datas);
                    mEpisodesAdapter.notifyDataSetChanged();
                    mFooterView.setVisibility(View.VISIBLE);
                    mListFooterText.setText(R.string.pull_to_load);
                }
                if (isVisibleToUser) {
                    mSpinner.setVisibility(View.VISIBLE);
                }
                // End of data. Example: mTotal 23 with pages of 10 gives sizes 10 and 20, where
                // the footer says pull_to_load, then 23, which attaches the banner and shows
                // no_more_data.
                if (mBannerView.getParent() == null &&
                        mEpisodes.size() >= mTotal) {
                    mAdLayout.addView(mBannerView);
                    mAdLayout.setVisibility(View.VISIBLE);
                    mListFooterText.setText(R.string.no_more_data);
                }
                enableSpinner(true);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Called from the spinner, the swipe, the refresh action and the retry button. It clears the
     * list only for the first load or a changed sort, so a plain refresh keeps old rows until the
     * new page replaces them.
     */
    private void loadEpisodes() {
        // Load first page
        isLoadMore = false;
        // The banner is detached so fillEpisodesList can add it again once the end is reached.
        mAdLayout.removeView(mBannerView);
        mAdLayout.setVisibility(View.GONE);
        mFooterView.setVisibility(View.GONE);
        enableSpinner(false);
        mRetryBtn.setVisibility(View.INVISIBLE);
        // For the first time setting episodes,or when the sort method changed,
        // remove all episodes from the list and show "episodes_is_loading" indicator;
        // if some episodes are already in the list and the sort method is not changed
        // do not remove from the list.
        if (mEpisodesData.isEmpty() || mSpinnerSelectedPos != mOldSpinnerSelectedPos) {
            mEpisodesData.clear();
            mEpisodesAdapter.notifyDataSetChanged();
            mEpisodesLoadState.setVisibility(View.VISIBLE);
            mEpisodesLoadState.setText(R.string.episodes_is_loading);
        }
        // mPage is reset only when the thread exists, and the new page replaces the list when it
        // arrives.
        if (null != mGetEpisodesThread) {
            mPage = 1;
            mGetEpisodesThread.getEpisodes(mPage, mPageSize, mSpinnerSelectedPos);
        }
        // Header trackers are reset so the first page of a reload always starts with a header.
        mCurrentUpdatText = "";
        mCurrentInitial = "";
        mOldSpinnerSelectedPos = mSpinnerSelectedPos;
    }

    /**
     * Sends a request only while fewer than mTotal episodes are held; isLoadMore is set even when
     * nothing is sent.
     */
    private void loadMore() {
        isLoadMore = true;
        if (null != mEpisodes) {
            // Example: before the first response mTotal is 0, so 0 < 0 fails and no request is
            // made.
            if (mEpisodes.size() < mTotal) {
                enableSpinner(false);
                mListFooterText.setText(R.string.loading_more);
                mGetEpisodesThread.getEpisodes(mPage, mPageSize, mSpinnerSelectedPos);
            }
            mLoadRetryBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_fragment_follow, menu);
        final MenuItem menuItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        // Null while a recreated activity's restored tabs all show their menus, before the pager
        // hides all but the current one: findItem then gets the Search tab's item, which has no
        // action view.
        if (mSearchView != null) mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        // Both listeners return false; the search action is handled in onOptionsItemSelected,
        // which opens SearchActivity.
        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return false;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        Intent i;
        switch (item.getItemId()) {
            case R.id.action_search:
                i = new Intent();
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.setClass(getActivity(), SearchActivity.class);
                startActivity(i);
                break;
            case R.id.action_refresh:
                // loadEpisodes does not start the indicator itself, so the menu path turns it on
                // here; success and error both turn it off.
                mSwipeRefreshLayout.setRefreshing(true);
                loadEpisodes();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        this.isVisibleToUser = isVisibleToUser;
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            if (isVisibleToUser) {
                mSpinner.setVisibility(View.VISIBLE);
            } else {
                mSpinner.setVisibility(View.GONE);
            }
            super.setUserVisibleHint(isVisibleToUser);
        }
    }

    /**
     * Set up only when the spinner has no adapter yet. A selection saves its position under
     * ep_sorting_method and reloads from page 1. The saved position, 0 by default, is restored
     * through setSelection.
     */
    private void initSpinner() {
        if (null == mSpinner.getAdapter()) {
            mSpinnerAdapter = ArrayAdapter.createFromResource(mSpinner.getContext(),
                    R.array.episodes_sort, R.layout.support_simple_spinner_dropdown_item);
            mSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            mSpinner.setAdapter(mSpinnerAdapter);
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mSpinnerSelectedPos = position;
                    SharedPreferencesUtils.saveData(view.getContext(), "infos", "ep_sorting_method", position);
                    loadEpisodes();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            int saved_sort_method = (Integer) SharedPreferencesUtils.getData(mSpinner.getContext(), "infos", "ep_sorting_method", 0);
            mSpinner.setSelection(saved_sort_method, true);
        }
    }

    /**
     * Positions 0, 1 and 2 follow the order of the episodes_sort array, and any other position
     * uses last update. A null result, when no activity is attached, shows nothing.
     */
    private void handleSpinnerSelected(int position) {
        ArrayList<BaseListEntity> ble;
        switch (position) {
            case 0:
                // last update
                ble = fillListAsLastUpdate();
                break;
            case 1:
                // week calendar
                ble = fillListAsWeekCalendar();
                break;
            case 2:
                // initials
                ble = fillListAsInitials();
                break;
            default:
                ble = fillListAsLastUpdate();
                break;
        }
        if (null != ble) {
            fillEpisodesList(ble);
        }
    }

    /**
     * The activity is needed because fillEpisodesList posts through getActivity().runOnUiThread.
     */
    private boolean dataSourceVailed() {
        return (mEpisodes != null) && (getActivity() != null);
    }

    /**
     * Last update copies the page as it is, with no headers.
     */
    private ArrayList<BaseListEntity> fillListAsLastUpdate() {
        ArrayList<BaseListEntity> ble;
        if (!dataSourceVailed()) {
            ble = null;
        } else {
            ble = new ArrayList<>();
            ble.addAll(mOnePageEpisodes);
        }
        return ble;
    }

    /**
     * A header is added whenever the update-day text differs from the previous episode's. Example:
     * a page with texts X, X, Y after a page ending in X gives ep, ep, Label Y, ep. A value that
     * comes back later gets another header.
     */
    private ArrayList<BaseListEntity> fillListAsWeekCalendar() {
        ArrayList<BaseListEntity> ble;
        if (!dataSourceVailed()) {
            ble = null;
        } else {
            ble = new ArrayList<>();
            for (Episodes ep : mOnePageEpisodes) {
                if (!mCurrentUpdatText.equals(ep.getEpisodesUpdayText())) {
                    mCurrentUpdatText = ep.getEpisodesUpdayText();
                    Label lb = new Label();
                    lb.setLabelText(mCurrentUpdatText);
                    ble.add(lb);
                }
                ble.add(ep);
            }
        }
        return ble;
    }

    /**
     * Same grouping as the week calendar, keyed on the initial text and tracked in
     * mCurrentInitial.
     */
    private ArrayList<BaseListEntity> fillListAsInitials() {
        ArrayList<BaseListEntity> ble;
        if (!dataSourceVailed()) {
            ble = null;
        } else {
            ble = new ArrayList<>();
            for (Episodes ep : mOnePageEpisodes) {
                if (!mCurrentInitial.equals(ep.getEpisodesInitialText())) {
                    mCurrentInitial = ep.getEpisodesInitialText();
                    Label lb = new Label();
                    lb.setLabelText(mCurrentInitial);
                    ble.add(lb);
                }
                ble.add(ep);
            }
        }
        return ble;
    }

    /**
     * Both flags are switched so the spinner ignores taps during a request; null-safe because the
     * spinner may not exist yet.
     */
    private void enableSpinner(boolean enabled) {
        if (mSpinner != null) {
            mSpinner.setEnabled(enabled);
            mSpinner.setClickable(enabled);
        }
    }

    /**
     * The toolbar is cached after the first lookup, and null is returned while no activity is
     * attached.
     */
    private Toolbar getToolbar() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        if (mToolbar == null) {
            mToolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        }
        return mToolbar;
    }

}
