/*
 * Turns a list of template groups into a sectioned grid with three columns, for a list view that
 * has a pinned header. Each group that has objects becomes a section: its themeType string goes
 * into sections, its display name into sectionNames, and its objects are cut into rows of up to
 * three that fill items. getView inflates and sizes a row once, shows the section title only on a
 * section's first row, and binds each cell's icon and JSON object; a tap hands that object to the
 * listener. Section lookups match a row's first object's themeType field against the stored
 * section keys, and the scroll callback lets the list reposition its pinned header.
 */
package com.brinedor.instapage.template;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same instance serves as data source and scroll listener; onScroll only moves the pinned
 * header if this adapter is also set as the list's scroll listener.
 */
public class TemplateListAdapter extends BaseAdapter implements AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {

	public interface TemplateListAdapterLisener {
		void onTemplateInfoClicked(JSONObject jsonObject);
	}

	private static final String TAG = "TemplateListAdapter";

	private Context ctx;
	private LayoutInflater mInflater;
	/**
	 * One entry per grid row, each holding one to three objects in display order; sections and
	 * sectionNames hold one entry per non-empty group, at matching indexes.
	 */
	private List<ArrayList<JSONObject>> items;
	private List<String> sections;
	private List<String> sectionNames;
	/**
	 * Compared in getPinnedHeaderState; while it is -1 the equality test there never hides the
	 * header.
	 */
	private int mLocationPosition = -1;
	private TemplateListAdapterLisener lisener;

	public TemplateListAdapter(Context context, ArrayList<TAbluminfoList> infolists,
							   TemplateListAdapterLisener lisenr) {
		this.ctx = context;
		this.lisener = lisenr;
		items = new ArrayList<ArrayList<JSONObject>>();
		sections = new ArrayList<String>();
		sectionNames = new ArrayList<String>();
		mInflater = LayoutInflater.from(context);
		this.buildItemsByJsonArray(infolists);
	}

