/*
 * Full-screen image viewer: a worker thread downloads the img_url extra through
 * BitmapManager.downloadBitmap and hands the bitmap to a Handler on the UI thread, which sets it
 * and moves the switcher on from the progress view. Any failure closes the activity with a toast,
 * and tapping the image closes it too.
 */
package com.lanvimex.app.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.lanvimex.app.R;
import com.lanvimex.app.common.BitmapManager;
import com.lanvimex.app.common.UIHelper;

/**
 * 大图预览：加载时显示进度，加载完显示图片，点击图片关闭
 */
public class ImageDialog extends BaseActivity {

	private ViewSwitcher mViewSwitcher;
	private ImageView mImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_dialog);
		mViewSwitcher = (ViewSwitcher) findViewById(R.id.imagedialog_view_switcher);
		mImage = (ImageView) findViewById(R.id.imagedialog_image);
		mImage.setOnClickListener(UIHelper.finish(this));

		final String imgURL = getIntent().getStringExtra("img_url");
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// what is always 1, so a null bitmap from a failed download or decode is what
				// routes to the failure branch.
				if (msg.what == 1 && msg.obj != null) {
					mImage.setImageBitmap((Bitmap) msg.obj);
					// Called once, after the bitmap is set, so the image is never revealed empty.
					mViewSwitcher.showNext();
				} else {
					UIHelper.ToastMessage(ImageDialog.this, R.string.msg_load_image_fail);
					finish();
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				// downloadBitmap always fetches over the network, ignoring any existing cache
				// file, and overwrites that file as a side effect.
				msg.obj = BitmapManager.downloadBitmap(ImageDialog.this, imgURL);
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}.start();
	}
}
