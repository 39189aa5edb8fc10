/*
 * Shows a live camera preview with a centered square frame and keeps scanning the middle of the
 * image for a QR code. Once the surface exists, surfaceCreated opens the camera, picks a preview
 * size and works out the crop square in preview pixels and the drawn square in screen pixels.
 * surfaceChanged then starts the preview and an autofocus. Each successful focus asks for one
 * preview frame, whose crop is converted to RGB and handed to the native DecodeQRCode; a hit beeps
 * and leaves the activity, and a miss refocuses and repeats. The camera sits in a static field so
 * the static takeAPicture can reach it while it is open.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.Jaldania.FancyPlayer.R;

/**
 * Must be built with an Activity context, because the constructor casts it to read the display
 * metrics and onPreviewFrame closes it through onBackPressed.
 */
public class CapturePreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback {
	final SoundPool mSoundPool;
    final int mBeepSound;
     
	Context mContext;
	
	SurfaceHolder holder;
	/**
	 * Static so takeAPicture can use it; it is set in surfaceCreated and released in
	 * surfaceDestroyed, so taking a picture works only between those two calls.
	 */
	static Camera mCamera;
	
    private Paint mPaint;
	/**
	 * Centered square in preview pixel coordinates; this is the region that gets converted and
	 * scanned.
	 */
	private Rect mCropRect;
	/**
	 * The matching square in screen pixel coordinates, drawn as the frame guide.
	 */
	private Rect mDrawRect;

	/**
	 * Holds the image decoded from the last takeAPicture result and stays null until that callback
	 * runs.
	 */
	public static Bitmap mBitmap;

	private Point mScrSize;
	private float mScrRatio;
	private int[] m_RGBdata;
	private int[] m_CodeData;
	Camera.Size mPreviewSize;
	public CapturePreview(Context context) {
		super(context);
		mContext = context;
		Log.i("FPlayer", "CapturePreview constructor");
		
		holder = getHolder();
		holder.addCallback(this);
		
		mPaint = new Paint();
		mPaint.setColor(Color.GREEN);
		mPaint.setStyle(Style.STROKE);
		mPaint.setStrokeWidth(2.0f);
		DisplayMetrics metrics = new DisplayMetrics();
		Activity act = (Activity) mContext;
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mScrSize = new Point(metrics.widthPixels, metrics.heightPixels);
		// Width over height of the display; surfaceCreated uses it to request a preview of the
		// same shape.
		mScrRatio = (float) mScrSize.x/mScrSize.y;

		Log.i("FPlayer", "mScrSize = " + mScrSize.x + " x " + mScrSize.y);
		Log.i("FPlayer", "Screen Ratio: " + mScrRatio);
		mCropRect = new Rect();
		mDrawRect = new Rect();
		
		// One stream is enough for the single beep; load runs in the background and returns the
		// sample ID that play uses later.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0); 
        mBeepSound = mSoundPool.load(context, R.raw.auto_focus, 1);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Runs after surfaceCreated has attached the preview display; the autofocus started here
		// begins the focus-then-scan cycle handled in onAutoFocus.
		mCamera.startPreview(); 
		mCamera.autoFocus(this);
	}	

	// Picks the supported preview size closest in aspect ratio that fits within width x height
	private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
		// dr holds the smallest ratio difference seen so far, and the strict comparison keeps the
		// earliest size on ties. Sizes wider or taller than requested are skipped, so the result
		// stays null if none fits.
		Camera.Size result=null;
		float dr = Float.MAX_VALUE;
		float ratio = (float) width/height;

		Log.i("FPlayer", "Supported preview size");
		for (Size size : parameters.getSupportedPreviewSizes()) {
			Log.i("FPlayer", " " + size.width + " x " + size.height);
			float r = (float) size.width/size.height;
			if ( Math.abs(r-ratio) < dr && size.width <= width && size.height <= height) {
				dr = Math.abs(r - ratio);
				result = size;
			}
		}
		return result;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("FPlayer", "surfaceCreated");
		// SurfaceView skips onDraw by default; clearing this flag lets the guide square be drawn
		// over the preview.
		setWillNotDraw(false);
		mCamera = Camera.open();
		Camera.Parameters para = mCamera.getParameters();

		// The request is 800 pixels wide with the screen's shape: on a 1280 x 720 screen the ratio
		// is about 1.778, so h is 450.
		int w = 800;
		int h = (int) (w/mScrRatio);
		Log.i("FPlayer", "Asking w = " + w + " h = " + h);
		 mPreviewSize = getBestPreviewSize(w, h, para);
		 para.set("orientation", "landscape");

		mCamera.setDisplayOrientation(0);
		
		para.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		Log.i("PictureSize", "Preview Size. Width: " + mPreviewSize.width + "  height : " + mPreviewSize.height);
	
		float len;
		float width = mPreviewSize.width;
		float height = mPreviewSize.height;

