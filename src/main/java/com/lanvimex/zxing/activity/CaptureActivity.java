/*
 * Scans book barcodes from camera preview frames. onResume opens the camera and sets this activity
 * as its preview callback, onPause releases it, and surfaceCreated attaches the preview surface.
 * Each frame is decoded as EAN-13, and a code with an ISBN prefix starts a lookup on a worker
 * thread whose result comes back through a Handler. The searching flag stops decoding during a
 * lookup and stays set while the add-book screen is open, until onActivityResult clears it.
 */
package com.lanvimex.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.lanvimex.app.AppContext;
import com.lanvimex.app.AppException;
import com.lanvimex.app.R;
import com.lanvimex.app.bean.DoubanBook;
import com.lanvimex.app.common.StringUtils;
import com.lanvimex.app.common.UIHelper;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫描图书条码：把相机预览帧按 EAN-13 解码，用 ISBN 查到图书后打开推书页面，
 * 推书成功后带着结果回到书单。不是 ISBN 或查不到的书给出提示，继续扫描
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private MultiFormatReader multiFormatReader;
	/**
	 * Read from the intent with a default of 0 and passed on to the add-book screen.
	 */
	private int cur_booklist_id;
	/**
	 * 正在查询一本书时为 true，其间的预览帧不再解码
	 */
	private boolean searching;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capturez);
		cur_booklist_id = getIntent().getIntExtra("booklist_id", 0);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Limiting the hints to EAN-13 stops the reader from trying other formats on every frame.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.EAN_13));
		multiFormatReader = new MultiFormatReader();
		multiFormatReader.setHints(hints);

		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
		findViewById(R.id.btn_cancel_scan).setOnClickListener(UIHelper.finish(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is cleared before release so that no frame is delivered for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The surface is attached only if a camera is open when it appears.
			if (camera != null)
				camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		if (searching)
			return;
		String code = decode(data, camera.getParameters().getPreviewSize());
		if (code == null)
			return;
		// 978 and 979 are the EAN-13 prefixes used for ISBNs; any other code shows a hint and
		// scanning continues with the next frame.
		if (!code.startsWith("978") && !code.startsWith("979")) {
			UIHelper.ToastMessage(this, R.string.scanstill);
			return;
		}
		searchBook(code);
	}

	/**
	 * 解码一帧 YUV 预览图像，没有条码时返回 null
	 */
	private String decode(byte[] data, Camera.Size size) {
		// The full preview frame is used as the crop area without mirroring, so data must hold at
		// least width × height luminance bytes.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			return multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// The reset in finally clears the reader state after every frame, whether decoding
			// succeeded or not.
			multiFormatReader.reset();
		}
	}

	private void searchBook(final String isbn) {
		// The flag is set before the thread starts, so frames that arrive in the meantime are
		// skipped.
		searching = true;
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					// On success searching stays true, so no new lookup starts until
					// onActivityResult runs.
					UIHelper.showAddBookResult(CaptureActivity.this, (String) msg.obj, cur_booklist_id);
					return;
				}
				if (msg.what == 0)
					UIHelper.ToastMessage(CaptureActivity.this, R.string.scanresult_no);
				else
					((AppException) msg.obj).makeToast(CaptureActivity.this);
				searching = false;
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					DoubanBook book = ((AppContext) getApplication()).getDoubanBookByIsbn(isbn);
					// A book with an empty subject id counts as not found.
					msg.what = StringUtils.isEmpty(book.getSubjectId()) ? 0 : 1;
					msg.obj = book.getSubjectId();
				} catch (AppException e) {
					// An HTTP 404 is also reported as not found (0); any other failure (-1) is
					// shown through the exception's own toast.
					msg.what = e.getType() == AppException.TYPE_HTTP_CODE && e.getCode() == 404 ? 0 : -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Scanning resumes whatever the result; on RESULT_OK the returned data is passed back and
		// this screen closes.
		searching = false;
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