	/**
	 * Rebuilds all three lists from scratch, so a second call replaces earlier content rather than
	 * appending to it. A null or empty input leaves the adapter with zero rows.
	 */
	private void buildItemsByJsonArray(ArrayList<TAbluminfoList> infolists) {
		items.clear();
		sections.clear();
		sectionNames.clear();
		if (infolists != null && infolists.size() > 0) {
			for (int i = 0; i < infolists.size(); i++) {
				TAbluminfoList infoList = infolists.get(i);
				// Groups whose count is zero add no section, so section indexes count only
				// non-empty groups.
				if (infoList.getJsonObjectCount() > 0) {
					sections.add(String.format("%d", infoList.themeType));
					sectionNames.add(infoList.getDisplayName());
					int CELL_COLUMNS = 3;
					if(infoList.jsonObjects != null && infoList.jsonObjects.size() > 0) {
						// The row count rounds up: 7 objects give 7/3 = 2.33, so 3 rows holding
						// indexes 0-2, 3-5 and 6.
						float floatrow = (float) infoList.jsonObjects.size() / (float) CELL_COLUMNS;
						int rows = (int) Math.ceil(floatrow);

						for (int j = 0; j < rows; j++) {
							ArrayList<JSONObject> cellItems = new ArrayList<JSONObject>();
							for (int k = 0; k < CELL_COLUMNS; k++) {
								int index = j * CELL_COLUMNS + k;
								if (index < infoList.jsonObjects.size()) {
									JSONObject object = infoList.jsonObjects.get(index);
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


	public int getCount() {
		return (items != null) ? items.size() : 0;
	}

	public Object getItem(int position) {
		return (items != null) ? items.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches a row's header and three image views so a recycled row skips findViewById and the
	 * relayout.
	 */
	private static class Holder {
		//用于分组标题
		public LinearLayout lyHeader;
		//用于布局图片
		public ImageView imgLeft;
		public ImageView imgCenter;
		public ImageView imgRight;
	}

	/**
	 * Reuses the holder of convertView when one is given, shows the section header only when this
	 * row is its section's first row, then fills the three cells.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		List<JSONObject> info = (List<JSONObject>) getItem(position);
		int section = getSectionForPosition(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.view_template_cell, parent, false);

			holder = new Holder();
			holder.lyHeader = (LinearLayout) convertView.findViewById(R.id.ly_title);
			holder.imgLeft = (ImageView) convertView.findViewById(R.id.imgview);
			holder.imgCenter = (ImageView) convertView.findViewById(R.id.imgview2);
			holder.imgRight = (ImageView) convertView.findViewById(R.id.imgview3);

			// Sizing and click listeners are set once per inflated view; each listener reads
			// whatever object the cell's tag holds at the moment of the click.
			relayoutCellItemsView(holder);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// For a row whose section is -1, getPositionForSection also returns -1, which never equals
		// position, so the header stays hidden.
		if (getPositionForSection(section) == position)//判断是否是该种特征的第一个位置
		{
			holder.lyHeader.setVisibility(View.VISIBLE);
			TextView titleTextView = (TextView) holder.lyHeader.findViewById(R.id.title);
			titleTextView.setText(sectionNames.get(section));
		} else {
			holder.lyHeader.setVisibility(View.GONE);
		}

		if (info != null) {
			setHoldViewByInfo(holder, info);
		}

		return convertView;

	}

	/**
	 * Public way to replace the content; notifyDataSetChanged makes the list query counts and
	 * views again.
	 */
	public void setItemInfos(ArrayList<TAbluminfoList> infos) {
		this.buildItemsByJsonArray(infos);
		this.notifyDataSetChanged();
	}

	private void relayoutCellItemsView(Holder holder) {
		if (holder != null) {
			float screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
			// Splits the screen width into four equal gaps and three equal cells at a 320:480
			// ratio; at 1080 px wide the gap is 54 and each cell 288 by 432, with the center and
			// right cells starting at 396 and 738.
			int leftMargin = (int) (1.0f * screenWidth / 20);
			float width = (screenWidth - 4 * leftMargin) / 3;
			float height = 480 * width / 320;

			RelativeLayout.LayoutParams lyLeftParams = (RelativeLayout.LayoutParams) holder.imgLeft.getLayoutParams();
			lyLeftParams.width = (int) width;
			lyLeftParams.height = (int) height;
			lyLeftParams.setMargins(leftMargin, leftMargin, 0, 0);
			holder.imgLeft.setLayoutParams(lyLeftParams);

			RelativeLayout.LayoutParams lyCenterParams = (RelativeLayout.LayoutParams) holder.imgCenter.getLayoutParams();
			lyCenterParams.width = (int) width;
			lyCenterParams.height = (int) height;
			lyCenterParams.setMargins((int) (2 * leftMargin + width), leftMargin, 0, 0);
			holder.imgCenter.setLayoutParams(lyCenterParams);

			RelativeLayout.LayoutParams lyRightParams = (RelativeLayout.LayoutParams) holder.imgRight.getLayoutParams();
			lyRightParams.width = (int) width;
			lyRightParams.height = (int) height;
			lyRightParams.setMargins((int) (3 * leftMargin + 2 * width), leftMargin, 0, 0);
			holder.imgRight.setLayoutParams(lyRightParams);

			holder.imgLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (lisener != null) {
						JSONObject jsonObject = (JSONObject) v.getTag();
						lisener.onTemplateInfoClicked(jsonObject);
					}
				}
			});

			holder.imgCenter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (lisener != null) {
						JSONObject jsonObject = (JSONObject) v.getTag();
						lisener.onTemplateInfoClicked(jsonObject);
					}
				}
			});

			holder.imgRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (lisener != null) {
						JSONObject jsonObject = (JSONObject) v.getTag();
						lisener.onTemplateInfoClicked(jsonObject);
					}
				}
			});
		}
	}


