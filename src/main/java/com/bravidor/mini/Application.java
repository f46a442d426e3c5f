/*
 * Static state shared across screens: a main-activity running flag, the installed-app list
 * LoadingActivity fills, and a traffic counter.
 */
package com.bravidor.mini;

import android.annotation.SuppressLint;

import com.bravidor.mini.bean.CommonApp;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("UseSparseArrays") 
public class Application {
	public static boolean MainActivityRun = false;
	public static List<CommonApp> commonAppList = new ArrayList<CommonApp>();
    public static int CURRENT_TRAFFIC_COUNT =0;
}
