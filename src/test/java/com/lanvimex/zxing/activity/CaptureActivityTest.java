/*
 * Runs a barcode scan from a book list through to the list showing the new book. setUp opens book
 * list 3, presses its scan button and builds the capture screen from the intent that asks for a
 * result. showBarcode draws an EAN-13 code into a camera preview frame and feeds that frame to the
 * preview callback, so the screen decodes it as if from a camera. Each result is handed back with
 * receiveResult, from the add screen to the capture screen and from there to the book list.
 */
package com.lanvimex.zxing.activity;

import static com.lanvimex.app.StandIns.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.lanvimex.app.R;
import com.lanvimex.app.StandIns;
import com.lanvimex.app.ui.AddBookResult;
import com.lanvimex.app.ui.BooklistDetail;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 18: a barcode scanned into a book list. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	private BooklistDetail list;
	private Intent scan;
	private CaptureActivity capture;

	@Before
	public void setUp() throws Exception {
		StandIns.reset();
		StandIns.login("zhao");
		list = Robolectric.buildActivity(BooklistDetail.class, new Intent().putExtra("booklist_id", 3)).setup().get();
		final ListView items = (ListView) list.findViewById(R.id.booklist_detail_bookitems);
		until(() -> items.getAdapter().getCount() == 2 + 2);
		list.findViewById(R.id.booklist_detail_footbar_scanbarcode).performClick();
		scan = shadowOf(list).getNextStartedActivityForResult().intent;
		capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
	}

	/** A camera preview frame (NV21) showing the EAN-13 barcode of code. */
	private void showBarcode(String code) throws Exception {
		// The camera field is private, so reflection reads it to learn the preview size and to
		// reach the shadow that fires the callback.
		Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 is a full luma plane followed by interleaved chroma at a quarter of the pixels, two
		// bytes each, so width×height×3/2 bytes in all; 640×480 would give 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		// Chroma of 128 carries no colour, and a luma of 255 makes the whole frame white.
		Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
		// The code is 40 pixels narrower than the frame and a third of its height, leaving a
		// 20-pixel white margin on each side.
		BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, size.width - 40, size.height / 3);
		for (int y = 0; y < bars.getHeight(); y++)
			for (int x = 0; x < bars.getWidth(); x++)
				if (bars.get(x, y))
					frame[(y + size.height / 3) * size.width + x + 20] = 0;
		shadowOf(camera).invokePreviewCallback(frame);
	}

	@Test
	public void scanRecommendAndTheListHasTheBook() throws Exception {
		showBarcode("9787115000019");// 文化苦旅
		// The decode and the book lookup finish off the test thread, so the test polls for the
		// started screen.
		until(() -> shadowOf(capture).peekNextStartedActivityForResult() != null);
		Intent started = shadowOf(capture).getNextStartedActivityForResult().intent;
		assertEquals(AddBookResult.class.getName(), started.getComponent().getClassName());
		assertEquals("1000009", started.getStringExtra("subject_id"));
		assertEquals(3, started.getIntExtra("booklist_id", 0));

		AddBookResult add = Robolectric.buildActivity(AddBookResult.class, started).setup().get();
		final Field bookId = AddBookResult.class.getDeclaredField("cur_book_id");
		bookId.setAccessible(true);
		// cur_book_id is private, and the test publishes only after it has risen above zero.
		until(() -> bookId.getInt(add) > 0);
		((EditText) add.findViewById(R.id.addbook_content)).setText("旅途里读");
		add.findViewById(R.id.addbook_publish).performClick();
		until(add::isFinishing);

		shadowOf(capture).receiveResult(started, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		// The capture screen finishes with OK on receiving the add screen's result, and its own
		// result intent is then passed on to the book list.
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		shadowOf(list).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		final ListView items = (ListView) list.findViewById(R.id.booklist_detail_bookitems);
		// The book list reloads after the result and shows three books, the scanned one last.
		until(() -> items.getAdapter().getCount() == 3 + 2);
		assertEquals("文化苦旅", ((TextView) items.getAdapter().getView(3, null, items)
				.findViewById(R.id.bookitem_listitem_book_title)).getText().toString());
	}

	@Test
	public void notAnIsbnOrAnUnknownBookAndScanningGoesOn() throws Exception {
		showBarcode("6901234567892");
		// A code that is not an ISBN gives the scanstill toast at once, with no polling, and the
		// screen keeps scanning.
		assertEquals(capture.getString(R.string.scanstill), ShadowToast.getTextOfLatestToast());
		showBarcode("9787300000015");// an ISBN the book service doesn't know
		until(() -> capture.getString(R.string.scanresult_no).equals(ShadowToast.getTextOfLatestToast()));
		showBarcode("9787115000019");
		until(() -> shadowOf(capture).peekNextStartedActivityForResult() != null);
		// A known ISBN starts the add screen, but the capture screen stays open while it waits for
		// that result.
		assertFalse(capture.isFinishing());
	}
}
