/*
 * Host driver (stands in for a person at the phone; not a test, surefire leaves host/ out).
 * Started by start.sh: runs the app's launcher activity under Robolectric and reads lines from
 * standard input, one command each:
 *   type ID TEXT        replace the text of field ID by TEXT (focus first)
 *   click ID-or-TEXT    click a view or a dialog button (by view id name or by its text)
 *   press ID / release ID   touch down / up on a view
 *   back                back key (closes an open dialog first)
 *   frames FILE...      image files as preview frames of the open camera (as the camera sees them)
 *   picture FILE        a JPEG for the camera's pending takePicture
 *   mic FILE            a WAV file as microphone input
 *   wait MS             let MS milliseconds pass (main looper and background threads)
 *   shot FILE           a PNG screenshot of the current window
 *   quit
 * After each line it prints the current activity, the visible texts with their view ids and any
 * open dialog. Results of started activities go back to the activity that started them.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.Cam.class)
public class Host {
    public static void main(String[] args) {
        org.junit.runner.Result r = new JUnitCore().run(Host.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.out.flush();
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** One started activity; caller and requestCode tell where its result goes. */
    static class Entry {
        ActivityController<? extends Activity> ctl;
        Entry caller;
        Intent intent;
        int requestCode;
    }

    final List<Entry> stack = new ArrayList<>();
    ShadowActivity.PermissionsRequest seenPerm, prompt;
    Activity promptActivity;
    int toasts;
    long downTime;
    Application app;

    @Test
    public void run() throws Exception {
        if (System.getenv("HOST_LOG") != null) ShadowLog.stream = System.err;
        Device.install();
        app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new IllegalStateException("no launcher activity in the manifest");
        main.setClassName(app.getPackageName(), found.get(0).activityInfo.name);
        try {
            launch(main, -1);
            pump(200);
        } catch (Throwable t) {
            problem(t);
        }
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                command(line.split("\\s+", 3), line);
            } catch (Throwable t) {
                problem(t);
            }
            report();
        }
        while (!stack.isEmpty()) {
            try {
                close(stack.size() - 1, true);
            } catch (Throwable t) {
                problem(t);
            }
        }
    }

    void problem(Throwable t) {
        System.out.println("error: " + t);
        t.printStackTrace();
    }

    void command(String[] w, String line) throws Exception {
        String arg = w.length > 1 ? line.substring(w[0].length()).trim() : "";
        switch (w[0]) {
            case "type": {
                View v = need(w[1]);
                if (!(v instanceof TextView)) throw new IllegalArgumentException(w[1] + " is no text field");
                v.requestFocus();
                ((TextView) v).setText(w.length > 2 ? w[2] : "");
                if (v instanceof EditText) ((EditText) v).setSelection(((EditText) v).length());
                break;
            }
            case "click":
                click(arg);
                break;
            case "press":
            case "release": {
                View v = need(arg);
                long now = SystemClock.uptimeMillis();
                if (w[0].equals("press")) downTime = now;
                MotionEvent ev = MotionEvent.obtain(downTime, now,
                        w[0].equals("press") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP,
                        v.getWidth() / 2f, v.getHeight() / 2f, 0);
                v.dispatchTouchEvent(ev);
                ev.recycle();
                break;
            }
            case "back":
                back();
                break;
            case "frames":
                frames(arg.split("\\s+"));
                return;
            case "picture":
                Device.nextPicture = Device.jpeg(file(arg));
                System.out.println("picture ready: " + Device.nextPicture.length + " bytes");
                break;
            case "mic":
                System.out.println("microphone: " + Device.mic.load(file(arg)) + " ms queued");
                break;
            case "wait":
                pump(Long.parseLong(arg));
                return;
            case "shot":
                shot(file(arg));
                break;
            default:
                System.out.println("unknown command: " + w[0]);
                return;
        }
        pump(200);
    }

    static File file(String name) {
        File f = new File(name);
        String cwd = System.getProperty("host.cwd");
        return f.isAbsolute() || cwd == null ? f : new File(cwd, name);
    }

    // ---- time and the activity stack

    /** Lets ms pass in steps: background threads run, the main looper follows, the device acts. */
    void pump(long ms) throws InterruptedException {
        long left = ms;
        do {
            long d = Math.min(20, left);
            left -= d;
            if (d > 0) {
                Thread.sleep(d);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d));
            }
            shadowOf(Looper.getMainLooper()).idle();
            Device.tick(top());
            shadowOf(Looper.getMainLooper()).idle();
            sync();
        } while (left > 0);
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).ctl.get();
    }

    /** Starts activities the app asked for, closes finished ones and hands their results back. */
    void sync() {
        for (boolean changed = true; changed; ) {
            changed = false;
            Activity top = top();
            if (top != null) {
                ShadowActivity sa = shadowOf(top);
                ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
                if (r != null) {
                    sa.getNextStartedActivity();
                    launch(r.intent, r.requestCode);
                    changed = true;
                    continue;
                }
            }
            for (int i = stack.size() - 1; i >= 0 && !changed; i--) {
                if (stack.get(i).ctl.get().isFinishing()) {
                    close(i, false);
                    changed = true;
                }
            }
        }
        Activity top = top();
        if (top != null && prompt == null) {
            ShadowActivity.PermissionsRequest r = shadowOf(top).getLastRequestedPermission();
            if (r != null && r != seenPerm) {
                seenPerm = r;
                boolean all = true;
                for (String p : r.requestedPermissions) all &= top.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
                promptActivity = top;
                prompt = r;
                if (all) answer(true);
            }
        }
    }

    void launch(Intent intent, int requestCode) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri != null) cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        Class<?> cls = null;
        try {
            if (cn != null) cls = Class.forName(cn.getClassName(), true, Host.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            cls = null;
        }
        if (cls == null || !Activity.class.isAssignableFrom(cls)) {
            // the permission dialog is shown by sync() itself
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) System.out.println("started outside the app (nothing happens): " + intent);
            return;
        }
        Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (caller != null) {
            caller.ctl.pause();
            Device.hideSurfaces(caller.ctl.get());
        }
        Entry e = new Entry();
        e.caller = caller;
        e.intent = intent;
        e.requestCode = requestCode;
        e.ctl = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent);
        if (caller != null && requestCode >= 0) shadowOf(e.ctl.get()).setCallingActivity(caller.ctl.get().getComponentName());
        stack.add(e);
        e.ctl.setup();
        if (caller != null) caller.ctl.stop();
    }

    /** Closes stack entry i; its result goes to its caller, which resumes when it is on top. */
    void close(int i, boolean quitting) {
        Entry e = stack.remove(i);
        Activity a = e.ctl.get();
        boolean wasTop = i == stack.size();
        if (wasTop) {
            e.ctl.pause();
            Device.hideSurfaces(a);
        }
        if (prompt != null && promptActivity == a) prompt = null;
        if (!quitting && e.caller != null && stack.contains(e.caller)) {
            Entry below = stack.get(stack.size() - 1);
            if (wasTop && below == e.caller) e.caller.ctl.restart();
            if (e.requestCode >= 0) {
                ShadowActivity sa = shadowOf(a);
                shadowOf(e.caller.ctl.get()).receiveResult(e.intent, sa.getResultCode(), sa.getResultIntent());
            }
            if (wasTop && below == e.caller) e.caller.ctl.resume();
        } else if (!quitting && wasTop && !stack.isEmpty()) {
            stack.get(stack.size() - 1).ctl.restart().resume();
        }
        if (wasTop) e.ctl.stop();
        e.ctl.destroy();
    }

    // ---- what a person does

    /** The windows a person can reach: the topmost dialog, else the activity. */
    View window() {
        Activity a = top();
        if (a == null) throw new IllegalStateException("no activity");
        List<Dialog> ds = dialogs(a);
        return ds.isEmpty() ? a.getWindow().getDecorView() : ds.get(ds.size() - 1).getWindow().getDecorView();
    }

    View need(String key) {
        View v = find(window(), key, false);
        if (v == null) v = find(window(), key, true);
        if (v == null) throw new IllegalArgumentException("not found: " + key);
        return v;
    }

    View find(View v, String key, boolean byText) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (!byText && key.equals(idName(v))) return v;
        if (byText && v instanceof TextView && key.equalsIgnoreCase(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), key, byText);
                if (f != null) return f;
            }
        }
        return null;
    }

    void click(String key) {
        if (prompt != null) {
            if (!key.equalsIgnoreCase("allow") && !key.equalsIgnoreCase("deny")) {
                throw new IllegalArgumentException("a permission dialog is open: click Allow or Deny");
            }
            answer(key.equalsIgnoreCase("allow"));
            return;
        }
        View v = need(key), c = v;
        while (!c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
        if (!c.isClickable()) c = v;
        if (!c.isEnabled()) {
            System.out.println(key + " is disabled: nothing happens");
            return;
        }
        c.performClick();
    }

    /** The system's permission dialog: Allow grants, Deny refuses; the activity gets the result. */
    void answer(boolean allow) {
        String[] perms = prompt.requestedPermissions;
        if (allow) shadowOf(app).grantPermissions(perms);
        int[] res = new int[perms.length];
        for (int i = 0; i < perms.length; i++) res[i] = promptActivity.checkSelfPermission(perms[i]);
        ShadowActivity.PermissionsRequest r = prompt;
        prompt = null;
        promptActivity.onRequestPermissionsResult(r.requestCode, perms, res);
    }

    void back() {
        if (prompt != null) {
            answer(false);
            return;
        }
        Activity a = top();
        if (a == null) throw new IllegalStateException("no activity");
        List<Dialog> ds = dialogs(a);
        Dialog d = ds.isEmpty() ? null : ds.get(ds.size() - 1);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        boolean handled = d != null ? d.dispatchKeyEvent(down) | d.dispatchKeyEvent(up) : a.dispatchKeyEvent(down) | a.dispatchKeyEvent(up);
        if (!handled) {
            if (d != null) d.onBackPressed();
            else a.onBackPressed();
        }
    }

    void frames(String[] names) throws Exception {
        int n = 0;
        for (String name : names) {
            Device.Cam c = Device.cam();
            if (c == null || !c.isPreviewing()) {
                System.out.println("no camera previewing: " + n + " frames delivered");
                return;
            }
            Camera.Parameters p = Device.openCamera.getParameters();
            Camera.Size s = p.getPreviewSize();
            c.invokePreviewCallback(Device.frame(file(name), s.width, s.height));
            n++;
            pump(1000 / Math.max(1, p.getPreviewFrameRate()));
        }
        System.out.println(n + " frames delivered");
        pump(100);
    }

    void shot(File f) throws Exception {
        if (top() == null) throw new IllegalStateException("no activity");
        View d = top().getWindow().getDecorView();
        int w = d.getWidth() > 0 ? d.getWidth() : app.getResources().getDisplayMetrics().widthPixels;
        int h = d.getHeight() > 0 ? d.getHeight() : app.getResources().getDisplayMetrics().heightPixels;
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(Color.WHITE);
        d.draw(c);
        for (Dialog dl : dialogs(top())) {
            View dd = dl.getWindow().getDecorView();
            c.drawColor(0x99000000);
            c.save();
            c.translate((w - dd.getWidth()) / 2f, (h - dd.getHeight()) / 2f);
            dd.draw(c);
            c.restore();
        }
        try (FileOutputStream o = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("screenshot " + w + "x" + h + ": " + f);
    }

    // ---- what the screen shows

    static List<Dialog> dialogs(Activity a) {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && c == a) out.add(d);
        }
        return out;
    }

    void report() {
        Activity a = top();
        System.out.println("activity: " + (a == null ? "(none: the app has closed)" : a.getClass().getName()));
        if (a != null) {
            texts(a.getWindow().getDecorView(), "  ");
            for (Dialog d : dialogs(a)) {
                System.out.println("dialog: " + d.getClass().getName());
                texts(d.getWindow().getDecorView(), "    ");
            }
        }
        if (prompt != null) {
            System.out.println("dialog: system permission request " + String.join(", ", prompt.requestedPermissions));
            System.out.println("    buttons: Allow, Deny");
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        Device.Cam c = Device.cam();
        if (c != null) {
            Camera.Size s = Device.openCamera.getParameters().getPreviewSize();
            System.out.println("camera " + org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId() + ": preview "
                    + s.width + "x" + s.height + (c.isPreviewing() ? ", previewing" : "") + (c.pending ? ", takePicture pending" : ""));
        }
        System.out.println("--");
        System.out.flush();
    }

    void texts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        String what = id == null ? "-" : id;
        what += " " + v.getClass().getSimpleName();
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            what += " \"" + t.getText() + "\"";
            if (t.length() == 0 && t.getHint() != null) what += " hint \"" + t.getHint() + "\"";
        }
        if (!v.isEnabled()) what += " (disabled)";
        boolean own = id != null && !(v instanceof ViewGroup)
                && app.getPackageName().equals(v.getResources().getResourcePackageName(v.getId()));
        if (v instanceof TextView || own) System.out.println(indent + what);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    static String idName(View v) {
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
