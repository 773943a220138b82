/*
 * Clears the hint of the activity's notasInput field whenever the view it is set on is clicked.
 */
package app.verify;

import android.view.View;

import com.dravelin.feacapan.MainActivity;

public class HintClearListener implements View.OnClickListener {
	public final MainActivity activity;

	public HintClearListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.notasInput.setHint(null);
	}
}
