/*
 * Shows paged search results for a keyword typed into the toolbar SearchView. A submitted query
 * resets all paging state and asks a background SearchThread for page 1. Its success and error
 * callbacks are moved onto the UI thread and either append rows to mDataSource, which the adapter
 * shares, or report the failure. Scrolling to the footer or tapping retry asks for page
 * mLoadedPage + 1. This repeats until an empty page arrives or the row count reaches mTotal, which
 * then attaches an ad banner inside the footer. onCreate must run before onCreateOptionsMenu,
 * which reads the stored intent.
 */
package com.qualevik.p2psearcher;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevik.p2psearcher.adapter.SearchResultAdapter;
import com.qualevik.p2psearcher.dialog.EpisodesTorrentDialog;
import com.qualevik.p2psearcher.entity.BaseListEntity;
import com.qualevik.p2psearcher.entity.Episodes;
import com.qualevik.p2psearcher.entity.ErrorMsg;
import com.qualevik.p2psearcher.entity.Result;
import com.qualevik.p2psearcher.entity.Torrent;
import com.qualevik.p2psearcher.threads.SearchThread;

import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Latest intent received; onCreateOptionsMenu reads its "pre_key_word" extra to start a search
     * at once.
     */
    private Intent mIntent;

    /**
     * Total reported by the latest result, compared against mDataSource.size(), which counts
     * series rows as well as torrent rows.
     */
    private int mTotal = 0;
    /**
     * Sent as the page size with every request, and also used as the minimum row count
     * fillListView tries to reach.
     */
    private int mPageSize = 20;
    /**
     * Adapter index of the last visible row, updated on every scroll; it equals
     * mAdapter.getCount() when the footer is visible.
     */
    private int mLastItem;
    /**
     * Pages handled so far; the next request asks for mLoadedPage + 1, and resetSearch sets it
     * back to 0.
     */
    private int mLoadedPage = 0;
    /**
     * True from resetSearch until the first loadMore; on error it chooses a toast (new search)
     * over a footer retry message, and on success it scrolls back to the top.
     */
    private boolean isNewSearch = true;
    /**
     * Stops scroll-triggered loading once paging has ended; the retry button does not check it.
     */
    private boolean mHaveLoadAll = false;

    private String mCurrentKeyWord;

    private SearchView mSearchView;
    private Toolbar mToolbar;
    private ListView mResultList;
    private Button mRetryBtn;
    private EpisodesTorrentDialog mEpisodesTorrentDialog;

    private SearchResultAdapter mAdapter = null;

    private View mBannerView;
    private LinearLayout mAdLayout;

    private SearchThread mSearchThread;
    private Dialog mWaitDialog;

    /**
     * Shared with the adapter, so every change here is followed by notifyDataSetChanged on the UI
     * thread.
     */
    private ArrayList<BaseListEntity> mDataSource = new ArrayList<BaseListEntity>();
    private View mFooterView;
    private TextView mListFooterText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.search);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mIntent = getIntent();
        handleIntent(mIntent);

        // initView must come first, because the search callbacks registered in initOther use the
        // footer views and adapter it creates.
        initView();
        initOther();
    }

    private void initView() {
        mResultList = (ListView)findViewById(R.id.result_list);

        // Inflated against the list for its layout params but not attached; addFooterView attaches
        // it below.
        mFooterView = LayoutInflater.from(mResultList.getContext())
                .inflate(R.layout.list_footer, mResultList, false);
        mListFooterText = (TextView) mFooterView.findViewById(R.id.footer_text);
        mRetryBtn = (Button)mFooterView.findViewById(R.id.btn_retry);
        mAdLayout = (LinearLayout)mFooterView.findViewById(R.id.ad_layout);

        // Stays hidden until fillListView handles the first result.
        mFooterView.setVisibility(View.GONE);
        mRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });

        // The episodes listener checks for null because mEpisodesTorrentDialog is only created at
        // the end of initView.
        mAdapter = new SearchResultAdapter(this, mDataSource, new SearchResultAdapter.OnEpisodesItemClickedListener() {
            @Override
            public void onEpisodesItemClicked(CharSequence title, ArrayList<Torrent> episodesItems) {
                if(mEpisodesTorrentDialog != null) {
                    mEpisodesTorrentDialog.setTorrentlist(title, episodesItems);
                    mEpisodesTorrentDialog.showDialog();
                }
            }
        });

        // Added before setAdapter, which older platform versions require for footers; passing
        // false keeps the footer from being selectable.
        mResultList.addFooterView(mFooterView,null,false);
        mResultList.setAdapter(mAdapter);
        mResultList.setCacheColorHint(Color.parseColor("#00000000"));

        mResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Takes focus away from the query box before a tapped row is handled.
                mSearchView.clearFocus();
                // There is no header, so position is also the adapter index.
                int type = mAdapter.getItemViewType(position);
                // Rows of any other view type are ignored.
                switch(type) {
                    case SearchResultAdapter.VIEW_TYPE_EPISODES :
                        handleEpisodesItemClick(position);
                        break;

                    case SearchResultAdapter.VIEW_TYPE_TORRENT :
                        handleTorrentItemClick(position);
                        break;
                }
            }
        });

        mResultList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // the footer sits at index getCount(), so reaching it means the end of the list
                if (mLastItem == mAdapter.getCount()
                        && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !mHaveLoadAll) {
                    // Waiting for SCROLL_STATE_IDLE means one fling ends in one request, not one
                    // for every scroll event.
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 20 rows plus the footer (index 20), first visible 12, visible 9 gives
                // 12 + 9 - 1 = 20, equal to getCount(), so the footer is in view.
                mLastItem = firstVisibleItem + visibleItemCount - 1;
            }
        });

        initAd();

        mEpisodesTorrentDialog = new EpisodesTorrentDialog(this);
    }

    private void initOther() {
        // The dialog cannot be cancelled; startSearch shows it, and closeWaitDialog hides it on
        // every result or error.
        mWaitDialog = new Dialog(this, R.style.style_dialog_no_dim);
        mWaitDialog.setContentView(R.layout.wait_dialog);
        mWaitDialog.setCancelable(false);
        mWaitDialog.setCanceledOnTouchOutside(false);

        mSearchThread = new SearchThread(this);
        // Both callbacks run on the search thread, so they post to the UI thread before touching
        // views or mDataSource.
        mSearchThread.setmSearchCompleteListener(new SearchThread.SearchCompleteListener() {
            @Override
            public void onSuccess(final Result result) {
                SearchActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleResult(result);
                    }
                });
            }

            @Override
            public void onError(final int error_code, final Object obj) {
                SearchActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleSearchError(error_code, obj);
                    }
                });
            }
        });
        // Started once here and stopped in onDestroy.
        mSearchThread.start();
    }

    private void handleResult(Result result) {
        // The counter rises before fillListView, because fillListView may call loadMore, which
        // requests mLoadedPage + 1.
        mLoadedPage++;
        mListFooterText.setText(R.string.pull_to_load);
        fillListView(result);
        LoyaltyManager.addLoyalty(this);
        closeWaitDialog();
    }

    private void handleSearchError(int error_code, Object obj) {
        // Code 201 carries an ErrorMsg in obj, codes 202 to 204 show a generic search error, and
        // 301 reports an empty keyword; other codes only close the dialog.
        switch (error_code) {
            case 201:
                ErrorMsg emsg = (ErrorMsg) obj;
                // On a first page the message is shown as a toast and the keyword is cleared; on a
                // later page the footer offers a retry instead.
                if (isNewSearch) {
                    mListFooterText.setText("");
                    Toast.makeText(this, emsg.getErrorMsg(), Toast.LENGTH_SHORT).show();
                    mCurrentKeyWord = "";
                } else {
                    mListFooterText.setText(R.string.load_error);
                    mRetryBtn.setVisibility(View.VISIBLE);
                }
                break;
            case 202:
            case 203:
            case 204:
                mListFooterText.setText("");
                Toast.makeText(this, getString(R.string.search_error), Toast.LENGTH_SHORT).show();
                break;
            case 301:
                mListFooterText.setText("");
                Toast.makeText(this, getString(R.string.empty_keyword), Toast.LENGTH_SHORT).show();
                break;
        }
        closeWaitDialog();
    }

    private void fillListView(Result result) {
        // The footer first appears here, once some response has arrived.
        mFooterView.setVisibility(View.VISIBLE);
        try {
            mTotal = result.getTotal();
            ArrayList<Episodes> episodesList = result.getEpisodesList();
            ArrayList<Torrent> items = result.getItems();
            //当有单集的时候显示单集
            if(episodesList != null) {
                // Within each page, series rows are placed ahead of that page's torrent rows.
                mDataSource.addAll(episodesList);
            }
            mDataSource.addAll(items);
            int nowSize = items.size();
            mAdapter.notifyDataSetChanged();
            if(nowSize == 0) {
                // A page with no items ends paging, even if fewer than mTotal entries have
                // arrived. Its series rows, if any, are shown all the same.
                setAlreadyLoadAll();
            }else {
                if (isNewSearch) {
                    // Only a fresh search jumps back to the top; later pages keep the scroll
                    // position.
                    mResultList.setSelection(0);
                }
                // Example: mTotal 45 with 20-row pages ends paging after page 3, when the size
                // reaches 20 + 20 + 5 = 45.
                if (mTotal == mDataSource.size()) {
                    setAlreadyLoadAll();
                }
                // keep loading until at least one page of entries is shown
                else if(mDataSource.size() <mPageSize ) {
                    // Example: a first page of 8 rows with mTotal 100 gives 8 < 20, so page 2 is
                    // requested right away without waiting for a scroll.
                    loadMore();
                }
            }
        }catch (Exception e) {
            // Any failure here, such as a null items list, empties the whole list, earlier pages
            // included.
            e.printStackTrace();
            mDataSource.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }


    private void handleIntent(Intent intent) {
        mIntent = intent;
    }


    private void initAd() {
        // The ad source comes from preferences, defaulting to "APPX"; the banner is built now but
        // only attached in setAlreadyLoadAll.
        String ad_source = (String)SharedPreferencesUtils.getData(this, "infos", "ad_source", "APPX");
        mBannerView = new ADUtils().bindBannerView(this, mAdLayout, ad_source, ADUtils.AD_ID_RESULT_LIST_TAIL);
    }

    private void handleEpisodesItemClick(int position) {

    }

    private void handleTorrentItemClick(int position) {
        // The cast holds because onItemClick only calls this for rows of VIEW_TYPE_TORRENT; the
        // torrent id is passed as "hash_id".
        Torrent torrent = (Torrent) mAdapter.getItem(position);
        Intent intent = new Intent(this, TorrentInfo.class);
        intent.putExtra("hash_id", torrent.getId());
        startActivity(intent);
    }

    private void setAlreadyLoadAll() {
        mHaveLoadAll = true;
        if(mDataSource.size() > 0) {
            mListFooterText.setText(R.string.no_more_data);
        }else {
            mListFooterText.setText("");
        }

        // A view that already has a parent cannot be added again, so the banner is attached only
        // once per search; resetSearch detaches it.
        if(mBannerView.getParent() == null) {
            mAdLayout.addView(mBannerView);
            mAdLayout.setVisibility(View.VISIBLE);
        }
    }

    private void loadMore() {
        // From here on, errors are shown in the footer with a retry button, not as a toast.
        isNewSearch = false;
        mRetryBtn.setVisibility(View.GONE);
        mListFooterText.setText(R.string.loading_more);
        // Reuses the last submitted keyword.
        executeSearch(mCurrentKeyWord, mLoadedPage + 1);
    }

    private void startSearch(String keyword) {
        mCurrentKeyWord = keyword;
        if (mWaitDialog != null) {
            mWaitDialog.show();
        }
        // The wait dialog is shown before the reset, and paging restarts at page 1.
        resetSearch();
        executeSearch(keyword, 1);
    }

    private boolean executeSearch(String key, int page) {
        // A true result from addSearchTask is logged as busy; no caller in this class reads the
        // returned value.
        boolean isBusy = mSearchThread.addSearchTask(key,false, page, mPageSize);
        if (isBusy) {
            Log.d("executeSearch", "thread is busy");
        }
        return isBusy;
    }

    private void resetSearch() {
        // Restores every paging field and hides the footer and banner, so the next result is
        // treated as page 1.
        isNewSearch = true;
        mListFooterText.setText("");
        mDataSource.clear();
        mAdapter.notifyDataSetChanged();
        mLoadedPage = 0;
        mTotal = 0;
        mHaveLoadAll = false;
        mAdLayout.removeView(mBannerView);
        mAdLayout.setVisibility(View.GONE);
        mFooterView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_search, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        // The search box opens expanded straight away.
        MenuItemCompat.expandActionView(menuItem);

        final String pre_key_word = mIntent.getStringExtra("pre_key_word");

        //set up SearchView
        mSearchView = (SearchView)MenuItemCompat.getActionView(menuItem);
        mSearchView.setSubmitButtonEnabled(true);
        ((ImageView)mSearchView.findViewById(R.id.search_go_btn)).setImageResource(R.drawable.ic_search_white_24dp);
        if(pre_key_word != null) {
            // Posted so it runs after the view is laid out; setQuery with submit true calls
            // onQueryTextSubmit, which starts the search.
            mSearchView.post(new Runnable() {
                @Override
                public void run() {
                    mSearchView.clearFocus();
                    mSearchView.setQuery(pre_key_word, true);
                }
            });
        }
        mSearchView.setQueryHint(getString(R.string.search_hint));
        mSearchView.setOnQueryTextListener(this);

        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search box closes the screen; returning false keeps the action
                // view from collapsing.
                finish();
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Turns off the exit animation on every path that finishes this activity.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Every submit starts a new search from page 1, clearing any rows already loaded.
        startSearch(query);
        mSearchView.clearFocus();
        // Returning false leaves the SearchView's default submit handling in place.
        return false;
    }

    private void closeWaitDialog() {
        if (mWaitDialog != null) {
            mWaitDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        if(mSearchThread != null) {
            // Stops the background search thread started in initOther.
            mSearchThread.exit();
        }
        if (mWaitDialog != null) {
            // Dismissed here so the dialog's window is not left attached to a destroyed activity.
            mWaitDialog.dismiss();
        }
        super.onDestroy();
    }
}
