/*
 * Centred loading dialog that inflates R.layout.loadingdialog with the Dialog style and keeps a
 * reference to its text view. Callers can then change the message through setLoadText at any time
 * after construction.
 */
package com.lanvimex.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvimex.app.R;

public class LoadingDialog extends Dialog {
	private Context mContext;
	private TextView loadtext;
	private LayoutInflater inflater;
	private WindowManager.LayoutParams lp;
	public LoadingDialog(Context context) {
		super(context,R.style.Dialog);
		mContext =context;
		inflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view=inflater.inflate(R.layout.loadingdialog, null);
		loadtext=(TextView)view.findViewById(R.id.loading_text);
		this.setContentView(view);
		// The window attributes are edited in place and written back with setAttributes; dimAmount
		// 0 leaves the screen behind the dialog at full brightness.
		lp= this.getWindow().getAttributes();
		lp.gravity = (Gravity.CENTER);
		lp.dimAmount=0.0f;
		lp.alpha=1.0f;
		this.getWindow().setAttributes(lp);
	}
	public void setLoadText(String str){
		loadtext.setText(str);
	}
}
