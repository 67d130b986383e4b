/*
 * Feeds a list with mixed search results, drawing each entry as one of three row layouts: an
 * episodes card, a single torrent row, or a label header that can't be clicked. getView picks the
 * layout through getItemViewType, and each row builder inflates its layout once, caches the child
 * views in a holder stored as the view's tag, then rebinds the data on every call. Episode cards
 * show description and starring text cut to a length limit; tapping a text or the fold controller
 * switches between cut and full text. adjustController keeps the controller icon in step, using a
 * FolderViewTag on each text view and a Boolean tag on the controller. Each card also gets a strip
 * of per-episode cells whose clicks go to the supplied listener, and detached cells sit in a
 * shared pool for reuse across cards.
 */
package com.qualevik.p2psearcher.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualevik.p2psearcher.R;
import com.qualevik.p2psearcher.Utils;
import com.qualevik.p2psearcher.entity.BaseListEntity;
import com.qualevik.p2psearcher.entity.Episodes;
import com.qualevik.p2psearcher.entity.Label;
import com.qualevik.p2psearcher.entity.Torrent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class SearchResultAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Held by reference, so changes to the caller's list show after notifyDataSetChanged; every
     * position indexes straight into it.
     */
    private ArrayList<BaseListEntity> mData;
    /**
     * May be null; episode cell clicks are then ignored.
     */
    private OnEpisodesItemClickedListener mOnEpisodesItemClickedListener;

    public SearchResultAdapter(Context context,ArrayList<BaseListEntity> data,OnEpisodesItemClickedListener l){
        mOnEpisodesItemClickedListener=l;
        mData=data;
        mInflater=LayoutInflater.from(context);
    }
    public int getCount() {
        return mData.size();
    }

    /**
     * A position out of range is caught and yields null instead of throwing.
     */
    public Object getItem(int position) {
        Object o=null;
        try{
            o=mData.get(position);
        }catch(Exception e){
        }
        return o;
    }

    /**
     * Every row reports id 0, so ids can't tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    public static final int VIEW_TYPE_EPISODES=0;
    public static final int VIEW_TYPE_TORRENT=1;
    public static final int VIEW_TYPE_LABEL=2;

    @Override
    public int getViewTypeCount() {
        // Must equal the number of VIEW_TYPE constants, since ListView only passes a convertView
        // back to rows of the same type; that is what makes the holder casts in the row builders
        // hold.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Stays -1 for an entity that is none of the three known classes.
        int type = -1;
        BaseListEntity entity=mData.get(position);
        if(entity instanceof Episodes){
            type=VIEW_TYPE_EPISODES;
        }else if(entity instanceof Torrent){
            type=VIEW_TYPE_TORRENT;
        }else if(entity instanceof Label){
            type=VIEW_TYPE_LABEL;
        }

        return type;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        View view=null;
        int type=getItemViewType(position);
        switch(type){
            case VIEW_TYPE_EPISODES:
                view=getepisodesView(position,convertView,parent);
                break;
            case VIEW_TYPE_TORRENT:
                view=getTorrentView(position,convertView,parent);
                break;
            case VIEW_TYPE_LABEL:
                view=getLabelView(position,convertView,parent);
                break;
        }
        return view;
    }
    /**
     * Builds or rebinds an episodes card: when no recycled view is given it inflates
     * list_episodes_cell and caches its children, then refreshes every field, since a recycled
     * card still shows its previous item's data.
     */
    private View getepisodesView(int position, View convertView, ViewGroup parent){
        ViewHolderEpisodes vhe;
        Episodes eps=(Episodes)mData.get(position);
        if(convertView==null){
            vhe=new ViewHolderEpisodes();
            convertView=mInflater.inflate(R.layout.list_episodes_cell, parent,false);
            convertView.setTag(vhe);
            vhe.episodesName=(TextView)convertView.findViewById(R.id.episodes_name);
            vhe.episodesDesc=(TextView)convertView.findViewById(R.id.episodes_desc);
            vhe.episodesState=(TextView)convertView.findViewById(R.id.episodes_state);
            vhe.episodesStarring=(TextView)convertView.findViewById(R.id.episodes_starring);
            vhe.folderController=(RelativeLayout)convertView.findViewById(R.id.fold_controller);
            vhe.folderControllerIcon=(ImageView)convertView.findViewById(R.id.fold_controller_icon);
            vhe.episodesItemList=(LinearLayout)convertView.findViewById(R.id.episodes_item_list);
            vhe.episodesUpdateState=(TextView)convertView.findViewById(R.id.episodes_update_state);
            vhe.episodesLastItemFirstAddedTime=(TextView)convertView.findViewById( R.id.last_update_time);
            // Only starring and description take part in folding; adjustController and both click
            // listeners loop over this list.
            vhe.addNeedFoldView(vhe.episodesStarring);
            vhe.addNeedFoldView(vhe.episodesDesc);
        }else{
            vhe=(ViewHolderEpisodes)convertView.getTag();
        }
        vhe.episodesName.setText(eps.getEpisodesName());
        // Each bind starts folded with a fresh tag, so a recycled card never keeps the previous
        // item's unfolded state; the description is cut at 40 characters, starring at 20.
        FolderViewTag fvt_desc=new FolderViewTag(true,eps.getEpisodesDesc(),40);
        vhe.episodesDesc.setTag(fvt_desc);
        vhe.episodesDesc.setText(getSubString(fvt_desc));
        vhe.episodesState.setText(eps.getStrEpisodesState());

        FolderViewTag fvt_star=new FolderViewTag(true,eps.getEpisodesStarring(),20);
        vhe.episodesStarring.setTag(fvt_star);
        vhe.episodesStarring.setText(getSubString(fvt_star));

        String last_update_time = eps.getEpisodesItemFiristAddedTime();
        // Keeps the first ten characters, the yyyy-MM-dd date part, so the string needs at least
        // that many.
        if(last_update_time!=null)
            vhe.episodesLastItemFirstAddedTime.setText(last_update_time.substring(0,10));
        else
            vhe.episodesLastItemFirstAddedTime.setText("unknown");

        // Fills the update-state string resource with the current and total episode counts.
        String eus = convertView.getContext().getString(R.string.episodes_update_state,eps.getEpisodesCurrentCount(),eps.getEpisodesTotalCount());
        vhe.episodesUpdateState.setText(eus);

        fillEpisodesItemView(eps, vhe);

        bindEpisodesViewEvent(position, vhe);

        // Must run after the tags above are set, because it reads the FolderViewTag from each
        // foldable view.
        adjustController(vhe);
        return convertView;
    }

    /**
     * Rebuilds the strip of episode cells: one 70dp cell per map key, labelled with the key and
     * carrying that key's torrent list as its tag for the click callback.
     */
    private void fillEpisodesItemView(Episodes eps, ViewHolderEpisodes vhe) {
        Map<Integer, ArrayList<Torrent>> episodesItems = eps.getEpisodesItem();
        // Detaching the old cells clears their parent, which is what lets getFreeEpisodesItem hand
        // them out again below.
        vhe.episodesItemList.removeAllViews();
        int max_key=eps.getEpisodesCurrentCount();
        if(episodesItems!=null){

            for(int key:episodesItems.keySet()){
                ArrayList<Torrent> episodesItem = episodesItems.get(key);
                RelativeLayout rl;
                // Reuses a pooled cell that is no longer attached to any list, or inflates a new
                // one when none is free.
                View freeEpisodesItem = getFreeEpisodesItem();
                if(freeEpisodesItem==null) {
                    rl = (RelativeLayout) mInflater.inflate(R.layout.episodes_item_tmp, vhe.episodesItemList, false);
                }else{
                    rl = (RelativeLayout)freeEpisodesItem;
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utils.dip2px(mInflater.getContext(), 70),
                        LinearLayout.LayoutParams.MATCH_PARENT);
                int ly=0,ry=0,margins=Utils.dip2px(mInflater.getContext(), 4);
                // With 4dp spacing, key 0 gets only a right margin, the key equal to the current
                // count only a left margin, and every other key both, so inner neighbours end up
                // 8dp apart.
                if(key==0){
                    ry=margins;
                }else if(key==max_key){
                    ly=margins;
                }else{
                    ly=ry=margins;
                }
                layoutParams.setMargins(ly, 0, ry, 0);
                TextView tv = (TextView) rl.findViewById(R.id.ep_item_index);
                tv.setText(key+"");
                tv.setTag(episodesItem);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<Torrent> episodesItem = (ArrayList<Torrent>)v.getTag();
                        if(mOnEpisodesItemClickedListener!=null)
                            mOnEpisodesItemClickedListener.onEpisodesItemClicked(((TextView) v).getText(), episodesItem);

                    }
                });

                View isNewView=rl.findViewById(R.id.is_new);

                // A cell is marked new only if its first torrent was added on the same date as the
                // episodes' first-added time and that date is under three days old in the current
                // year; the two fallback dates differ, so when both times are missing the mark
                // stays hidden.
                String uptime=eps.getEpisodesItemFiristAddedTime();
                if(uptime==null)
                    uptime="2006-06-06";
                else
                    uptime=uptime.substring(0,10);
                // Requires each key's torrent list to hold at least one torrent.
                String addtime=episodesItem.get(0).getEpisodeTimeStr();
                if(addtime==null)
                    addtime="1986-12-22";
                else
                    addtime=addtime.substring(0,10);
                int markUpdateDayCount=3;
                SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
                Calendar tod_c=Calendar.getInstance();
                Calendar up_c=Calendar.getInstance();
                Date d=null;
                try {
                    d=format.parse(uptime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if(d!=null){
                    up_c.setTime(d);

                    // Example: today is day 100 of the year and the update date is day 98, a
                    // difference of 2, so the mark shows; for day 97 the difference is 3 and it
                    // stays hidden. A date from another year fails the year check.
                    if(uptime.equals(addtime) && (tod_c.get(Calendar.DAY_OF_YEAR)-up_c.get(Calendar.DAY_OF_YEAR))<markUpdateDayCount && tod_c.get(Calendar.YEAR)==up_c.get(Calendar.YEAR)){
                        isNewView.setVisibility(View.VISIBLE);
                    }else{
                        isNewView.setVisibility(View.INVISIBLE);
                    }
                }else{
                    isNewView.setVisibility(View.INVISIBLE);
                }
                // Inserting at index 0 puts each new cell before the earlier ones, so the last key
                // iterated sits first in the strip.
                vhe.episodesItemList.addView(rl,0,layoutParams);
                // Every placed cell joins the shared pool, but it is only handed out again once
                // detached.
                mEpisodesitems.add(rl);
            }
        }
    }

    /**
     * Torrent row: name, an icon looked up from the torrent type, and the resource type text, all
     * rebound on each call.
     */
    private View getTorrentView(int position, View convertView, ViewGroup parent){
        ViewHolderTorrent vht;
        Torrent tr=(Torrent)mData.get(position);
        if(convertView==null){
            vht=new ViewHolderTorrent();
            convertView=mInflater.inflate(R.layout.list_cell, parent,false);
            convertView.setTag(vht);
            vht.torrentName=(TextView)convertView.findViewById(R.id.title);
            vht.torrentIcon=(ImageView)convertView.findViewById(R.id.img);
            vht.resType=(TextView)convertView.findViewById(R.id.resource_type);
        }else{
            vht=(ViewHolderTorrent)convertView.getTag();
        }
        vht.torrentName.setText(tr.getInfoName());
        vht.torrentIcon.setImageResource(Utils.getIconIdentifier(mInflater.getContext(),tr.getType()));
        vht.resType.setText(tr.getResourceType());
        return convertView;
    }
    private View getLabelView(int position, View convertView, ViewGroup parent){
        ViewHolderLabel vhl;
        Label lb=(Label)mData.get(position);
        if(convertView==null){
            vhl=new ViewHolderLabel();
            convertView=mInflater.inflate(R.layout.layout_label, parent,false);
            convertView.setTag(vhl);
            vhl.labelText=(TextView)convertView.findViewById(R.id.label_text);
        }else{
            vhl=(ViewHolderLabel)convertView.getTag();
        }
        vhl.labelText.setText(lb.getLabelText());
        return convertView;
    }
    /**
     * Listeners are created anew on each bind and replace those left from the card's previous
     * item.
     */
    private void bindEpisodesViewEvent(int position, ViewHolderEpisodes vhe) {
        for(TextView tv:vhe.getNeedFoldViews()){
            tv.setOnClickListener(new FolderViewOnClickListener(vhe));
        }
        vhe.folderController.setOnClickListener(new FolderControllerOnClickListener(vhe));
    }

    /**
     * Stores the fold state in the view's tag and shows either the cut or the full text, then
     * refreshes the controller icon; a view without a tag is left untouched.
     */
    private void folderTextView(ViewHolderEpisodes vhe,TextView needFoldView, boolean fold) {
        FolderViewTag fvt = ((FolderViewTag)needFoldView.getTag());
        if(fvt!=null){
            fvt.setFolded(fold);
            if(fold){
                needFoldView.setText(getSubString(fvt));
            }else{
                needFoldView.setText(fvt.getText());
            }
            adjustController(vhe);
        }
    }

    /**
     * Example with max 40: a 50-character text becomes its first 40 characters plus "..."; a
     * 30-character text comes back whole. A null tag yields a placeholder string.
     */
    private String getSubString(FolderViewTag fvt) {
        String s="ERROR...";
        if(fvt!=null){
            int str_len=fvt.getText().length();
            int max_len=fvt.getMaxLength();
            int i=max_len>str_len?str_len:max_len;
            StringBuffer subf=new StringBuffer();
            subf.append(fvt.getText().substring(0, i));
            if(str_len>max_len){
                subf.append("...");
            }
            s=subf.toString();
        }
        return s;
    }

    /**
     * Picks the controller icon: "more" if any non-ignored view is folded, no icon when every view
     * is short enough to be ignored, otherwise "less". The result goes into the controller's tag,
     * where FolderControllerOnClickListener reads it.
     */
    private void adjustController(ViewHolderEpisodes vhe) {
        boolean hasFoldedView = false;
        int ignored_count=0;
        for(TextView tv:vhe.getNeedFoldViews()){
            FolderViewTag fvt = ((FolderViewTag)tv.getTag());
            hasFoldedView=fvt.isFolded()&&!fvt.isIgnored();
            if(hasFoldedView){
                break;
            }
            // The count only reaches its full total when the loop runs to the end, which is the
            // only case where it is used.
            if(fvt.isIgnored()){
                ignored_count++;
            }
        }
        if(hasFoldedView){//has folded view
            vhe.folderControllerIcon.setImageResource(R.drawable.details_details_more);
        }else{//has no folded view
            if(vhe.getNeedFoldViews().size()==ignored_count){
                vhe.folderControllerIcon.setImageResource(0);
            }else{
                vhe.folderControllerIcon.setImageResource(R.drawable.details_details_less);
            }
        }
        vhe.folderController.setTag(hasFoldedView);
    }
    /**
     * Cached child views of one episodes card, kept as the card's tag so findViewById runs only
     * when the card is inflated.
     */
    class ViewHolderEpisodes{
        private TextView episodesDesc;
        private LinearLayout episodesItemList;
        private RelativeLayout folderController;
        private TextView episodesLastItemFirstAddedTime;
        private TextView episodesUpdateState;
        private TextView episodesStarring;
        private TextView episodesState;
        private TextView episodesName;
        private ImageView folderControllerIcon;
        private ArrayList<TextView> needFoldViews = new ArrayList<>();
        public void addNeedFoldView(TextView tv){
            needFoldViews.add(tv);
        }
        public ArrayList<TextView> getNeedFoldViews(){
            return needFoldViews;
        }
    }
    class ViewHolderTorrent{
        private TextView torrentName;
        private TextView resType;
        private ImageView torrentIcon;
    }
    class ViewHolderLabel{
        private TextView labelText;
    }
    class FolderControllerOnClickListener implements View.OnClickListener{
        private ViewHolderEpisodes mVhe;

        FolderControllerOnClickListener(ViewHolderEpisodes vhe){
            mVhe=vhe;
        }

        @Override
        public void onClick(View v) {
            // A true tag means some view is folded, so every foldable view is unfolded; otherwise
            // all are folded. A missing tag counts as folded.
            boolean folded = v.getTag()==null?true:(Boolean)v.getTag();
            for(TextView tv : mVhe.getNeedFoldViews()){
                folderTextView(mVhe, tv, !folded);
            }
        }

    }
    class FolderViewOnClickListener implements View.OnClickListener{
        private ViewHolderEpisodes mVhe;

        FolderViewOnClickListener(ViewHolderEpisodes vhe){
            mVhe=vhe;
        }

        @Override
        public void onClick(View v) {
            TextView est = (TextView)v;
            FolderViewTag fvt = ((FolderViewTag)v.getTag());
            // Toggles just the tapped view, treating a missing tag as folded.
            boolean folded = fvt==null?true:fvt.isFolded();
            folderTextView(mVhe,est, !folded);

        }

    }
    /**
     * Fold state of one text view, along with its full text and length limit.
     */
    class FolderViewTag{
        private boolean isFolded=true;
        private String text="";
        private int maxLength;
        private boolean ignored=false;

        public boolean isIgnored() {
            return ignored;
        }

        public FolderViewTag(boolean folded,String text,int max){
            this.isFolded=folded;
            this.text=text;
            this.maxLength=max;
            // Text no longer than the limit is marked ignored: it is never cut and never counts as
            // folded. The text must be non-null, since its length is read here.
            if(max>=text.length()){
                this.ignored=true;
            }
        }
        public void setFolded(boolean folded){
            this.isFolded=folded;
        }
        public boolean isFolded(){
            return isFolded;
        }
        public void setText(String text){
            this.text=text;
        }
        public String getText(){
            return this.text;
        }
        public void setMaxLength(int max){
            this.maxLength=max;
        }
        public int getMaxLength(){
            return this.maxLength;
        }

    }
    /**
     * Returning false makes ListView ask isEnabled for each row.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Label rows serve as headers and can't be selected or clicked.
        return getItemViewType(position)!=VIEW_TYPE_LABEL;
    }

    public interface OnEpisodesItemClickedListener{
        public void onEpisodesItemClicked(CharSequence index,ArrayList<Torrent> item);
    }

    /**
     * Pool of episode cells shared across all cards of this adapter.
     */
    private ArrayList<View> mEpisodesitems=new ArrayList<>();
    /**
     * Removes and returns the first pooled cell that has no parent, or null when every pooled cell
     * is still attached.
     */
    private View getFreeEpisodesItem(){
        View v =null;
        for(Iterator<View> i = mEpisodesitems.iterator();i.hasNext();){
            v=i.next();
            if(v.getParent()==null){
                mEpisodesitems.remove(v);
                return v;
            }
        }
        return null;
    }
    /**
     * When run, scrolls the given horizontal scroll view fully to its right edge.
     */
    class ScrollRunnable implements Runnable {
        private HorizontalScrollView mSv;

        ScrollRunnable(HorizontalScrollView sv){
            mSv=sv;
        }

        @Override
        public void run() {
            mSv.fullScroll(View.FOCUS_RIGHT);
        }
    }
}