	/**
	 * Cells beyond the row's size are made INVISIBLE rather than GONE, so a short last row keeps
	 * its cells in their columns.
	 */
	private void setHoldViewByInfo(Holder holder, List<JSONObject> infos) {
		if (infos != null && holder != null) {
			holder.imgLeft.setVisibility((infos.size() > 0) ? View.VISIBLE : View.INVISIBLE);
			holder.imgCenter.setVisibility((infos.size() > 1) ? View.VISIBLE : View.INVISIBLE);
			holder.imgRight.setVisibility((infos.size() > 2) ? View.VISIBLE : View.INVISIBLE);
			if (infos.size() > 0) {
				JSONObject jsonObject = infos.get(0);
				// A missing icon key leaves the empty string, which displayImageView treats as no
				// image and answers with the placeholder.
				String icon = "";
				try {
					icon = jsonObject.getString("icon");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				displayImageView(holder.imgLeft,
						icon,
						R.drawable.small_image_holder_listpage);
				// This tag is the object the click listener passes to onTemplateInfoClicked.
				holder.imgLeft.setTag(jsonObject);
			}
			if (infos.size() > 1) {
				JSONObject jsonObject = infos.get(1);
				String icon = "";
				try {
					icon = jsonObject.getString("icon");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				displayImageView(holder.imgCenter,
						icon,
						R.drawable.small_image_holder_listpage);
				holder.imgCenter.setTag(jsonObject);
			}
			if (infos.size() > 2) {
				JSONObject jsonObject = infos.get(2);
				String icon = "";
				try {
					icon = jsonObject.getString("icon");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				displayImageView(holder.imgRight,
						icon,
						R.drawable.small_image_holder_listpage);
				holder.imgRight.setTag(jsonObject);
			}
		}
	}

	/**
	 * Keeps the last requested URL under its own tag key, so a recycled view asked for the same
	 * URL is not loaded again.
	 */
	private static void displayImageView(ImageView imageView, String picUrl, int loadingDrawableId) {
		if (imageView != null && picUrl != null && picUrl.length() > 0) {
			Object urlTag = imageView.getTag(R.id.image_loader_url);
			if (urlTag == null || (urlTag != null && !urlTag.equals(picUrl))) {
				imageView.setTag(R.id.image_loader_url, picUrl);
				ImageLoader.getInstance().displayImage(picUrl, imageView,
						ReadOptions.getListOptions(loadingDrawableId),
						null, null);
			}
		} else if (imageView != null) { // no icon: don't keep a recycled cell's image
			// Cancelling the pending load keeps a late download from replacing the placeholder.
			ImageLoader.getInstance().cancelDisplayTask(imageView);
			imageView.setTag(R.id.image_loader_url, null);
			imageView.setImageResource(loadingDrawableId);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Each scroll event passes the first visible row to the list so it can restyle its pinned
	 * header.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}

	}

	/**
	 * Chooses how the list draws the pinned header for the top row: hidden for a negative
	 * position, pushed up when the row is the last one before the next section starts, otherwise
	 * visible. With sections starting at rows 0 and 3, row 2 returns PINNED_HEADER_PUSHED_UP.
	 */
	public int getPinnedHeaderState(int position) {
		int realPosition = position;
		if (realPosition < 0 || (mLocationPosition != -1 && mLocationPosition == realPosition)) {
			return PINNED_HEADER_GONE;
		}
		mLocationPosition = -1;

		int section = getSectionForPosition(realPosition);
		int nextSectionPosition = getPositionForSection(section + 1);
		if (nextSectionPosition != -1 && realPosition == nextSectionPosition - 1) {
			return PINNED_HEADER_PUSHED_UP;
		}
		return PINNED_HEADER_VISIBLE;
	}

	/**
	 * Sets the pinned title from the section of the given row; when the section is -1 the header
	 * keeps its previous text.
	 */
	public void configurePinnedHeader(View header, int position, int alpha) {
		int realPosition = position;
		int section = this.getSectionForPosition(realPosition);
		String title;
		if (section >= 0 && sectionNames != null && sectionNames.size() > section) {
			title = sectionNames.get(section);
			TextView headerTitleTextView = (TextView) header.findViewById(R.id.ablum_list_header_text);
			headerTitleTextView.setText(title);
		}
	}

	/**
	 * Scans rows from the top and returns the first whose leading object's themeType, formatted as
	 * a decimal string, equals the section's key, ignoring case. Returns -1 when the index is out
	 * of range or no row matches; each call is linear in the row count.
	 */
	public int getPositionForSection(int section) {
		if ((section < 0) || (section >= sections.size())) {
			return -1;
		}

		if (items == null || items.size() == 0) {
			return -1;
		}

		String sectionName = sections.get(section);

		for (int i = 0; i < items.size(); i++) {
			ArrayList<JSONObject> cellItem = items.get(i);
			if (cellItem.size() > 0) {
				JSONObject model = cellItem.get(0);
				String themedType = "";
				try {
					themedType = String.format("%d", model.get("themeType"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (themedType.equalsIgnoreCase(sectionName)) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Reverse of getPositionForSection: formats the row's first object's themeType and returns the
	 * index of the matching key. A row maps to its group's section only if its objects carry the
	 * same themeType as their group.
	 */
	public int getSectionForPosition(int position) {
		if ((position < 0) || (position >= this.getCount())) {
			return -1;
		}

		ArrayList<JSONObject> cellItem = items.get(position);
		if (cellItem.size() > 0) {
			JSONObject model = cellItem.get(0);
			String themedType = "";
			try {
				themedType = String.format("%d", model.get("themeType"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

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
