/*
 * Builds a two-column album grid, grouped into titled sections, for a list with a pinned section
 * header. The constructor and setItemInfos flatten a list of album groups into rows of at most two
 * models. Each non-empty group also gets a section key (its theme type as a decimal string) and a
 * display name. getView inflates and sizes a two-cell row and shows a title strip on the first row
 * of each section. The scroll and pinned-header methods map row positions to sections by comparing
 * the theme type of a row's first model with those keys, using linear scans.
 */
package com.brinedor.instapage.ablum;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinedor.instapage.Utils.TCommUtil;
import com.brinedor.instapage.R;
import com.brinedor.instapage.ablum.AblumlibItemView.AblumlibItemViewLisener;
import com.brinedor.instapage.view.PinnedHeaderListView;
import com.brinedor.instapage.view.PinnedHeaderListView.PinnedHeaderAdapter;

import java.util.ArrayList;
import java.util.List;

public class TAblumListAdapter extends BaseAdapter implements OnScrollListener, PinnedHeaderAdapter{
	private static final String TAG = "TAblumListAdapter";
	private LayoutInflater mInflater;
	private Context ctx;
	private List<String> sections;
	private List<String> sectionNames;
	/**
	 * Each element is one grid row holding one or two models, in the order the groups and their
	 * items were given.
	 */
	private List<ArrayList<BTAlbumModel>> items;
	private int mLocationPosition = -1;
	private AblumlibItemViewLisener mLisener;
	private static class Holder{
		public LinearLayout lyHeader;
		public AblumlibItemView lyLeft;
		public AblumlibItemView lyRight;
	}
	
	public TAblumListAdapter(Context context,ArrayList<TAbluminfoList> infolists,AblumlibItemViewLisener lisener) {
		ctx = context;
		mLisener = lisener;
		items = new ArrayList<ArrayList<BTAlbumModel>>();
		sections = new ArrayList<String>();
		sectionNames = new ArrayList<String>();
		mInflater = LayoutInflater.from(context);
		buildItemsByInfoLists(infolists);
	}
	
	/**
	 * Rebuilds all three lists from scratch. The first entry is removed from the caller's list
	 * itself, so it never appears in the grid.
	 */
	private void buildItemsByInfoLists(ArrayList<TAbluminfoList> infolists){
		items.clear();
		sections.clear();
		sectionNames.clear();
		
		if (infolists != null && infolists.size()>0) {
			infolists.remove(0);
		}
		if (infolists != null && infolists.size()>0) {
			for (int i = 0; i < infolists.size(); i++) {
				TAbluminfoList infoList = infolists.get(i);
				
				// Groups with a zero item count add no section. A counted group whose item list is
				// null or empty still adds a section but no rows, so getPositionForSection later
				// returns -1 for it.
				if (infoList.getitemCount()>0) {
					sections.add(String.format("%d", infoList.themeType));
					sectionNames.add(infoList.getDisplayName());
					final int CELL_COLUMNS = 2;
					if (infoList.items != null && infoList.items.size()>0) {
						// Float division before the ceiling gives the row count. For example, 5
						// items gives 2.5, which rounds up to 3 rows.
						float floatrow = (float)infoList.items.size()/CELL_COLUMNS;
						int rows = (int)Math.ceil(floatrow);
						for (int j = 0;j<rows;j++) {
							ArrayList<BTAlbumModel> cellItems = new  ArrayList<BTAlbumModel>();
							for (int k=0;k<CELL_COLUMNS;k++) {
								int index = j*CELL_COLUMNS+k;
								// The final row of an odd-sized group stops here. With 5 items,
								// row 2 takes index 4 and skips index 5.
								if (index < infoList.items.size()) {
									BTAlbumModel object = infoList.items.get(index);
									cellItems.add(object);
								}
							}
							items.add(cellItems);
						}
					}
				}
			}
		}
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return  items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 // Each adapter item is a whole row list, not a single model.
		 List<BTAlbumModel> info = (List<BTAlbumModel>)getItem(position);
		 int section = getSectionForPosition(position);
		 Holder holder;
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.view_ablumstyle_cell, parent, false);
			holder = new Holder();
			holder.lyHeader = (LinearLayout)convertView.findViewById(R.id.ly_title);
			AblumlibItemView viewLeft = (AblumlibItemView)convertView.findViewById(R.id.cell_view1);
			AblumlibItemView viewRight = (AblumlibItemView)convertView.findViewById(R.id.cell_view2);
			holder.lyLeft = viewLeft;
			holder.lyRight = viewRight;
			
