/*
 * NativeActivity that stores itself in a static field when created and offers small helpers: a
 * static accessor for that instance, a storage path and a launcher for the camera scanner
 * activity.
 */
package org.cocos2dx.cpp;

import android.app.NativeActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

public class Cocos2dxActivity extends NativeActivity {
	static Object g_pActivity = null;
	public static byte[] testFun()
	{
		Log.i("FPlayer", "It's a test");
		return "Any String you want".getBytes();
	}
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static Object rtnActivity()
	{
		return g_pActivity;
	}
	
	public String getStoragePath()
	{
		// getExternalFilesDir returns null when shared storage is unavailable; internal storage
		// serves then.
		File s = this.getExternalFilesDir(null);
		if (s == null)
			s = this.getFilesDir();
		return s.getPath();
	}
	
	public void StartCamera()
	{
		Log.i("FPlayer","enter StartCamera");
		// Started without a request code, so no result comes back for this launch.
		Intent intent = new Intent(this, CameraActivity.class);
		this.startActivity(intent);
		Log.i("FPlayer","leave StartCamera");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		g_pActivity=this;
		Log.i("FPlayer","called onCreate()");
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// For request 101 with RESULT_OK, the bitmap in the "data" extra is read and recycled at
		// once; other codes go straight to the superclass call.
		case 101:
			if(resultCode == RESULT_OK) {
	        	Log.i("FPlayer", "received camera result OK!");
	        	Bitmap bmp = (Bitmap) data.getExtras().get("data");
	        	bmp.recycle();
			}
			Log.i("FPlayer", "received camera result!");
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
