/*
 * Robolectric tests that build CameraActivity in landscape and drive its CapturePreview with fake
 * surface callbacks, the camera's shadow and hand-built NV21 frames. Every test calls
 * createSurface first, because the camera these tests reach is the static CapturePreview.mCamera
 * and its shadow is taken only after surfaceCreated has run. The decode tests go through
 * surfaceChanged, an autofocus result and then a preview frame, and check the sound, the finishing
 * state and any new focus request.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.Jaldania.FancyPlayer.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/**
 * The landscape qualifier sets the screen size that the guide square expected in the first test is
 * worked out from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class CapturePreviewTest {
	// The camera's preview sizes are 320x240 and 640x480; on a tie the first listed wins.
	private static final int W = 320, H = 240;

	private CameraActivity activity;
	private CapturePreview preview;
	private FakeSurfaceHolder holder;
	private ShadowCamera camera;

	/**
	 * The fake holder fires no callbacks by itself, so each registered callback gets
	 * surfaceCreated by hand before CapturePreview.mCamera is read and shadowed.
	 */
	private void createSurface() {
		activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		preview = (CapturePreview) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		camera = shadowOf(CapturePreview.mCamera);
	}

	/** An NV21 frame, white and neutral, with a QR code drawn into the crop square when asked. */
	private static byte[] frame(boolean withCode) throws Exception {
		// NV21 is W*H luma bytes followed by W*H/2 interleaved chroma bytes, so 320x240 gives
		// 76800 + 38400 = 115200 bytes; luma 255 is white and chroma 128 is neutral.
		byte[] nv21 = new byte[W * H * 3 / 2];
		Arrays.fill(nv21, 0, W * H, (byte) 255);
		Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
		if (withCode) {
			BitMatrix code = new QRCodeWriter().encode("FancyPlayer", BarcodeFormat.QR_CODE, 160, 160);
			for (int y = 0; y < 160; y++) {
				for (int x = 0; x < 160; x++) {
					if (code.get(x, y)) {
						// Only dark modules are written, and only into luma, so the chroma stays
						// neutral; the offsets 80 and 40 centre the 160x160 code in the frame,
						// since (320-160)/2 = 80 and (240-160)/2 = 40.
						nv21[(40 + y) * W + 80 + x] = 0;
					}
				}
			}
		}
		return nv21;
	}

	@Test
	public void surfaceCreatedSetsUpTheCameraAndOnDrawDrawsTheGuideSquare() {
		createSurface();
		Camera.Parameters parameters = CapturePreview.mCamera.getParameters();
		assertEquals(W, parameters.getPreviewSize().width);
		assertEquals(H, parameters.getPreviewSize().height);
		assertEquals("auto", parameters.getFocusMode());
		assertSame(holder, camera.getPreviewDisplay());

		// One-element arrays let the anonymous Canvas hand back the last rectangle and paint it
		// was given; the rectangle is copied in case the caller reuses its Rect.
		Rect[] drawn = new Rect[1];
		Paint[] paint = new Paint[1];
		preview.onDraw(new Canvas() {
			@Override
			public void drawRect(Rect r, Paint p) {
				drawn[0] = new Rect(r);
				paint[0] = p;
			}
		});
		// The 470x320 screen: a square of 213 centred.
		assertEquals(new Rect(128, 53, 342, 267), drawn[0]);
		assertEquals(Color.GREEN, paint[0].getColor());
	}

	@Test
	public void aFixedFocusCameraKeepsItsFocusMode() {
		// Set up camera 0 with no autofocus; a real camera refuses "auto" in setParameters.
		Camera fixed = Camera.open();
		shadowOf(fixed.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED);
		fixed.getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
		// The camera is released so that the preview can open camera 0 itself in createSurface.
		fixed.release();
		createSurface();
		// The preview must keep the fixed mode rather than force auto on a camera that doesn't
		// list auto.
		assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, CapturePreview.mCamera.getParameters().getFocusMode());
	}

	@Test
	public void aFrameWithACodeBeepsAndClosesTheScreen() throws Exception {
		createSurface();
		// surfaceChanged is what starts the preview, which the next assertion confirms before any
		// focus result is sent.
		holder.emitSurfaceChanged(0, W, H);
		assertTrue(camera.isPreviewing());
		camera.invokeAutoFocusCallback(true, CapturePreview.mCamera);
		camera.invokePreviewCallback(frame(true));
		// The beep is the auto_focus sound, played through the preview's own SoundPool.
		assertTrue(shadowOf(preview.mSoundPool).wasResourcePlayed(R.raw.auto_focus));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFocusFailureOrAFrameWithNoCodeFocusesAgain() throws Exception {
		createSurface();
		holder.emitSurfaceChanged(0, W, H);
		// Cancelling clears any focus request already made, so the check that follows can only be
		// met by a request from onAutoFocus(false).
		CapturePreview.mCamera.cancelAutoFocus();
		preview.onAutoFocus(false, CapturePreview.mCamera);
		assertTrue(camera.hasRequestedAutoFocus());
		camera.invokePreviewCallback(frame(true));
		assertFalse("no frame is taken after a failed focus", activity.isFinishing());

		camera.invokeAutoFocusCallback(true, CapturePreview.mCamera);
		// A blank frame decodes to no code, so the preview must go back to focusing instead of
		// finishing.
		camera.invokePreviewCallback(frame(false));
		assertTrue(camera.hasRequestedAutoFocus());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void surfaceDestroyedReleasesTheCamera() {
		createSurface();
		holder.emitSurfaceChanged(0, W, H);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		assertFalse(camera.isPreviewing());
		assertTrue(camera.isReleased());
	}

	@Test
	public void takeAPictureKeepsTheDecodedJpeg() {
		createSurface();
		// Static fields can outlive one test, so the bitmap is cleared first to show that this
		// call is what sets it.
		CapturePreview.mBitmap = null;
		CapturePreview.takeAPicture();
		assertNotNull(CapturePreview.mBitmap);
	}

	@Test
	public void decodeYUVConvertsTheFullFrameOrPacksTheCrop() {
		createSurface();
		// 4x2 luma, then one neutral chroma row.
		byte[] nv21 = {10, 20, 30, 40, 50, 60, 70, (byte) 255, (byte) 128, (byte) 128, (byte) 128, (byte) 128};
		int[] out = new int[8];
		// Luma 10 with neutral chroma gives grey 0x0A in every channel with full alpha, so out[0]
		// is 0xFF0A0A0A, and luma 255 makes out[7] white.
		preview.decodeYUV(out, nv21, 4, 2);
		assertEquals(0xFF0A0A0A, out[0]);
		assertEquals(0xFFFFFFFF, out[7]);

		int[] crop = new int[8];
		// The crop keeps columns 2 and 3 of both rows, luma 30, 40, 70 and 255, packed from index
		// 0 in row order; the rest of the array stays zero.
		preview.decodeYUV(crop, nv21, 4, 2, new Rect(2, 0, 4, 2));
		assertArrayEquals(new int[] {0xFF1E1E1E, 0xFF282828, 0xFF464646, 0xFFFFFFFF, 0, 0, 0, 0}, crop);
	}

	@Test
	public void decodeYUVRejectsMissingOrShortBuffers() {
		createSurface();
		// Six bytes is exactly 2*2*3/2, so only the deliberately short buffers below fail the
		// length checks.
		byte[] nv21 = new byte[6];
		assertThrows(NullPointerException.class, () -> preview.decodeYUV(null, nv21, 2, 2));
		assertThrows(NullPointerException.class, () -> preview.decodeYUV(new int[4], null, 2, 2));
		// Three ints are one short of the four pixels of a 2x2 frame.
		assertThrows(IllegalArgumentException.class, () -> preview.decodeYUV(new int[3], nv21, 2, 2));
		assertThrows(IllegalArgumentException.class, () -> preview.decodeYUV(new int[4], new byte[3], 2, 2));
	}
}
