/*
 * Reports growth in the server-side saved-bytes total to observers. requestSaveData starts a
 * thread that first makes sure the client is activated, trying up to three times, then fetches the
 * total and compares it with the last stored "save_byte" value. Only a larger value is passed to
 * observers and then stored as the new baseline.
 */
package com.bravidor.mini.observer;

import android.content.Context;

import com.bravidor.mini.business.VpnManage;
import com.bravidor.mini.utils.NewProtocolUtil;
import com.bravidor.mini.utils.SharedPreferenceUtil;

public class SaveDataSubject extends SimpleSubject {
    
    public void requestSaveData(final Context context) {
        new GetUserSave(context).start();
    }
    
    class GetUserSave extends Thread {
        private Context context;
        private VpnManage vpnManage;
        private long curSaveData;
        
        public GetUserSave(Context context) {
            this.context = context;
            
            // The baseline is read when the thread is built, before it runs, and defaults to 0.
            this.curSaveData = SharedPreferenceUtil.getLongParam(context, "qb_user", "save_byte", 0L);
            this.vpnManage = new VpnManage(context);
        }
        
        @Override
        public void run() {
            try {
                if(!vpnManage.hasActivated()){
                    // count starts at 3, so activate runs at most three times: after the third
                    // failure --count reaches 0 and the loop ends.
                    int count = 3;//try 3 times to activate
                    do {
                        if(vpnManage.activate()) {
                            break;
                        }
                    } while (--count != 0);
                    // count is still nonzero only when a break happened, so 0 means all three
                    // attempts failed.
                    if(count == 0) return;
                }
                
                if(vpnManage.hasActivated()){
                    long newSaveData = NewProtocolUtil.GetUserSaved(context);
                    // Equal or smaller totals are ignored: with 500 stored, a server value of 400
                    // sends nothing.
                    if(newSaveData > curSaveData) {
                        //通知消息
                        SaveDataSubject.this.nofityObservers(newSaveData);
                        // The baseline is saved only after observers have been notified.
                        SharedPreferenceUtil.saveLongParam(context, "qb_user", "save_byte", newSaveData);
                    }
                }
               
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
    }
    
}
