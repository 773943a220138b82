/*
 * Delivers a passed check result by putting check_pass=true and the picture bytes into a Bundle
 * sent as the "result" extra. If the success activity class loads by name, it starts that
 * activity; otherwise it sets RESULT_OK with the Bundle for the caller. Either way it then sets
 * the value under valueKey to null and finishes the activity.
 */
package app.garrador.listeners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garrador.application.GarraDorActivity;

import util.Logger;
import app.util.ResourceUtil;

public class SuccessNavigator implements Runnable {
    public final GarraDorActivity activity;

    public SuccessNavigator(GarraDorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        GarraDorActivity act = activity;
        Bundle bundle = new Bundle();
        bundle.putBoolean("check_pass", true);
        bundle.putByteArray("pic_result", act.picBytes);
        // picBytes must be non-null here, because its length is read for this log before either
        // navigation path runs.
        Logger.log(act.TAG, "toSuccess(), picbyte = " + act.picBytes.length, 'i');
        ClassLoader classLoader = GarraDorActivity.class.getClassLoader();
        try {
            Class<?> successClass = classLoader.loadClass("com.garrador.SuccessActivity");
            Intent intent = new Intent(act, successClass);
            intent.putExtra("result", bundle);
            act.startActivity(intent);
            Logger.log(act.TAG, "toSuccess() mRezion = " + act.resultCode, 'i');
        } catch (ClassNotFoundException e) {
            // No success page in this build: hand the result back to the caller instead
            Intent intent = new Intent();
            intent.putExtra("result", bundle);
            act.setResult(Activity.RESULT_OK, intent);
            Logger.log(act.TAG, "toSuccess()_RESULT_OK mRezion = " + act.resultCode, 'i');
        }
        ResourceUtil.setValue(GarraDorActivity.valueKey, null);
        act.finish();
    }
}
