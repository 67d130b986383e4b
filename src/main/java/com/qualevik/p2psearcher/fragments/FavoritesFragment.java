/*
 * Shows the stored favorites in a pull-to-refresh list and syncs them on demand. refreshFav clears
 * the adapter's backing list and refills it from Utils.getFavs, hiding the list and showing a tip
 * when that call returns null. A swipe or the sync menu item calls syncFav, which runs
 * SyncFavoritesTask on the application's executor. The task reports through mHandler with codes
 * that stop the spinner, show a toast and, on success, reload the list. The handler and mContext
 * come from onCreateView, while mApp comes from onActivityCreated, and syncFav checks that they
 * exist before it starts.
 */
package com.qualevik.p2psearcher.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.qualevik.p2psearcher.R;
import com.qualevik.p2psearcher.SearcherApplication;
import com.qualevik.p2psearcher.TorrentInfo;
import com.qualevik.p2psearcher.Utils;
import com.qualevik.p2psearcher.entity.ErrorMsg;
import com.qualevik.p2psearcher.tasks.SyncFavoritesTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavoritesFragment extends Fragment
{
    /**
     * Codes handled by mHandler for sync start and completion; SYNC_ERROR (4) has no case in the
     * switch, so it reaches default and changes nothing.
     */
    public static final int SYNC_START  = 3;
    public static final int SYNC_ERROR  = 4;
    public static final int SYNC_COMPLETE  = 5;

    private Context mContext;
    private View mView;
    private TextView mFavTip;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mFavListView;
    private SimpleAdapter mFavAdapter = null;
    /**
     * The adapter's backing list is created once and then only cleared and refilled, never
     * replaced, so the adapter built in initView always points at it.
     */
    private List<Map<String, Object>> mFavDataSource = new ArrayList<Map<String, Object>>();
    private SearcherApplication mApp;
    private Handler mHandler;
    /**
     * Creates the fragment with an empty arguments bundle; no code in this class reads any
     * arguments.
     */
    public static FavoritesFragment newInstance()
    {
        FavoritesFragment f = new FavoritesFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which is what adds the sync action.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_favorites, container, false);
        // mContext is set only here, so it is null until the view is created; refreshFav and
        // syncFav both rely on it.
        mContext = inflater.getContext();
        initView(mView);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // mApp becomes available only once the activity exists; until then syncFav does not start
        // the task.
        mApp = (SearcherApplication) getActivity().getApplication();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    private void initView(View v)
    {
        mFavTip = (TextView) v.findViewById(R.id.fav_tip);
        mFavListView = (ListView) v.findViewById(R.id.favorites_list);

        //SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                syncFav();
            }
        });

        // Each row map supplies "title" and "img" values, which are bound to the title and img
        // views of list_cell; other keys, such as "id", stay in the map for the click listener.
        mFavAdapter = new SimpleAdapter(mContext, mFavDataSource, R.layout.list_cell, new String[] { "title", "img" }, new int[] { R.id.title, R.id.img });
        mFavListView.setAdapter(mFavAdapter);

        // The no-argument Handler binds to the looper of the thread running onCreateView, the main
        // thread, so messages posted from the background task are handled where views can be
        // touched.
        mHandler = new Handler()
        {
            @Override
            public void dispatchMessage(Message msg)
            {
                switch (msg.what)
                {
                case 201:
                    // server error, obj is an ErrorMsg
                    mSwipeRefreshLayout.setRefreshing(false);
                    ErrorMsg errmsg = (ErrorMsg) msg.obj;
                    Toast.makeText(mContext, errmsg.getErrorMsg(), Toast.LENGTH_SHORT).show();
                    break;
                // Code 203 is a decode failure: obj is cast to String and logged as a counted
                // event before the toast, so any other obj type throws ClassCastException.
                case 203:
                    mSwipeRefreshLayout.setRefreshing(false);
                    StatService.onEvent(mContext, "log", "SYNC-FAV-DECODE-EX:" + (String) msg.obj, 1);
                    Toast.makeText(mContext, R.string.decode_error, Toast.LENGTH_SHORT).show();
                    break;
                // Code 204 is a JSON failure, handled like 203 but with its own event prefix and
                // message.
                case 204:
                    mSwipeRefreshLayout.setRefreshing(false);
                    StatService.onEvent(mContext, "log", "SYNC-FAV-JSON-EX:" + (String) msg.obj, 1);
                    Toast.makeText(mContext, R.string.json_error, Toast.LENGTH_SHORT).show();
                    break;
                // Sets the spinner even when the sync was not started by a swipe.
                case SYNC_START:
                    mSwipeRefreshLayout.setRefreshing(true);
                    break;
                case SYNC_COMPLETE:
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(mContext, mContext.getString(R.string.sync_success),
                            Toast.LENGTH_SHORT).show();
                    // Reloads the list from storage after a successful sync.
                    refreshFav();
                    break;
                default:
                    break;
                }
                // Hands the message on to the default dispatch, which runs any posted callback or
                // handleMessage after the switch above has acted on it.
                super.dispatchMessage(msg);
            }
        };

    }

    public void refreshFav()
    {
        // Always true, since the field is never set to null; clearing first keeps rows from being
        // duplicated on each reload.
        if (mFavDataSource != null)
        {
            mFavDataSource.clear();
        }

        // Before onCreateView the list view does not exist yet, so this is skipped, although the
        // data list has already been cleared.
        if (mFavListView != null)
        {
            // A null result switches to the tip view, but a non-null empty list still shows the
            // empty list and hides the tip.
            List<Map<String, Object>> favs = Utils.getFavs(mContext);
            if (favs != null)
            {
                mFavListView.setVisibility(View.VISIBLE);
                // The listener is set again on every reload; it looks up the row by position in
                // mFavDataSource at click time, so it always sees the current rows.
                mFavListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        Map<String, Object> tmp = mFavDataSource.get(position);
                        String hash_id = (String) tmp.get("id");
                        // The "id" value must be a String holding a decimal number, so "12345"
                        // becomes 12345L; a non-numeric string throws NumberFormatException and a
                        // non-String value throws ClassCastException.
                        long fid = Long.parseLong(hash_id);
                        Intent intent = new Intent(mContext, TorrentInfo.class);
                        // TorrentInfo receives the id as a long extra under "hash_id" and the
                        // source tag "fav" under "from".
                        intent.putExtra("hash_id", fid);
                        intent.putExtra("from", "fav");
                        startActivity(intent);
                    }
                });
                mFavTip.setVisibility(View.GONE);
                int fav_count = favs.size();
                for (int i = 0; i < fav_count; i++)
                {
                    mFavDataSource.add(favs.get(i));
                }
                // Without this call the ListView would not redraw with the new rows.
                mFavAdapter.notifyDataSetChanged();
                // The rows are copied before the returned list is cleared, so the adapter keeps
                // its data; the row maps themselves are shared rather than copied.
                favs.clear();
            }
            else
            {
                mFavListView.setVisibility(View.GONE);
                mFavTip.setVisibility(View.VISIBLE);
            }
        }
    }

    public void syncFav()
    {
        // Does nothing if it is called before initView has created the handler or while the
        // fragment is not attached to an activity.
        if(mHandler != null && getActivity() != null)
        {
            String device_id = Utils.getDeviceId(mContext);
            // A null device id ends the call here with a long toast and turns off the spinner that
            // the swipe or menu turned on.
            if (device_id == null)
            {
                Toast.makeText(mContext, R.string.cannot_fav_to_network,
                        Toast.LENGTH_LONG).show();
                mSwipeRefreshLayout.setRefreshing(false);
            }
            else
            {
                if(mApp != null)
                {
                    // The task runs on the application's shared executor and reports back only
                    // through mHandler, so the result codes are handled on the main thread.
                    mApp.getExecutorService().execute(new SyncFavoritesTask(getActivity(), mHandler, device_id));
                }

            }
        }
    }

    @Override
    public void onResume()
    {
        // Reloads on every resume so that changes to the stored favorites made while the fragment
        // was away from the screen appear.
        refreshFav();
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_fragment_favorites, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.action_sync:
            // Only a swipe shows the spinner by itself, so the menu path turns it on here before
            // syncing.
            mSwipeRefreshLayout.setRefreshing(true);
            syncFav();
            break;
        default:
            break;
        }
        // Returns the superclass result, which does not report the sync item as consumed.
        return super.onOptionsItemSelected(item);
    }
}
