/*
 * Fetches an AppRevision on a new thread and passes it to every registered observer.
 */
package com.bravidor.mini.observer;

import android.content.Context;

import com.bravidor.mini.bean.AppRevision;
import com.bravidor.mini.utils.NewProtocolUtil;

public class CommonAppSimpleSubject extends SimpleSubject {
    
    public void requestUpdate(final Context context) {
        new Thread(new Runnable(){
            @Override
            public void run() {
                // Observers are notified on this worker thread, so any UI work they do must be
                // posted to the main thread.
                AppRevision revision = NewProtocolUtil.getAppList(context);
                //通知消息
                CommonAppSimpleSubject.this.nofityObservers(revision);
            }
            
        }).start();
    }
}
