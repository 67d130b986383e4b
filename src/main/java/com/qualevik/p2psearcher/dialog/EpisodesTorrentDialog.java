/*
 * Pops up a cancellable list of torrents for one episode: tapping an entry opens its link with an
 * ACTION_VIEW intent, and a long press copies the link to the clipboard. Callers fill the list
 * with setTorrentlist and then show the dialog. Showing refreshes the adapter and, after three
 * seconds, starts a Handler loop that keeps fading a close-prompt text in and out. Dismissal stops
 * the loop and hides the text.
 */
package com.qualevik.p2psearcher.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevik.p2psearcher.DialogController;
import com.qualevik.p2psearcher.R;
import com.qualevik.p2psearcher.Utils;
import com.qualevik.p2psearcher.adapter.SearchResultAdapter;
import com.qualevik.p2psearcher.entity.BaseListEntity;
import com.qualevik.p2psearcher.entity.Torrent;

import java.util.ArrayList;

public class EpisodesTorrentDialog extends BaseDialog{
	/**
	 * Length in ms of one fade in or fade out. It is a float so that 1/mFlickerInterval evaluates
	 * to 0.00125 rather than the integer 0.
	 */
	private static final float mFlickerInterval = 800;
	/**
	 * Delay in ms between the dialog appearing and the first fade-in.
	 */
	private static final int mShowClosePromptStartTime = 3000;
	/**
	 * Step in ms between alpha updates, giving about 16 updates per 800 ms fade.
	 */
	private static final int mFadeInterval = 50;
	private static final int MSG_PROMPT_START = 0;
	private static final int MSG_SHOW_PROMPT_TEXT = 1;
	private static final int MSG_HIDE_PROMPT_TEXT = 2;
	private static final int MSG_FADE_OUT = 3;
	private static final int MSG_FADE_IN = 4;
	
	/**
	 * Same object as the base class's dialog, obtained through getDialog(); the constructor turns
	 * cancellation back on, overriding the base default.
	 */
	private Dialog mDialog;
	private TextView mClosePromptText;
	private TextView mEpisodesItemIndexText;
	private ListView mTorrentList;
	private SearchResultAdapter mAdapter;
	private ArrayList<BaseListEntity> mTorrents;
	private DialogController mDialogController;
	private Handler mHandler;
	/**
	 * Start time of the current fade phase. Alpha is computed from elapsed time rather than from a
	 * step count, so late messages do not stretch the fade.
	 */
	private long mShowHideStartTime= 0;
	
	public EpisodesTorrentDialog(Context context) {
		super(context,R.style.style_dialog);
		setContentView(R.layout.episodes_item_window_layout);
		
		mTorrents = new ArrayList<BaseListEntity>();
		mDialog = getDialog();
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(true);
		
		initView();
	}
	
