package support;

import android.content.Context;
import android.hardware.Camera;

import java.util.Comparator;

/**
 * Orders camera sizes largest first (by pixel count, then by width).
 */
public class SizeComparator implements Comparator<Camera.Size> {

	public SizeComparator(Context context) {
	}

	@Override
	public int compare(Camera.Size a, Camera.Size b) {
		long areaA = (long) a.width * a.height;
		long areaB = (long) b.width * b.height;
		if (areaA != areaB)
			return areaA > areaB ? -1 : 1;
		return b.width - a.width;
	}
}
