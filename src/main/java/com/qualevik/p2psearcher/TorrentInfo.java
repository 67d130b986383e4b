/*
 * Shows the details of one torrent. onCreate reads a hash id from the launching intent, shows a
 * wait dialog and runs GetFileListTask on the application's executor. The task reports back
 * through mHandler by message code; code 200 fills the header views, the favorite button and the
 * file list from the returned JSON. The same handler shows and hides the wait dialog, and codes
 * 201, 203 and 204 hide it and toast an error. Buttons copy, open or share the resource link, and
 * save or delete a favorite through tasks given the same handler and button.
 */
package com.qualevik.p2psearcher;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.qualevik.p2psearcher.entity.ErrorMsg;
import com.qualevik.p2psearcher.entity.Torrent;
import com.qualevik.p2psearcher.tasks.DelFavoritesTask;
import com.qualevik.p2psearcher.tasks.GetFileListTask;
import com.qualevik.p2psearcher.tasks.SaveFavoritesTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TorrentInfo extends AppCompatActivity {
    /**
     * Handler codes for the wait dialog, kept apart from the 200–204 result codes the handler also
     * switches on.
     */
    public static final int MSG_SHOW_DIALOG = 0;
    public static final int MSG_HIDE_DIALOG = 1;

    private Toolbar mToolbar;
    private SearcherApplication mApp;

    private ImageView mIcon;
    private TextView mFileName;
    private EditText mResLinkEdit;
    private TextView mShareLink;
    private ListView mFileList;
    private SimpleAdapter mAdapter = null;
    /**
     * Backing rows for mAdapter; fillListView appends to this list and then notifies the adapter,
     * so the adapter must keep reading this same instance.
     */
    private List<Map<String, Object>> mDataSource = new ArrayList<>();
    private TextView mListStatus;
    private Torrent mTorrent;
    /**
     * Kept non-null: it starts empty and fillTorrentInfo turns a null link into "". Copy, view,
     * share and the text watcher all read it.
     */
    private String mResLink = "";
    /**
     * The "from" extra; only the value "fav" changes how checkFaved sets up the favorite button.
     */
    private String mFrom;

    private Button mCopyButton;
    private Button mXunleiDownload;
    private Button mAddFavButton;

    private DialogController mDialogController;

    private Handler mHandler;
    private Dialog mWaitDialog;

    private boolean hasLoadData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.torrent_info);

        mApp = (SearcherApplication) getApplication();

        // initViews must run before handleIntent, because getFileList posts to mHandler and that
        // handler is created inside initViews.
        initViews();
        initToolBar();

        handleIntent();
    }

    private void initToolBar(){
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.torrent_info);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void handleIntent(){
        Intent i = getIntent();
        mFrom = i.getStringExtra("from");
        // A missing extra falls back to 0, so the request is sent with "0"; otherwise the long
        // becomes its decimal text, e.g. 12345L gives "12345".
        String hash_id = i.getLongExtra("hash_id", 0) + "";
        getFileList(hash_id);

    }
    
    /**
     * Reads mTorrent, so it may only run after the 200 case has parsed it.
     */
    private void fillTorrentInfo() {
        String fileType = mTorrent.getType();
        int icon = Utils.getIconIdentifier(this, fileType);
        mIcon.setBackgroundResource(icon);
        mFileName.setText(mTorrent.getInfoName());

        mResLink = Utils.getResLink(mTorrent);
        if (mResLink == null){
            mResLink = "";
        }
        mResLinkEdit.setText(mResLink);
    }

    /**
     * Changes the button only when the hash is already a favorite; otherwise its layout defaults
     * stay. From the favorites screen it becomes an enabled delete button, elsewhere a disabled
     * "already favorited" one, and the click handler later tells these states apart by that label.
     */
    private void checkFaved() {
        if (Utils.isFaved(getApplicationContext(), mTorrent.getInfoHash())) {
            if ("fav".equals(mFrom)) {
                mAddFavButton.setEnabled(true);
                mAddFavButton.setText(getString(R.string.del_favorite));
            } else {
                mAddFavButton.setEnabled(false);
                mAddFavButton.setText(getString(R.string.have_favorited));
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    private void initViews() {
        mDialogController = new DialogController(this);
        mIcon = (ImageView) findViewById(R.id.file_icon);
        mListStatus = (TextView) findViewById(R.id.status);
        mFileName = (TextView) findViewById(R.id.file_name);
        mResLinkEdit = (EditText) findViewById(R.id.file_magnet);
        mResLinkEdit.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        mResLinkEdit.setClickable(true);
        // Clickable with no cursor, so a tap selects the link instead of starting to edit it.
        mResLinkEdit.setCursorVisible(false);

        mFileList = (ListView) findViewById(R.id.file_list);

        // Makes the field effectively read-only by reverting every edit to mResLink.
        mResLinkEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The setText below fires this callback again; the second time the text equals
                // mResLink, so it returns here and the loop stops.
                if (mResLink == null || mResLink.equals(s.toString())) {
                    return;
                }
                mResLinkEdit.setText(mResLink);
            }
        });
        mResLinkEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mResLinkEdit.selectAll();
            }
        });
        mResLinkEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mResLinkEdit.selectAll();
                // Returning false leaves the long click unconsumed, so the view's default
                // long-click handling still runs after selectAll.
                return false;
            }
        });
        // Row keys title, img and size map to the cell's views; fillListView must put exactly
        // these keys.
        mAdapter = new SimpleAdapter(this, mDataSource, R.layout.file_list_cell,
                new String[]{"title", "img", "size"},
                new int[]{R.id.title, R.id.img, R.id.file_size});
        mFileList.setAdapter(mAdapter);

        mWaitDialog = new Dialog(this, R.style.style_dialog_no_dim);
        mWaitDialog.setContentView(R.layout.wait_dialog);
        // The user cannot dismiss the dialog; only MSG_HIDE_DIALOG or onDestroy closes it.
        mWaitDialog.setCancelable(false);
        mWaitDialog.setCanceledOnTouchOutside(false);

        // The no-argument Handler binds to the looper of the thread creating it, here the main
        // thread, so tasks on executor threads can hand results back for UI updates.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case MSG_SHOW_DIALOG: {
                        if (mWaitDialog != null) {
                            mWaitDialog.show();
                        }
                        break;
                    }
                    case MSG_HIDE_DIALOG: {
                        if (mWaitDialog != null) {
                            mWaitDialog.dismiss();
                        }
                        break;
                    }
                    case 200: { // file list loaded
                        // Hiding is queued as a new message, so the dialog closes after this case
                        // has finished filling the views.
                        sendEmptyMessage(MSG_HIDE_DIALOG);

                        mListStatus.setText("");
                        JSONObject jo = (JSONObject) msg.obj;
                        try {
                            // mTorrent must be set before fillTorrentInfo and checkFaved read it.
                            // A JSONException at any step skips the remaining steps, leaves
                            // whatever was already filled, and toasts.
                            JSONObject obj_tr = jo.getJSONObject("torrent");
                            Gson gson = new Gson();
                            mTorrent = gson.fromJson(obj_tr.toString(), Torrent.class);

                            fillTorrentInfo();

                            checkFaved();

                            fillListView(jo.getJSONArray("files"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(TorrentInfo.this, R.string.json_error, Toast.LENGTH_SHORT).show();
                        }

                        break;
                    }
                    case 201: { // file list request failed
                        sendEmptyMessage(MSG_HIDE_DIALOG);

                        // For this code the task sends an ErrorMsg as obj; the cast fails for any
                        // other type.
                        ErrorMsg errmsg = (ErrorMsg) msg.obj;
                        Toast.makeText(TorrentInfo.this, errmsg.getErrorMsg(), Toast.LENGTH_SHORT).show();

                        break;
                    }
                    case 204: { // response JSON error
                        sendEmptyMessage(MSG_HIDE_DIALOG);
                        // Logs an analytics event whose label is a fixed prefix plus the message's
                        // obj, which must be a String.
                        StatService.onEvent(TorrentInfo.this, "log", "TORRENT-INFO-JSON-EX:"+(String)msg.obj, 1);
                        Toast.makeText(TorrentInfo.this, R.string.json_error, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 203: { // response decode error
                        sendEmptyMessage(MSG_HIDE_DIALOG);
                        StatService.onEvent(TorrentInfo.this, "log", "TORRENT-INFO-DECODE-EX:"+(String)msg.obj, 1);
                        Toast.makeText(TorrentInfo.this, R.string.decode_error, Toast.LENGTH_SHORT).show();
                        break;
                    }

                }

                // Runs after every message, including MSG_SHOW_DIALOG, so the status view is
                // hidden as soon as the first message is handled.
                mListStatus.setVisibility(View.GONE);

                super.handleMessage(msg);
            }
        };

        mCopyButton = (Button) findViewById(R.id.copy_link);
        mCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyLink();
                Toast.makeText(TorrentInfo.this, R.string.copy_link_success, Toast.LENGTH_LONG).show();
            }
        });
        mXunleiDownload = (Button) findViewById(R.id.go_xunlei);
        // Offers the link to any app handling ACTION_VIEW for its URI. When none does,
        // startActivity throws, and the catch shows an alert dialog instead.
        mXunleiDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(mResLink);
                    intent.setData(uri);
                    startActivity(intent);
                } catch (Exception e) {
                    String dlg_title = TorrentInfo.this.getString(R.string.can_not_download);
                    String dlg_content = TorrentInfo.this.getString(R.string.install_tip);
                    mDialogController.showAlertDialog(dlg_title, dlg_content);
                }

            }
        });

        mAddFavButton = (Button) findViewById(R.id.add_favorite);
        mAddFavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing to save or delete while no torrent has loaded.
                if (mTorrent == null) {
                    return;
                }
                // The action is chosen by the button's current label: the delete label set by
                // checkFaved means remove, any other label means save. Both tasks receive mHandler
                // and the button.
                if (getString(R.string.del_favorite).equals(mAddFavButton.getText().toString())) {
                    mApp.getExecutorService().execute(new DelFavoritesTask(TorrentInfo.this, mHandler,
                            mTorrent.getInfoHash(), mAddFavButton
                    ));
                } else {
                    mApp.getExecutorService().execute(new SaveFavoritesTask(TorrentInfo.this, mHandler,
                            String.valueOf(mTorrent.getId()), mTorrent.getInfoHash(), mTorrent.getInfoName(), mAddFavButton
                    ));
                }
            }
        });

        mShareLink = (TextView) findViewById(R.id.share_link);
        mShareLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String title = (String) mFileName.getText();
                String link = mResLink;
                // The share_content format gets the title first and the link second.
                String content = String.format(getString(R.string.share_content), title, link);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain"); // 纯文本
                intent.putExtra(Intent.EXTRA_SUBJECT, title);// 标题
                intent.putExtra(Intent.EXTRA_TEXT, content);
                // NEW_TASK is set on the inner intent, which is wrapped in a chooser titled with
                // the share_link string.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, getString(R.string.share_link)));
            }
        });

        FrameLayout adContainer =(FrameLayout) findViewById(R.id.adcontainer);
        // The banner's ad source comes from the "infos" preferences under ad_source, defaulting to
        // "APPX" when unset.
        String ad_source = (String) SharedPreferencesUtils.getData(TorrentInfo.this, "infos",
                "ad_source", "APPX");
        new ADUtils().bindBannerView(TorrentInfo.this, adContainer, ad_source, ADUtils.AD_TORRENT_INFO);

    }

    private void copyLink() {
        // Before Honeycomb only the text-based clipboard exists; later versions store a plain-text
        // ClipData labelled "mStrMagnet".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(mResLink);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("mStrMagnet", mResLink);
            clipboard.setPrimaryClip(clip);
        }
    }

    private void getFileList(String file_id) {
        // The show message is queued before the task is submitted, so the dialog appears before
        // any result the task can post.
        mHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
        mApp.getExecutorService().execute(new GetFileListTask(TorrentInfo.this, mHandler, file_id));
    }

    /**
     * Appends rows without clearing, so every call adds to what is already shown. A missing
     * file_type or file_name throws and clears all rows, including ones added earlier in the loop.
     */
    private void fillListView(JSONArray array) {
        int count = array.length();
        try {
            for (int i = 0; i < count; i++) {
                JSONObject json_item = array.getJSONObject(i);
                String file_type = json_item.getString("file_type");
                long file_size = 0;
                // A missing or non-numeric file_len, e.g. "abc", leaves the size at 0; the row is
                // still added with the formatted size of 0.
                try{
                    file_size = Long.parseLong(json_item.getString("file_len"));
                }catch (Exception e){

                }
                Map<String, Object> map = new HashMap<>();
                map.put("title", json_item.getString("file_name"));
                map.put("img", Utils.getIconIdentifier(this,file_type));
                map.put("size", Utils.getFileSizeFormatted(file_size));
                mDataSource.add(map);
            }
            mAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            mDataSource.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen; super still receives the item afterwards.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics pause and resume calls are paired with the activity lifecycle.
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog here closes its window before the activity goes away. Setting the
        // field to null makes any later show or hide message skip the dialog through the handler's
        // null checks.
        if (mWaitDialog != null) {
            mWaitDialog.dismiss();
        }
        mWaitDialog = null;
        super.onDestroy();
    }

}
