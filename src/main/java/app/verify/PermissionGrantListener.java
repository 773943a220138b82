/*
 * Dialog button handler that closes the dialog and asks again for camera and microphone, with the
 * same request code 1 that MainActivity.onCreate uses.
 */
package app.verify;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.dravelin.feacapan.MainActivity;

/**
 * Asks for the camera and microphone permissions again.
 */
public class PermissionGrantListener implements DialogInterface.OnClickListener {
	public final MainActivity activity;

	public PermissionGrantListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The answer arrives in MainActivity.onRequestPermissionsResult, which recomputes
		// permissionGranted.
		ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO}, 1);
	}
}
