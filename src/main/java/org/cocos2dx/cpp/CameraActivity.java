/*
 * Full-screen activity with no title bar whose whole content is a CapturePreview, which does all
 * camera work and closes this activity after a successful scan.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class CameraActivity extends Activity{

	  private CapturePreview preview = null;

	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    preview = new CapturePreview(this);
	    setContentView(preview);
	  }
}
