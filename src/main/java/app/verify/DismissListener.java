/*
 * Dismisses the dialog whose button was clicked; the activity argument is accepted but not kept.
 */
package app.verify;

import android.content.DialogInterface;

import com.dravelin.feacapan.MainActivity;

public class DismissListener implements DialogInterface.OnClickListener {
	public DismissListener(MainActivity activity){
	}
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		arg0.dismiss();
	}
	
}
