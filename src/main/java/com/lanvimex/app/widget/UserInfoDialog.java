/*
 * Dialog that shows R.layout.user_center_content at the top of the window, shifted down by lp.y,
 * with no dimming behind it; a touch outside the dialog cancels it.
 */
package com.lanvimex.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import com.lanvimex.app.R;

public class UserInfoDialog extends Dialog {
	
	private WindowManager.LayoutParams lp;
	public UserInfoDialog(Context context) {
		super(context,R.style.Dialog);
		
		this.setContentView(R.layout.user_center_content);
		this.setCanceledOnTouchOutside(true);
		lp= this.getWindow().getAttributes();
		lp.gravity = (Gravity.TOP);
		lp.dimAmount=0.0f;
		lp.alpha=1.0f;
		lp.y= 55;
		this.getWindow().setAttributes(lp);
	
	}


}
