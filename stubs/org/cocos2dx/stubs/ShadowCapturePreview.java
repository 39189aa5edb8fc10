/*
 * A test shadow that decides whether the packed crop holds a QR code by running it through ZXing's
 * QR reader.
 */
package org.cocos2dx.stubs;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.cocos2dx.cpp.CapturePreview;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the native DecodeQRCode of the game's engine library, which this repo does not
 * hold: the packed crop goes to ZXing's QR reader.
 */
@Implements(value = CapturePreview.class, isInAndroidSdk = false)
public class ShadowCapturePreview extends ShadowSurfaceView {

	@Implementation
	protected static boolean DecodeQRCode(int[] rgbData, int width, int height) {
		try {
			new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, rgbData))));
			return true;
		} catch (ReaderException e) {
			return false;
		}
	}
}
