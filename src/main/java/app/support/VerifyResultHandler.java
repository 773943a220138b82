/*
 * Handles the answer to the device query for MainActivity. A null answer or status 500 shows an
 * error dialog. Otherwise the first entry of a non-empty URI list becomes the shared client's
 * server address.
 */
package app.support;

import com.dravelin.feacapan.MainActivity;
import com.dravelin.feacapan.R;
import com.dravelin.verify.VerifyService;
import com.dravelin.verify.dom.DeviceQueryVerResult;

import org.json.JSONException;

/**
 * Device query answer: the terminal's first access URI becomes the client's server address.
 */
public class VerifyResultHandler implements VerifyService.DeviceQueryCallback {
    public final MainActivity activity;

    public VerifyResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleResult(DeviceQueryVerResult result) throws JSONException {
        if (result == null) {
            activity.showMessage(activity, activity.getString(R.string.net_connect_error));
        } else if (result.status == 500) {
            activity.showMessage(activity, activity.getString(R.string.net_server_connect_error));
        } else if (result.uriList != null && result.uriList.size() > 0) {
            // Replaces the address that onCreate read from settings. A null or empty list leaves
            // that address as it is and shows nothing.
            VerifyService.client.serverUrl = result.uriList.get(0).uri;
        }
    }
}
