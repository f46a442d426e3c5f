package com.bravidor.mini.receiver;

import android.content.Context;

// 网络变化后的处理
public interface NetChangeListener
{
	// 时间间隔：s
	public final static int timeintavel = 3;
	// 监听网络变化
	public abstract void onNetChanged(Context context, int lastNetType, int newNetType );
	
}
