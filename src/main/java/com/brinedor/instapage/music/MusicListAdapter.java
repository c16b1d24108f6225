/*
 * Feeds a music list by flattening album groups into one row list, with two parallel lists holding
 * each group's section key (its theme type as text) and its section name. Section headers come
 * from matching each row's theme type against those keys. getView shows an inline header on the
 * first row of each section, while getPinnedHeaderState, configurePinnedHeader and onScroll drive
 * the floating header of a PinnedHeaderListView. Grouped default music shows headers, and a flat
 * history or search list in the same row list hides them. Row taps and the source button find
 * their model through a row position stored as the view tag.
 */
package com.brinedor.instapage.music;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinedor.instapage.R;
import com.brinedor.instapage.Utils.ReadOptions;
import com.brinedor.instapage.ablum.TAbluminfoList;
import com.brinedor.instapage.view.PinnedHeaderListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MusicListAdapter extends BaseAdapter  implements AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {

	private static final String TAG = "MusicListAdapter";
	/**
	 * Flattened rows in display order; the positions stored as view tags index into this list, so
	 * it must match what the list currently shows.
	 */
	private List<BTMusicModel> items;

	private MusicListener lisener;

	private LayoutInflater mInflater;
	/**
	 * Starts at -1 and is only ever reset to -1 here; while it holds a row position,
	 * getPinnedHeaderState hides the pinned header for that row.
	 */
	private int mLocationPosition = -1;
	
	/**
	 * Section keys, one per kept group, in group order; index i here belongs with index i of
	 * sectionNames.
	 */
	private List<String> sections;
	
	private List<String> sectionNames;
	
	private Context ctx;
	
	//是否是默认的音乐扶梯展示。默认为YES
	private boolean isDefaultMusic = true;
	
    public MusicListAdapter(Context context) {
    	super();
    	ctx =  context;
    	items = new ArrayList<BTMusicModel>();
    	sections = new ArrayList<String>();
    	sectionNames = new ArrayList<String>();
        mInflater = LayoutInflater.from(context);
    }
    
    public MusicListAdapter(Context context, ArrayList<TAbluminfoList> infolists) {
    	super();
    	ctx =  context;
    	items = new ArrayList<BTMusicModel>();
    	sections = new ArrayList<String>();
    	sectionNames = new ArrayList<String>();
        mInflater = LayoutInflater.from(context);
    	
    	buildItemsByInfoLists(infolists);
    }
    
    /**
     * Clears and refills all three lists together so section indexes and row positions stay
     * aligned. Groups whose item count is zero add neither a section nor rows, and null models
     * inside a group are dropped. For example, a first group yielding 3 rows and a second yielding
     * 2 give rows 0–2 in section 0 and rows 3–4 in section 1.
     */
    private void  buildItemsByInfoLists(ArrayList<TAbluminfoList> infolists)
    {
    	items.clear();;
    	sections.clear();;
    	sectionNames.clear();;
    	
        if (infolists != null && infolists.size() > 0) {
        	
            for (int i = 0; i < infolists.size(); i++) {
            	TAbluminfoList infoList = infolists.get(i);
                if(infoList.getMusicItemCount() == 0)
                	continue;
               
                // Stored as the decimal text of the theme type; getSectionForPosition and
                // getPositionForSection format each row's theme type the same way to compare with
                // it.
                sections.add(String.format("%d", infoList.themeType));
                sectionNames.add(infoList.getMuiscTypeName());
                
                if(infoList.musicItems != null && infoList.musicItems.size() > 0)
                {
                	for(int j = 0; j < infoList.musicItems.size(); j++)
                	{
                		BTMusicModel btMusicModel = infoList.musicItems.get(j);
                		if(btMusicModel != null)
                		{
                			items.add(btMusicModel);
                		}
                	}
                }
            }
        }
    }
    
    public void setCellLisener(MusicListener listener) {
		lisener = listener;
	}
    

    public int getCount() {
        return items != null? items.size():0;
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     * data set.
     * @return The data at the specified position.
     */
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing, and getView then leaves the row
        // unbound.
        return (items != null && position >=0 && position < items.size())? items.get(position):null;
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return The id of the item at the specified position.
     */
    public long getItemId(int position) {
        // The id is the position itself, so ids change whenever the rows are rebuilt.
        return position;
    }
    
    /**
     * Get a View that displays the data at the specified position in the data set. You can either
     * create a View manually or inflate it from an XML layout file. When the View is inflated, the
     * parent View (GridView, ListView...) will apply layout parameters using
     * {@link AbsListView.LayoutParams} internally.
     *
     * @param position The position of the item within the adapter's data set of the item whose view
     *        we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view
     *        is non-null and of an appropriate type before using. If it is not possible to convert
     *        this view to display the correct data, this method can create a new view.
     * @param parent The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	BTMusicModel info = (BTMusicModel) getItem(position);
    	
        Holder vi = null;
        // Index into sections and sectionNames, or -1 when this row's theme type matches no
        // section key.
        int secIndex = getSectionForPosition(position);
        
        // The holder and both click listeners are made once per inflated view; recycled views
        // reuse them, so the listeners read the model from the position tag set at bind time
        // instead of capturing this position.
        if (convertView == null) {
        	convertView = mInflater.inflate(R.layout.view_music_cell, parent, false);
			vi = new Holder();
			
			vi.lyHeader = (LinearLayout)convertView.findViewById(R.id.ly_title);
			
			vi.musicCell = (RelativeLayout)convertView.findViewById(R.id.music_cell);
        	vi.lblMusicName = (TextView) convertView.findViewById(R.id.txt_title);
        	vi.lblSinger = (TextView) convertView.findViewById(R.id.txt_singer);
			
			vi.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);			
			vi. btnPlay= (Button)convertView.findViewById(R.id.btn_play);
			vi.btnExplain = (Button)convertView.findViewById(R.id.btn_explain);
			vi.lblSinger.setTextColor(Color.rgb(71, 71, 71));
			vi.btnExplain.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					BTMusicModel model = getModel(v);
					
					String supplier = model.supplier;
	    			// Shows the supplier after a localized label, then a Handler on the current
	    			// (UI) thread closes the dialog after 2000 ms.
	    			AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.CustomDialog).setMessage(ctx.getResources().getString(R.string.source_from) + supplier);
	    			final AlertDialog dialog = builder.create();
					dialog.show();
					new Handler().postDelayed(new Runnable() {	
						@Override
						public void run() {
							
							dialog.dismiss();
						}
					}, 2000);
				}
			});
			
			vi.lblMusicName.setTextColor(Color.BLACK);
			
			// A stopped row asks the listener to play and a playing row asks it to stop; other
			// states do nothing. The adapter itself does not change playerStatus, so the listener
			// must update the model and refresh the list.
			vi.musicCell.setOnClickListener(new View.OnClickListener() {
	    		
	    		@Override
	    		public void onClick(View v) {
	    			BTMusicModel model = getModel(v);
	    			
	    			if(lisener != null)
	    			{
	    				if(model.playerStatus == BTMuiscPlayStatus.BTMuiscPlayStatusStop)
	    					lisener.onPlayMusicClicked(model, "FragmentSearchOnlineMusic");
	    				else if(model.playerStatus == BTMuiscPlayStatus.BTMuiscPlayStatusPlaying)
	    					lisener.onStopMusicClicked(model, "FragmentSearchOnlineMusic");

	    			}
	    		}
	    	});
			
            // The plain tag on the row root holds the holder, while musicCell and btnExplain carry
            // row positions in their own tags.
            convertView.setTag(vi);
        } else {
            vi = (Holder) convertView.getTag();
        }
        
        // Only the first row of a section shows the inline header: with sections starting at rows
        // 0 and 3, rows 0 and 3 show it and rows 1, 2 and 4 hide it. A section of -1 maps to
        // position -1, which never matches. The else branch is needed because a recycled view may
        // arrive with the header visible.
        if(getPositionForSection(secIndex) == position)
        {
        	vi.lyHeader.setVisibility(View.VISIBLE);
        	
        	
			final TextView titleTextView = (TextView) vi.lyHeader.findViewById(R.id.title);
        	String name = sectionNames.get(secIndex);
        	titleTextView.setText(name);

        }
        else 
        {
        	vi.lyHeader.setVisibility(View.GONE);
        }
        
        // In history or search mode no row shows an inline header, whatever the check above
        // decided.
        if(!isDefaultMusic)
        	vi.lyHeader.setVisibility(View.GONE);
        
        if(info != null)
        	setHoldViewByInfo(vi, info, position);
        
        return convertView;
    }
    
    /**
     * Switches to grouped mode and rebuilds rows and sections; a null or empty input leaves the
     * list empty.
     */
    public void setItemInfos(ArrayList<TAbluminfoList> infos) {
    	
    	this.isDefaultMusic = true;
    	
    	if(items != null)
    		items.clear();
    	
        if (infos != null && infos.size() > 0) {
        	buildItemsByInfoLists(infos);
        }
        
        notifyDataSetChanged();
    }
    
    /**
     * Switches to flat mode; models are added as given, and the section lists are not rebuilt
     * because headers are hidden in this mode.
     */
    public void setHistoryAndSearchItemInfos(ArrayList<BTMusicModel> infos) {
    	
    	this.isDefaultMusic = false;
    	if(items != null)
    		items.clear();
    	
        if (infos != null && infos.size() > 0) {
        	
                items.addAll(infos);
        }
        
        notifyDataSetChanged();
    }
    
    /**
     * Returns the live list, not a copy; changes made through it show only after
     * notifyDataSetChanged.
     */
    public List<BTMusicModel> getDataList() {
    	return items;
    }
    private static class Holder {
    	public LinearLayout lyHeader; 
    	public RelativeLayout musicCell;
        public TextView lblMusicName;
        public TextView lblSinger;
        public ImageView imgIcon;
        public Button btnPlay;
        public Button btnExplain;
    }
    
    /**
     * The singer line is hidden when empty so the title stands alone, and the position goes on
     * both clickable views so getModel can find this model on a tap.
     */
    private void setHoldViewByInfo(Holder holder, BTMusicModel info, int postion)
    {
    	if(info== null || holder == null)
    		return;
    	
    	String iconUrl = info.iconUrl;
    	
    	holder.lblMusicName.setText(info.songName);
    	
    	holder.lblSinger.setText(info.singerName);
    	holder.lblSinger.setVisibility(TextUtils.isEmpty(info.singerName)?View.GONE:View.VISIBLE);
    	
    	
    	displayImageView(holder.imgIcon, iconUrl);

    	
    	holder.musicCell.setTag(postion);
    	holder.btnExplain.setTag(postion);


    	updateMusicPlayingState(holder, info);
    }
    
    /**
     * Only the playing and stopped states set the button background; any other state keeps
     * whatever a recycled view last showed.
     */
    private void updateMusicPlayingState(Holder holder, BTMusicModel model)
    {
    	if(model != null)
    	{
    		if(model.playerStatus == BTMuiscPlayStatus.BTMuiscPlayStatusPlaying)
        	{
        		holder.btnPlay.setBackgroundResource(R.drawable.btn_music_pause);
        	}
        	else if(model.playerStatus == BTMuiscPlayStatus.BTMuiscPlayStatusStop)
        	{
        		holder.btnPlay.setBackgroundResource(R.drawable.btn_music_play);
        	}
    	}
    }
    
    private static void displayImageView(final ImageView imageView, final String picUrl){
		
		// a song without an icon still passes: the loader shows the default icon for an empty address
		if(imageView == null)
			return;
		
		// The last requested address is kept under a separate tag key, apart from the plain tag
		// that holds positions elsewhere.
		final Object urlTag = imageView.getTag(R.id.image_loader_url);
		
		// Loads only when the view has no remembered address or a different one, so rebinding a
		// recycled view to the same address skips a reload.
		if(urlTag == null || (urlTag != null && !urlTag.equals(picUrl))){
			
			imageView.setTag(R.id.image_loader_url, picUrl);
			
			ImageLoader.getInstance().displayImage(	picUrl, 
					imageView,	
					ReadOptions.getListOptions(R.drawable.gr_default_music),
					null, null);
		}
		
	}
    
    /**
     * Returns null when the view has no Integer tag or the stored position is now out of range, as
     * after the list shrank.
     */
    public BTMusicModel getModel(View v)
    {
    	BTMusicModel model = null;
    	Object obj = v.getTag();
    	if(obj != null && obj instanceof Integer)
    	{
    		int postion = (Integer) obj;
    		if(postion >= 0 && postion < items.size())
    			model = items.get(postion);
    	}
    	
    	return model;
    }
    
    /**
     * Scans rows for the first whose theme type text equals the section key; -1 for an
     * out-of-range section, no rows or no match. With keys "5" and "8" and rows of theme types 5,
     * 5, 5, 8, 8, section 1 maps to row 3.
     */
    public int getPositionForSection(int section) {
    	int nPosition = -1;
    	
		if(section < 0 || section >= sections.size())
		{
			return nPosition;
		}

		if(items == null || items.size() == 0)
		{
			return nPosition;
		}
		
		String sec = sections.get(section);
		
		for(int i = 0; i < items.size(); i++) {
			BTMusicModel mdl = items.get(i);
			String s = String.format("%d", mdl.themeType);
			if (s.equalsIgnoreCase(sec)) {
				return i;
			}
		}
		
		return nPosition;
	}

	/**
	 * Reverse of getPositionForSection: in the same example, row 4 has theme type 8 and so gives
	 * section 1.
	 */
	public int getSectionForPosition(int position) {
		int nPosition = -1;
		if(position < 0 || position >= this.getCount()) return nPosition;
		BTMusicModel mdl = items.get(position);
		String s = String.format("%d", mdl.themeType);
		if(sections == null || sections.size() == 0)
		{
			return nPosition;
		}
		
		for(int i = 0; i < sections.size(); i++) {
			String sec = sections.get(i);
			if(s.equalsIgnoreCase(sec)==true) {
				nPosition = i;
				break;
			}
		}
		
		return nPosition;
	}
	
	/**
	 * In grouped mode the header is pushed up on the last row before the next section starts and
	 * is visible otherwise. With sections starting at rows 0 and 3, row 2 gives
	 * PINNED_HEADER_PUSHED_UP since 2 == 3 − 1, while row 4 has no next section (-1) and gives
	 * PINNED_HEADER_VISIBLE.
	 */
	public int getPinnedHeaderState(int position) {
		if(isDefaultMusic == false)
		{
			return PINNED_HEADER_GONE;
		}
		
		int nPosition = position;
		if(nPosition < 0) return PINNED_HEADER_GONE;
		
		// A remembered position hides the header only for that same row; any other row clears it
		// and falls through.
		if(mLocationPosition != -1) {
			if(mLocationPosition != nPosition) {
				mLocationPosition = -1;
			} else {
				return PINNED_HEADER_GONE;
			}
		}
		
		int nSection = getSectionForPosition(nPosition);
		int nNextSecPosition = getPositionForSection(nSection + 1);
		if(nNextSecPosition != -1 &&
				nPosition == nNextSecPosition - 1) {
			return PINNED_HEADER_PUSHED_UP;
		}
		
		return PINNED_HEADER_VISIBLE;
	}

	/**
	 * Writes the section name of the given row into the floating header; a row with no section
	 * leaves the previous title.
	 */
	public void configurePinnedHeader(View header, int position, int alpha) {
		int nPosition = position;
		int nSection = getSectionForPosition(nPosition);
		if(nSection < 0 || sectionNames == null || sectionNames.size() <= nSection) return;
		
		String title = sectionNames.get(nSection);
		((TextView)header.findViewById(R.id.ablum_list_header_text)).setText(title);
    }

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	/**
	 * Tells the list which row is first on screen so it can refresh its pinned header as the user
	 * scrolls.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(view instanceof PinnedHeaderListView){
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
	}
}