	private void initView(){
		mDialogController = new DialogController(mDialog.getContext());
		mClosePromptText = (TextView) mDialog.findViewById(R.id.close_prompt);
		mEpisodesItemIndexText = (TextView) mDialog.findViewById(R.id.episodes_item_index);
		mAdapter = new SearchResultAdapter(mDialog.getContext(),mTorrents,null); 
		mTorrentList = (ListView) mDialog.findViewById(R.id.episodes_item_torrent_list);
		mTorrentList.setAdapter(mAdapter);
		
		// These listeners use mHandler, which is assigned further down in this method; they run
		// only on show or dismiss, by which time it is set.
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				// Refreshes here because setTorrentlist changes the backing list without notifying
				// the adapter.
				mAdapter.notifyDataSetChanged();
				mHandler.sendEmptyMessageDelayed(MSG_PROMPT_START, mShowClosePromptStartTime);
			}
		});
		
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Every message type is removed so that no fade chain re-arms itself after
				// dismissal, and alpha 0 makes the next show start with the prompt hidden.
				mHandler.removeMessages(MSG_PROMPT_START);
				mHandler.removeMessages(MSG_SHOW_PROMPT_TEXT);
				mHandler.removeMessages(MSG_HIDE_PROMPT_TEXT);
				mHandler.removeMessages(MSG_FADE_OUT);
				mHandler.removeMessages(MSG_FADE_IN);
				mClosePromptText.setAlpha(0);
			}
		});
		
		// 关闭提示文字循环淡入淡出
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_PROMPT_START:
					sendEmptyMessage(MSG_SHOW_PROMPT_TEXT);
					break;
				case MSG_SHOW_PROMPT_TEXT:
					mShowHideStartTime = System.currentTimeMillis();
					sendEmptyMessage(MSG_FADE_IN);
					break;
				case MSG_HIDE_PROMPT_TEXT:
					mShowHideStartTime = System.currentTimeMillis();
					sendEmptyMessage(MSG_FADE_OUT);
					break;
				case MSG_FADE_OUT:
				{
					long curTime = System.currentTimeMillis();
					float cps = 1/ mFlickerInterval;
					// Alpha falls from 1 to 0 across the phase: 400 ms in gives 1 - 400 × 0.00125
					// = 0.5. Once 800 ms have passed, a new fade-in phase starts.
					float curAlpha = 1-(curTime-mShowHideStartTime) * cps;
					mClosePromptText.setAlpha(curAlpha);
					if (curTime - mShowHideStartTime>= mFlickerInterval)
						sendEmptyMessage(MSG_SHOW_PROMPT_TEXT);
					else 
						sendEmptyMessageDelayed(MSG_FADE_OUT, mFadeInterval);
				}
					break;	
				case MSG_FADE_IN:
				{
					long curTime = System.currentTimeMillis();
					float cps = 1/ mFlickerInterval;
					// Rising counterpart: 200 ms in gives alpha 0.25. At 800 ms the chain switches
					// to fade-out, so in and out alternate until dismissal.
					float curAlpha = (curTime-mShowHideStartTime) * cps;
					mClosePromptText.setAlpha(curAlpha);
					if (curTime - mShowHideStartTime>= mFlickerInterval)
						sendEmptyMessage(MSG_HIDE_PROMPT_TEXT);
					else 
						sendEmptyMessageDelayed(MSG_FADE_IN, mFadeInterval);
				}
					break;	
				default:
					break;
				}
			};
		};
		
		mTorrentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Torrent torrent = (Torrent)mAdapter.getItem(position);
				String resLink = Utils.getResLink(torrent);

				try{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(resLink);
					intent.setData(uri);
					// An exception here, such as no installed app handling the link, shows an
					// alert instead of escaping the click handler.
					mDialog.getContext().startActivity(intent);
				}catch(Exception e){
					String dlg_title = mDialog.getContext().getString(R.string.can_not_download);
					String dlg_content = mDialog.getContext().getString(R.string.install_tip);
					mDialogController.showAlertDialog(dlg_title, dlg_content);
				}
			}
		});
		
		mTorrentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Torrent torrent = (Torrent)mAdapter.getItem(position);
				String resLink = Utils.getResLink(torrent);
				
				ClipboardManager clipboard = (ClipboardManager)view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip 	= ClipData.newPlainText("label_for_clip_from_episodes_item_dialog", resLink);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(view.getContext(), R.string.copy_link_success, Toast.LENGTH_SHORT).show();
				// Returning true consumes the long press, so the normal click does not also open
				// the link.
				return true;
			}
		});
	}
	
	public void setTorrentlist(CharSequence index, ArrayList<Torrent> torrents) {
		mEpisodesItemIndexText.setText(""+index);
		// The list is cleared and refilled rather than reassigned, because mTorrents is the list
		// that was handed to the adapter. A null argument leaves the list empty, and the change
		// appears on the next show.
		mTorrents.clear();
		if (torrents != null)
			mTorrents.addAll(torrents);
	}
	
	@Override
	public void showDialog(){
		super.showDialog();
	}

	/**
	 * Titles passed through showDialog(String) are ignored; the heading comes only from the index
	 * given to setTorrentlist.
	 */
	@Override
	public void setDialogContent(String title) {
	}
}