			viewLeft.setItemLisener(mLisener);
			viewRight.setItemLisener(mLisener);
			
			// Sizing runs only when a row is first inflated. Recycled rows keep their earlier
			// sizes.
			relayoutCellItemsView(holder);//布局模版显示区域的大小
			convertView.setTag(holder);
		}else {
			holder = (Holder)convertView.getTag();
		}
		
		// The title strip shows only on the first row of its section. If section is -1, the lookup
		// returns -1, which never equals a valid position, so the strip is hidden.
		int sectionPosition = getPositionForSection(section);
		if (sectionPosition == position) {
			holder.lyHeader.setVisibility(View.VISIBLE);
			TextView titleTextView = (TextView)holder.lyHeader.findViewById(R.id.title);
			// sectionNames is filled alongside sections, so the same index gives the matching
			// name.
			titleTextView.setText(sectionNames.get(section));
		}else {
			holder.lyHeader.setVisibility(View.GONE);
		}
		
		if (info != null) {
			setHoldViewByInfo(holder, info);
		}
		
		return convertView;
	}
	
	
	/**
	 * Rebuilds the rows first, then tells the list to redraw with the new count.
	 */
	public void setItemInfos(ArrayList<TAbluminfoList> infolists){
		buildItemsByInfoLists(infolists);
		notifyDataSetChanged();
	}
	/**
	 * 布局模版显示区域的大小
	 * @param holder
	 */
	private void relayoutCellItemsView(Holder holder){
		if (holder!=null) {
			DisplayMetrics mDisplayMetrics = ctx.getResources().getDisplayMetrics();
			float scrwidth = mDisplayMetrics.widthPixels;
			//左图显示控件的左边距
			float  w_imgdistance_left = 0.0625f*1.0f*scrwidth;
			// This first-pass width is used only to enlarge the margin below.
			float n_width = (scrwidth-3*w_imgdistance_left)/2;
			
			// margin grows by 10% of the first-pass width, which narrows the images
			float left_distance = 0.0625f*scrwidth+n_width*0.1f;
			// Three margins (left, middle and right) plus two equal cells fill the screen width.
			// On a 1080px screen: the first margin is 67.5 and n_width is 438.75. left_distance is
			// 67.5 + 43.875 = 111.375, width is 372.9375 and height is 559.4 (a 3:2
			// height-to-width ratio).
			float width = (scrwidth-3*left_distance)/2;
			float height = width*480/320;
			
			// The top margin is 10dp converted to pixels for the current density.
			float n_model_margin_top = TCommUtil.dip2px(ctx, 10.0f);
			
			//左图布局
			AblumlibItemView lyLeftLayout = holder.lyLeft;
			ImageView leftImage = (ImageView)lyLeftLayout.findViewById(R.id.imgview);
			
			// The cast requires the image's parent in the cell layout to be a RelativeLayout. The
			// cell container below must sit in a FrameLayout.
			RelativeLayout.LayoutParams lyLeftImageParams = (RelativeLayout.LayoutParams)leftImage.getLayoutParams();
			
			lyLeftImageParams.width = (int)width;
			lyLeftImageParams.height = (int)height;
			leftImage.setLayoutParams(lyLeftImageParams);
			
			//左图背景图容器
			FrameLayout.LayoutParams lyLeftParams = (FrameLayout.LayoutParams)lyLeftLayout.getLayoutParams();
			{
				int n_margin_left = (int)left_distance;
				int n_margin_top = (int)n_model_margin_top;
				lyLeftParams.setMargins(n_margin_left, n_margin_top, 0, 0);
				lyLeftLayout.setLayoutParams(lyLeftParams);
			}
			
			//右图布局
			AblumlibItemView lyrightLayout = holder.lyRight;
			ImageView rightImage = (ImageView)lyrightLayout.findViewById(R.id.imgview);
			
			RelativeLayout.LayoutParams lyrightImageParams = (RelativeLayout.LayoutParams)rightImage.getLayoutParams();
			lyrightImageParams.width = (int)width;
			lyrightImageParams.height = (int)height;
			rightImage.setLayoutParams(lyrightImageParams);
			
			//右图背景图容器
			FrameLayout.LayoutParams lyRightParams = (FrameLayout.LayoutParams)lyrightLayout.getLayoutParams();
			{
				// The right cell starts after the left margin, the left cell and the middle
				// margin. With the 1080px figures this is 111.375*2 + 372.9375 = 595.6875,
				// truncated to 595.
				int n_margin_left = (int)(left_distance*2+width);
				int n_margin_top = (int)n_model_margin_top;
				lyRightParams.setMargins(n_margin_left, n_margin_top, 0, 0);
				lyrightLayout.setLayoutParams(lyRightParams);
			}
			
		}
	}
	//cellinfo信息内容
	private void setHoldViewByInfo(Holder holder,List<BTAlbumModel>infos ){
		
		if (infos != null && holder != null) {
			// INVISIBLE rather than GONE keeps the empty right cell's space, so a lone last item
			// stays in the left column.
			holder.lyLeft.setVisibility(infos.size()>0 ? View.VISIBLE : View.INVISIBLE);
			holder.lyRight.setVisibility(infos.size()>1 ? View.VISIBLE : View.INVISIBLE);
			
			AblumlibItemView viewLeft = holder.lyLeft;
			AblumlibItemView viewRight = holder.lyRight;
			if (infos.size()>0) {
				BTAlbumModel leftObject = infos.get(0);
				viewLeft.SetDataInfo(leftObject);
			}
			if (infos.size()>1) {
				BTAlbumModel rigthObject = infos.get(1);
				viewRight.SetDataInfo(rigthObject);
			}
		}
		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Header updates are forwarded only when the scrolling list is a PinnedHeaderListView.
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);  
		}
	}

	@Override
	public int getPinnedHeaderState(int position) {
		// The incoming position is taken as one more than the adapter row. Position 0 becomes -1,
		// and the header is then gone.
		position = position -1;
		int realPosition = position;
		if (realPosition<0 || (mLocationPosition != -1 && mLocationPosition == realPosition) ) {
			return PINNED_HEADER_GONE;
		}
		
		mLocationPosition = -1;
		int section = getSectionForPosition(realPosition);
		int nextSectionPosition = getPositionForSection(section+1);
		// The header is pushed up on the last row before the next section starts. For example, if
		// section 1 begins at row 3, row 2 returns PINNED_HEADER_PUSHED_UP. The last section has
		// no next start (-1), so its header stays visible.
		if (nextSectionPosition != -1 && realPosition == nextSectionPosition-1) {
			return PINNED_HEADER_PUSHED_UP;
		}
		return PINNED_HEADER_VISIBLE;
	}

	@Override
	public void configurePinnedHeader(View header,int position,int alpha) {
		position = position -1;
		int realPosition = position;
		int section = getSectionForPosition(realPosition);
		// Guards the -1 section returned for out-of-range rows or rows with no known theme type,
		// leaving the header text unchanged.
		if (section < 0 || sectionNames == null || sectionNames.size()<= section) {
			return;
		}else {
			String title = sectionNames.get(section);
			((TextView) header.findViewById(R.id.ablum_list_header_text)).setText(title);
		}
	}

	/**
	 * Returns the first row whose first model's theme type matches the section key. It returns -1
	 * for an out-of-range section, no rows at all, or a section with no rows.
	 */
	public int getPositionForSection(int section) {
		if (section < 0 || section >= sections.size()) {
			return -1;
		}
		
		if (items == null || items.size() == 0) {
			return -1;
		}
		
		String sectionName = sections.get(section);
		for (int i = 0; i < items.size(); i++) {
			ArrayList<BTAlbumModel> cellItem = items.get(i);
			if (cellItem.size() > 0) {
				BTAlbumModel model = cellItem.get(0);
				// Formatted with "%d" to match how section keys are built, so the string
				// comparison lines up.
				String themedType = String.format("%d", model.themeType);
				if (themedType.equalsIgnoreCase(sectionName)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Maps a row back to the index of its section key by scanning the keys. It returns -1 for
	 * out-of-range rows, empty rows, or a theme type with no key.
	 */
	public int getSectionForPosition(int position) {
		if (position < 0 || position >= getCount()) {
			return -1;
		}

		ArrayList<BTAlbumModel> cellItem = items.get(position);
		if (cellItem.size() > 0) {
			BTAlbumModel model = cellItem.get(0);
			String themedType = String.format("%d", model.themeType);

			if (sections != null && sections.size() > 0) {

				for (int i = 0; i < sections.size(); i++) {
					String sectionName = sections.get(i);

					if (themedType.equalsIgnoreCase(sectionName)) {
						return i;
					}
				}
			}
		}
		return -1;
	}
}
