/*
 * Backs the app grid: each cell shows a name and an icon decoded from stored bytes, and its touch
 * listener acts as the launch control. A press shrinks the cell. Moving past a small distance, a
 * cancel or any other action grows it back without launching. A release that ends a still-active
 * press does four things in order: it stores the package name and a clicked flag in shared
 * preferences, stamps the entry's last-used date, writes the entry through the DAO, and calls the
 * activity's OpenVpn.
 */
package com.bravidor.mini.view;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravidor.mini.R;
import com.bravidor.mini.activity.MainActivity;
import com.bravidor.mini.bean.CommonApp;
import com.bravidor.mini.bean.DaoUtil;
import com.bravidor.mini.storage.file.CurrentApp;
import com.bravidor.mini.storage.file.SystemConfig;
import com.bravidor.mini.utils.IOUtils;
import com.bravidor.mini.utils.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.Date;

public class AppAdapter extends BaseAdapter {
	private MainActivity mContext;
	/**
	 * The constructor replaces this empty list with the caller's list, which is not copied, so
	 * later changes by the caller show after a data-set notification.
	 */
	private ArrayList<CommonApp> mGameList = new ArrayList<CommonApp>();
	
	public AppAdapter(MainActivity context, ArrayList<CommonApp> gameList) {
		mContext = context;
		mGameList = gameList;
	}

	@Override
	public int getCount() {
		return mGameList.size();
	}

	@Override
	public CommonApp getItem(int position) {
		return mGameList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the stored entry's id rather than its position.
		return mGameList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CommonApp pie = mGameList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.app_grid_item, null);
			holder = new ViewHolder();
			
			holder.icon = (ImageView) convertView.findViewById(R.id.app_item_icon);
			holder.name = (TextView)convertView.findViewById(R.id.app_item_name);
			
			// The holder rides on the view's tag, so a recycled view skips the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final View v = convertView;
		// A fresh listener is set on every bind and replaces the one from the view's previous row,
		// so the captured pie always matches the row now shown.
		v.setOnTouchListener(new View.OnTouchListener(){
			// Press state and down coordinates belong to this listener instance, so they last for
			// this binding only.
			boolean isPress = false;
			float x = 0.0f;
			float y = 0.0f;

			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A second DOWN during an active press is ignored, so the shrink animation
					// does not restart.
					if (!isPress) {
						x = event.getX();
						y = event.getY();
						Animation toSmall = AnimationUtils.loadAnimation(mContext, R.anim.item_big_to_small);
						v.startAnimation(toSmall);
						isPress = true;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (isPress) {
						// A move of more than 5 raw pixels on either axis from the down point undoes
						// the shrink and cancels the press, so ACTION_UP below opens nothing.
						if (Math.abs(event.getX() - x) > 5.0f || Math.abs(event.getY() - y) > 5.0f) {
							Animation toBig = AnimationUtils.loadAnimation(mContext, R.anim.item_small_to_big);
							v.startAnimation(toBig);
							isPress = false;
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					// Only a press that no move or cancel has undone reaches the launch steps, so
					// dragging across the grid opens nothing.
					if (isPress) {
						Animation toBig = AnimationUtils.loadAnimation(mContext, R.anim.item_small_to_big);
						v.startAnimation(toBig);
						isPress = false;
						AppAdapter.this.notifyDataSetInvalidated();
						// These writes come before OpenVpn, so the chosen package and the clicked
						// flag are already stored when it runs.
						SharedPreferenceUtil.saveStringParam(mContext, CurrentApp.FILE_NAME, CurrentApp.PACKAGE_NAME, pie.getPackagename()); 
						SharedPreferenceUtil.saveBooleanParam(mContext, SystemConfig.FILE_NAME, SystemConfig.IS_CLICKED_APP_ICON, true);
						pie.setLastUsedDate(new Date());
						DaoUtil.getDao(mContext).getCommonAppDao().update(pie);
						mContext.OpenVpn();
					}
					break;
				// Covers ACTION_CANCEL and any other action: the cell is restored but nothing
				// launches.
				default:
					if (isPress) {
						Animation toBig = AnimationUtils.loadAnimation(mContext, R.anim.item_small_to_big);
						v.startAnimation(toBig);
						isPress = false;
					}
					break;
				}
				// Returning true consumes every event, so this view keeps receiving MOVE and UP
				// after its DOWN.
				return true;
			}
			
		});
		
		holder.icon.setBackgroundDrawable(IOUtils.bytes2Drawable(pie.getIcon()));
		holder.name.setText(pie.getName());
		
		return convertView;
	}
	
	static class ViewHolder {
		public ImageView icon;
		public TextView name;
	}
}
