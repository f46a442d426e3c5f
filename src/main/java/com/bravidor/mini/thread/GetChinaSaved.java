/*
 * Background thread that fetches a byte count through NewProtocolUtil.GetChinaSaved and saves it
 * under china_save_byte in the qb_user preferences, then logs the stored value.
 */
package com.bravidor.mini.thread;

import android.content.Context;
import android.util.Log;

import com.bravidor.mini.utils.NewProtocolUtil;
import com.bravidor.mini.utils.SharedPreferenceUtil;

public class GetChinaSaved extends Thread{
	
	private Context context;
	
	public GetChinaSaved(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void run() {
		try {
			long bytes = NewProtocolUtil.GetChinaSaved(context);
			// A zero result is not written, so the previously stored count stays and is what gets
			// logged.
			if(bytes!=0){
				SharedPreferenceUtil.saveLongParam(context, "qb_user", "china_save_byte", bytes);
			}
			long stored = SharedPreferenceUtil.getLongParam(context, "qb_user", "china_save_byte");
			Log.e("china",stored+"");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
