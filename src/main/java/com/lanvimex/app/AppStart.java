/*
 * Start screen: it fades the layout in, converts older split cookie storage into one combined
 * cookie, warns when there is no network, and routes four login buttons through one click
 * listener. That listener tells the buttons apart by comparing view identity. Each third-party
 * branch first makes sure its helper is initialised. It then either logs in with the saved access
 * token, when the stored login type matches that service, or starts that service's authorisation,
 * and it shows the loading animation on both paths. The back key closes the screen.
 */
package com.lanvimex.app;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lanvimex.app.bean.AccessInfo;
import com.lanvimex.app.common.DoubanHelper;
import com.lanvimex.app.common.QCHelper;
import com.lanvimex.app.common.SinaWeiboHelper;
import com.lanvimex.app.common.StringUtils;
import com.lanvimex.app.common.UIHelper;

public class AppStart extends Activity 
{
	
	/**
	 * The shared click listener compares the clicked view against these references, so they must
	 * be assigned in onCreate before any click can arrive.
	 */
	private Button mLoginNormal, mLoginDouban, mLoginQQ, mLoginSina;
	
	private View loginLoading;
	/**
	 * Reassigned on every third-party click from the loading view's background, which must be an
	 * AnimationDrawable or the cast fails.
	 */
	private AnimationDrawable loadingAnimation;
	private ViewSwitcher mViewSwitcher;//用于登陆时候的数据加载提示
	private TextView mNetCheck;
	

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // The inflated root is kept so the fade-in can run on the whole layout and its children
        // can be looked up from it.
        final View view = View.inflate(this, R.layout.start, null);
        setContentView(view);
        mViewSwitcher = (ViewSwitcher) findViewById(R.id.start_view_switcher);
        loginLoading = findViewById(R.id.login_loading);
        mNetCheck = (TextView) view.findViewById(R.id.netCheckTxt);
        mLoginDouban = (Button)view.findViewById(R.id.btn_login_douban);
        mLoginQQ = (Button)view.findViewById(R.id.btn_login_qq);
        mLoginSina= (Button)view.findViewById(R.id.btn_login_sina);
        mLoginNormal= (Button)view.findViewById(R.id.btn_login_normal);
        
        // All four buttons share one listener, which dispatches on the clicked view.
        mLoginDouban.setOnClickListener(loginClickListener);
        mLoginQQ.setOnClickListener(loginClickListener);
        mLoginSina.setOnClickListener(loginClickListener);
        mLoginNormal.setOnClickListener(loginClickListener);

 		//渐变展示启动屏
        AlphaAnimation aa = new AlphaAnimation(0.3f,1.0f);
        // Opacity rises from 0.3 to 1.0 over 2000 ms, so the screen never starts fully
        // transparent.
        aa.setDuration(2000);
        view.startAnimation(aa);
        aa.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
						
			}
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}
			@Override
			public void onAnimationStart(Animation animation)
			{
				
			}
		});
        
		//检测登录信息
	    final AppContext ac = (AppContext)getApplication();
		// Migrates split cookie storage. When no combined cookie is stored but a name and value
		// are, for example name sid and value abc, it stores cookie as "sid=abc" and deletes the
		// five old keys. On the next start the name and value are gone, so the migration does not
		// repeat.
		String cookie = ac.getProperty("cookie");
		if(StringUtils.isEmpty(cookie)){
			String cookie_name = ac.getProperty("cookie_name");
			String cookie_value = ac.getProperty("cookie_value");
			if(!StringUtils.isEmpty(cookie_name) && !StringUtils.isEmpty(cookie_value)){
				cookie = cookie_name+"="+cookie_value;
				ac.setProperty("cookie", cookie);
				ac.removeProperty("cookie_domain","cookie_name","cookie_value","cookie_version","cookie_path");
			}
		}
		// Only a visible warning is shown; the login buttons still respond without a connection.
		if (!ac.isNetworkConnected()){
			mNetCheck.setVisibility(View.VISIBLE);
			mNetCheck.setText(R.string.network_not_connected);
		}
	}

	
	/**
	 * 按钮的点击事件
	 */
	private View.OnClickListener loginClickListener = new View.OnClickListener()
    {
		// The checks are separate if statements, but the four buttons are distinct views, so at
		// most one branch runs per click.
		public void onClick(View v)
		{
			if(v == mLoginNormal )
			{
				UIHelper.showLoginDialog(AppStart.this);
			}
			if(v == mLoginDouban )
			{
				// The saved access info decides between reusing a token and authorising afresh; it
				// may be null when nothing is stored.
				AppConfig cfgHelper = AppConfig.getAppConfig(v.getContext());
				AccessInfo access = cfgHelper.getAccessInfo();
				
				// The helper is initialised only when it reports null, and always before either
				// login path uses it.
				if(DoubanHelper.isDoubanNull()){
					DoubanHelper.initDouban();
				}
				
				// A stored token is reused only if it was issued for this same service; a saved
				// "qq" login, for example, still leads to Douban authorisation. When access info
				// exists, its login type must be non-null, since equals is called on it.
				if(access != null && access.getLoginType().equals("douban")){
					loadingAnimation = (AnimationDrawable) loginLoading.getBackground();
					loadingAnimation.start();
					// Flips the switcher to its next child so the loading prompt shows while the
					// helper proceeds.
					mViewSwitcher.showNext();
					DoubanHelper.login(AppStart.this, access.getAccessToken(),access.getLoginType());
				}else{
					loadingAnimation = (AnimationDrawable) loginLoading.getBackground();
					loadingAnimation.start();
					mViewSwitcher.showNext();
					DoubanHelper.authorize(AppStart.this, "豆瓣登陆 http://www.bookapp.example");
				}
			}
			if(v == mLoginQQ )
			{
				AppConfig cfgHelper = AppConfig.getAppConfig(v.getContext());
				AccessInfo access = cfgHelper.getAccessInfo();

				// Same sequence as the Douban branch: initialise if needed, then reuse a token
				// saved under login type "qq" or authorise.
				if(QCHelper.isQCNull()){
					QCHelper.initQC();
				}
				
				if(access != null && access.getLoginType().equals("qq")){
					loadingAnimation = (AnimationDrawable) loginLoading.getBackground();
					loadingAnimation.start();
					mViewSwitcher.showNext();
					QCHelper.login(AppStart.this, access.getAccessToken(),access.getLoginType());
				}else{
					loadingAnimation = (AnimationDrawable) loginLoading.getBackground();
					loadingAnimation.start();
					mViewSwitcher.showNext();
					QCHelper.authorize(AppStart.this, "QQ登录 http://www.bookapp.example");
				}
			}
			if(v == mLoginSina )
			{
				AppConfig cfgHelper = AppConfig.getAppConfig(v.getContext());
				AccessInfo access = cfgHelper.getAccessInfo();

				// Same sequence again, keyed on the login type "weibo".
				if(SinaWeiboHelper.isWeiboNull()){
					SinaWeiboHelper.initWeibo();
				}
				
				if(access != null && access.getLoginType().equals("weibo")){
					loadingAnimation = (AnimationDrawable) loginLoading.getBackground();
					loadingAnimation.start();
					mViewSwitcher.showNext();
					SinaWeiboHelper.login(AppStart.this, access.getAccessToken(),access.getLoginType());
				}else{
					loadingAnimation = (AnimationDrawable) loginLoading.getBackground();
					loadingAnimation.start();
					mViewSwitcher.showNext();
					SinaWeiboHelper.authorize(AppStart.this, "微博登陆 http://www.bookapp.example");
				}
			}
		}
    };
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back finishes the activity, and the event is still passed on to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
