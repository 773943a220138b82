/*
 * Full-screen overlay that adds a TipsCircleView, which it gives the int array from the "loc"
 * extra. Tapping anywhere or pressing back closes it with no transition animation.
 */
package com.dravelin.fpcam.inds.capfplib;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dravelin.feacapan.R;

import widget.TipsCircleView;

public class TipsActivity extends Activity {
	
	public RelativeLayout rootView;
	
	public int[] location;
	

	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tips);

		rootView = (RelativeLayout) findViewById(R.id.tips_rootview);
		
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Zero animations make the overlay vanish at once instead of sliding out.
				overridePendingTransition(0, 0);
			}
		});
		
		// Null when the caller put no "loc" extra; the value is handed to the circle view
		// unchecked.
		location = getIntent().getIntArrayExtra("loc");
		
		TipsCircleView circle = new TipsCircleView(TipsActivity.this);		
		circle.setCircleLocation(location);			
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rootView.addView(circle, params);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, 0);
			// Returning true consumes the back key, so the default handling with its exit
			// animation doesn't run.
			return true;
		} else 
			return super.onKeyDown(keyCode, event);
	}
}
