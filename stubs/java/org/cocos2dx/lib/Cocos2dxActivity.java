// Stand-in for cocos2d-x's Cocos2dxActivity (the engine is not in this repo): an Activity whose
// onCreate calls init(), which makes the frame layout the game view would live in; runOnGLThread
// runs the task at once, as there is no GL thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	protected FrameLayout mFramelayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {
		mFramelayout = new FrameLayout(this);
	}

	public void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
