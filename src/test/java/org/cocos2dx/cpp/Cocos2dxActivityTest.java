/*
 * Robolectric tests of Cocos2dxActivity: its static activity handle, storage path, the camera
 * screen it starts and how it handles the camera result.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxActivityTest {

	private Cocos2dxActivity launch() {
		return Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
	}

	@Test
	public void launchSetsTheActivityThatRtnActivityReturns() {
		Cocos2dxActivity activity = launch();
		assertSame(activity, Cocos2dxActivity.rtnActivity());
	}

	@Test
	public void getStoragePathIsTheExternalFilesDir() {
		Cocos2dxActivity activity = launch();
		// getExternalFilesDir(null) is the app's root external files directory, with no type
		// subfolder.
		assertEquals(activity.getExternalFilesDir(null).getPath(), activity.getStoragePath());
	}

	@Test
	public void testFunReturnsTheBytesOfItsString() {
		// Both sides use the platform default charset, so the bytes match whatever that charset
		// is.
		assertArrayEquals("Any String you want".getBytes(), Cocos2dxActivity.testFun());
	}

	@Test
	public void startCameraShowsCapturePreview() {
		Cocos2dxActivity activity = launch();
		activity.StartCamera();
		// Robolectric only records the started intent, so the test builds CameraActivity from it
		// by hand to check the view it shows.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started).setup().get();
		ViewGroup content = camera.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof CapturePreview);
	}

	@Test
	public void cameraResultOkRecyclesTheBitmapAndOtherResultsLeaveDataAlone() {
		Cocos2dxActivity activity = launch();
		Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// Request code 101 with RESULT_OK and a bitmap under "data" must leave that bitmap
		// recycled.
		activity.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("data", bmp));
		assertTrue(bmp.isRecycled());
		// With no data, reading it would throw.
		activity.onActivityResult(101, Activity.RESULT_CANCELED, null);
	}
}
