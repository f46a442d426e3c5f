/*
 * Shows an About screen with the app version name and a stored user token. It also has two
 * tappable views that open web pages, sending the intent straight to the stock browser activity.
 */
package com.bravidor.mini.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravidor.mini.R;
import com.bravidor.mini.utils.AppInfo;
import com.bravidor.mini.utils.SharedPreferenceUtil;

public class AboutActivity extends BaseActivity{
	private TextView versionTxt ;
	private TextView tokenTxt;
	private RelativeLayout siteView;
	private ImageView anzhiView;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView; requesting a window feature after content is set
        // makes Android throw an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.activity_about);
        ininView();
    }
    /**
     * Both lifecycle overrides only delegate to the base class, so the analytics calls in
     * BaseActivity still run.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    }
    @Override
    protected void onPause() {
    	super.onPause();
    }
	/**
	 * Runs once from onCreate after setContentView, since every findViewById here depends on that
	 * layout. It sets up an action bar with only the back button, wires the two click targets and
	 * fills the text fields.
	 */
	private void ininView(){
		initActionBar(true, false, getString(R.string.about_title), R.drawable.actionbar_back_btn);
		versionTxt = (TextView) findViewById(R.id.about_version);
		tokenTxt = (TextView) findViewById(R.id.token);
		siteView = (RelativeLayout)findViewById(R.id.action_site);
		siteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				openSite("http://www.appvendor.example/key/");
			}
		});
		anzhiView = (ImageView)findViewById(R.id.action_anzhi);
		anzhiView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				openSite("http://apk.hiapk.com/himarket/");
			}
		});
		versionTxt.setText(AppInfo.getAppVersionName(this));
		// Reads the "token" key from the "qb_user" preference file, with "500" passed as the
		// default. Until a token is saved, the screen therefore shows "id:500".
		String token = SharedPreferenceUtil.getStringParam(this,"qb_user","token","500");
		tokenTxt.setText("id:"+token);
	}
	/**
	 * Names the stock browser activity by explicit class. If that component is missing or the
	 * launch fails, the exception is caught and a long toast asks the user to open the given
	 * address by hand.
	 */
	public void openSite(String site){
        try
        {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");    
            Uri uri = Uri.parse(site);   
            intent.setData(uri);
            intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
            startActivity(intent);
        }
        catch (Exception e)
        {
            Toast.makeText(this,"无法调用您的系统浏览器，请手动在浏览器中打开网址:"+site,Toast.LENGTH_LONG).show();
        }
    }
}
