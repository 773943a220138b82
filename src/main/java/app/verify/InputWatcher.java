/*
 * Lets the button be clicked only while the entered text is long enough, swapping its background
 * image to match; only onTextChanged does any work.
 */
package app.verify;

import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;

import com.dravelin.feacapan.MainActivity;
import com.dravelin.feacapan.R;

	public class InputWatcher implements TextWatcher{
		public final MainActivity activity;
		public final Button button;

		public InputWatcher(MainActivity activity, Button button){
			this.activity = activity;
			this.button = button;
		}

		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence cha, int arg1, int arg2, int arg3) {
			// Emptiness is judged on notasInput itself while the length check uses cha; an empty
			// field also gets its hint back along with the plain button image.
			if (TextUtils.isEmpty(activity.notasInput.getText())){
				activity.notasInput.setHint(activity.getString(R.string.hint));
				button.setClickable(false);
				button.setBackground(activity.getResources().
						getDrawable(R.mipmap.button));
			}else {
				// The button is enabled only once at least 11 characters are entered
				if(cha.length() >= 11){
					button.setClickable(true);
					button.setBackground(activity.getResources().
							getDrawable(R.mipmap.buttonfront));
				}else{
					button.setClickable(false);
					button.setBackground(activity.getResources().
							getDrawable(R.mipmap.button));
				}
			}
		}
	};
