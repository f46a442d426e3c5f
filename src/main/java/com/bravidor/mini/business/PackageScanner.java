/*
 * Lists installed apps that are not system apps and not this app itself, either as PackageInfo
 * objects or as package names in the same order.
 */
package com.bravidor.mini.business;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

public class PackageScanner {
    protected Context mContext;

    public PackageScanner(Context context) {
        mContext = context;
    }

    /**
     * 获取普通程序
     * @return
     */
    public ArrayList<PackageInfo> getAppList() {
        ArrayList<PackageInfo> packages = new ArrayList<PackageInfo>();
        // Flags of 0 ask for basic package data only, which is enough for the name and
        // applicationInfo flags.
        List<PackageInfo> info = mContext.getPackageManager().getInstalledPackages(0);
        for(int i = 0; i < info.size(); i++ ){
            PackageInfo pinfo = info.get(i);
            // Bitmask test: any package whose flags include FLAG_SYSTEM gives a nonzero result and
            // is left out.
            if ((pinfo.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM) == 0){
                //非系统程序
                if (!pinfo.packageName.equals(mContext.getPackageName())) {
                    packages.add(pinfo);
                }
            }
        }
        return packages;
    }

    /**
     * 获得普通程序的包名列表
     * @return
     */
    public ArrayList<String> getPackageNameList(){
    	ArrayList<String> plist = new ArrayList<String>();
    	ArrayList<PackageInfo> packages = getAppList();
    	for (PackageInfo pinfo:packages) {
			plist.add(pinfo.packageName);
		}
    	return plist;
    }
}