		// The crop is a centered square two thirds of the shorter side. For an 800 x 480 preview,
		// len is 320, giving top 80, bottom 400, left 240 and right 560.
		if (width > height) {
			len = height/6*4;
		} else {
			len = width/6*4;
		}
		
		mCropRect.top = (int) ((height - len)/2);
		mCropRect.bottom = (int) height - mCropRect.top;
		mCropRect.left = (int) ((width - len)/2);
		mCropRect.right = (int) width - mCropRect.left;

		Log.i("FPlayer","mCropRect: " + mCropRect);
		Log.i("FPlayer","mCropRect size = " + mCropRect.width() + " x " + mCropRect.height());
		
		// The same two-thirds square is computed again in screen pixels, so the drawn guide sits
		// in the same relative place as the scanned region.
		width = mScrSize.x;
		height = mScrSize.y;
		if (width > height) {
			len = height/6*4;
		} else {
			len = width/6*4;
		}

		mDrawRect.top = (int) ((height - len)/2);
		mDrawRect.bottom = (int) height - mDrawRect.top;
		mDrawRect.left = (int) ((width - len)/2);
		mDrawRect.right = (int) width - mDrawRect.left;
		
		Log.i("FPlayer", "mDrawRect: " + mDrawRect);
				
		m_RGBdata = new int[mPreviewSize.width *  mPreviewSize.height];
		m_CodeData = new int[mCropRect.width() * mCropRect.height()];

		String currentFocusMode = para.getFocusMode(); //get current focus mode
		Log.i("Focus Mode","current focuse mode: "+currentFocusMode);
		
