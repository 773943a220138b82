package support;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dravelin.fpcam.inds.capfplib.CapFpDirec;
import com.dravelin.fpcam.inds.capfplib.FpView;

/**
 * Keeps FpView's finger frame clear of the on-screen navigation bar: holds the bar height and the
 * current direction, and sets the direction on the view again once it has been laid out.
 */
public class FpOverlay {

	public static CapFpDirec direction;

	public static int navBarHeight = 0;

	public FpOverlay(final View view, CapFpDirec direc) {
		direction = direc;
		Resources res = view.getResources();
		int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
		navBarHeight = id > 0 ? res.getDimensionPixelSize(id) : 0;
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				((FpView) view).setDirection(direction, navBarHeight);
			}
		});
	}
}