		// Switches to "auto" only when the camera supports it; a fixed-focus camera keeps its mode.
		if (para.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
	      para.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO); //Set auto focus mode
	     }
		// None of the parameter changes above take effect until this call, which comes before the
		// preview display is attached.
		mCamera.setParameters(para);
		try {
			mCamera.setPreviewDisplay(holder);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Both preview callbacks are dropped and the preview is stopped before the camera is
		// released.
		mCamera.setPreviewCallback(null);
		mCamera.setOneShotPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The sound pool lives as long as the view, so the beep still plays after the surface goes.
		mSoundPool.release();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		Log.i("FPlayer", "Canvas Size. w: " + w + "  h : " + h);
		// Only the guide square is drawn here; the preview image itself comes from the camera on
		// the surface.
		canvas.drawRect(mDrawRect, mPaint);
	}

	/**
	 * The result arrives later on the callback, which replaces mBitmap with the decoded image; no
	 * shutter or raw callbacks are passed.
	 */
	public  static void takeAPicture() {
		PictureCallback pictureCallback = new PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				Options options = new BitmapFactory.Options();
				mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			}
		};
		mCamera.takePicture(null, null, pictureCallback);
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// Success asks for exactly one preview frame, so each focus yields one scan attempt;
		// failure starts another focus at once and keeps looping until focus succeeds.
		if (success) {
			Log.w("FPlayer", "onAutoFocus success");
			camera.setOneShotPreviewCallback(this);
		} else {
			Log.w("FPlayer", "onAutoFocus failed");
			mCamera.autoFocus(this);
		}
	}
	

	/**
	 * Implemented in native code; it receives the cropped RGB pixels packed with the crop width as
	 * row stride, and a true result is treated as a successful decode.
	 */
	public static native boolean DecodeQRCode(int[] rgbData, int width, int height);
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {		
		// These reads only feed the log; the conversion uses mPreviewSize and mCropRect as set in
		// surfaceCreated.
		Parameters parameters = camera.getParameters();
		int imageFormat = parameters.getPreviewFormat();
		Size s = parameters.getPreviewSize();
		Log.i("FPlayer", "Image Format: " + imageFormat);	
		Log.i("FPlayer", "data length:" +  data.length);
		Log.i("FPlayer", "preview s: " + s.width + " x " + s.height);

		decodeYUV(m_RGBdata, data, mPreviewSize.width , mPreviewSize.height , mCropRect);
		
		
		// Passes the crop's size, not the preview's, because decodeYUV packed the cropped rows at
		// the start of m_RGBdata.
		boolean rtn = DecodeQRCode(m_RGBdata,  mCropRect.width(), mCropRect.height());
		if (rtn) {
				
			mSoundPool.play(mBeepSound, 1, 1, 0, 0, 1);
			Log.i("FPlayer", "DecodeQRCode successful!");
			Activity act = (Activity) mContext;
			// Going back finishes the camera activity, and the surface teardown that follows
			// releases the camera.
			act.onBackPressed();
		} else {
			Log.i("FPlayer", "ReceivedPreviewData failed!");
			// A miss starts a new focus, and its callback then asks for the next frame.
			mCamera.autoFocus(this);
		}
	}
	/**
	 * Decodes YUV420 (NV21/NV12, YCbCr_420_SP) to RGB 888.
	 * @param out converted RGB data. This must have at least `width*height` length.
	 * @param fg input buffer for the YUV data. This should be at least `width*height*3/2` length
	 * @param width
	 * @param height
	 * @throws NullPointerException if out is null
	 * @throws IllegalArgumentException if data not big enough
	 */
	public void decodeYUV( int[] out, byte[] fg, int width, int height)
			throws NullPointerException, IllegalArgumentException {
		// Converts the whole frame, so out needs width times height entries.
		decodeYUV(out, fg, width, height, null);
	}
	/**
	 * Decodes YUV420 from 'fg' to RGB 888 in 'out'. When cropRect is given,
	 * only that region is converted and written row by row to the start of 'out'.
	 * @param out converted RGB data. This must have at least `width*height` length.
	 * @param fg input buffer for the YUV data. This should be at least `width*height*3/2` length
	 * @param width
	 * @param height
	 * @throws NullPointerException if out is null
	 * @throws IllegalArgumentException if buffer data not big enough
	 */
	public void decodeYUV( int[] out, byte[] fg, int width, int height, Rect cropRect)
			throws NullPointerException, IllegalArgumentException {

		// sz is the size of the luma plane; the chroma plane of interleaved byte pairs starts at
		// fg[sz].
		final int sz = width * height;
		if (out == null)
			throw new NullPointerException("buffer out is null");
		// With a crop, the output needs only crop width times crop height entries, so the
		// full-size check is skipped.
		if (cropRect == null && out.length < sz) {
			throw new IllegalArgumentException("buffer out size "
					+ out.length + " < minimum " + sz);
		}
		if (fg == null)
			throw new NullPointerException("buffer 'fg' is null");
		if (fg.length < sz)
			throw new IllegalArgumentException("buffer fg size " + fg.length
					+ " < minimum " + sz * 3 / 2);

		int i, j;
		int Y, Cr = 0, Cb = 0;

		int pixPtr = 0;
		int jDiv2 = 0;
		int R, G, B;
		
		int ibegin = 0;
		int iend = width;
		int jbegin = 0;
		int jend = height;
		
		// The loops cover the crop's columns from left to right-1 and its rows from top to
		// bottom-1, so the rectangle must lie inside the frame.
		if (cropRect != null) {
			ibegin = cropRect.left;
			jbegin = cropRect.top;
			iend = cropRect.right;
			jend = cropRect.bottom;
		}
		int outPtr = 0;
		for (j = jbegin; j < jend; j++) {

			if (cropRect == null) {
				pixPtr = j * width;
				outPtr = pixPtr;
			} else {
				// Input rows keep the full frame width as their stride, while output rows are
				// packed with the crop width. With the 800-wide example crop, row 80 reads from
				// 80*800+240 = 64240 and writes from 0.
				pixPtr = j * width + cropRect.left;
				outPtr = (j - cropRect.top) * cropRect.width();
			}
			
			// Each chroma row serves two luma rows, so row j reads chroma row j/2.
			jDiv2 = j >> 1;
			for (i = ibegin; i < iend; i++) {

				// Java bytes are signed; adding 256 restores the 0 to 255 luma value.
				Y = fg[pixPtr];
				if (Y < 0)
					Y += 256;

				// chroma samples are shared by each pair of pixels
				if ((i & 0x1) != 1) {

					// The pair for columns i and i+1 sits at sz + (j/2)*width + (i/2)*2, and each
					// odd column reuses the pair read for the even column before it. If a crop
					// starts on an odd column, its first pixel keeps Cb and Cr at zero.
					final int cOff = sz + jDiv2 * width + (i >> 1) * 2;
					// Adding or subtracting 128 by sign turns the signed byte into its unsigned
					// value minus 128: byte 0x90 is -112 signed and becomes 16, which is 144 -
					// 128.
					Cb = fg[cOff];
					if (Cb < 0)
						Cb += 128;
					else
						Cb -= 128;
					Cr = fg[cOff + 1];
					if (Cr < 0)
						Cr += 128;
					else
						Cr -= 128;
				}

				// The shift sums stand in for multiplication: R adds about 1.406 times Cr, B below
				// adds about 1.766 times Cb, and G subtracts shift combinations of both. Each
				// channel is clamped to 0..255.
				R = Y + Cr + (Cr >> 2) + (Cr >> 3) + (Cr >> 5);
				if (R < 0)
					R = 0;
				else if (R > 255)
					R = 255;
				G = Y - (Cb >> 2) + (Cb >> 4) + (Cb >> 5) - (Cr >> 1)
						+ (Cr >> 3) + (Cr >> 4) + (Cr >> 5);
				if (G < 0)
					G = 0;
				else if (G > 255)
					G = 255;
				B = Y + Cb + (Cb >> 1) + (Cb >> 2) + (Cb >>6);
				if (B < 0)
					B = 0;
				else if (B > 255)
					B = 255;
				pixPtr++;
				// Alpha is full, blue goes to bits 16 to 23, green to bits 8 to 15 and red to the
				// low byte.
				out[outPtr++] = 0xff000000 + (B << 16) + (G << 8) + R;
			}
		}
	}

}
