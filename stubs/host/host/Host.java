/*
 * Host driver (stands in for a person at the phone; not a test: surefire leaves host/ out).
 * start.sh runs it: it starts the launcher activity of the manifest under Robolectric and reads
 * one command a line from standard input:
 *   type ID TEXT       replace the text of field ID by TEXT (focus first)
 *   click ID-or-TEXT   click a view or dialog button by view id name or by its text (a view that
 *                      nothing clickable holds gets a tap on its centre)
 *   press ID, release ID   touch down / up on a view
 *   back               back key (to the open dialog first)
 *   frames FILE...     images as preview frames of the open camera, drawn as the camera sees them
 *   picture FILE       a JPEG for the camera's pending takePicture
 *   mic FILE           a WAV file as microphone input
 *   wait MS            let MS milliseconds pass (main looper and background threads)
 *   shot FILE          PNG screenshot of the current window
 *   start              launch the app again once it has closed
 *   quit
 * After each line it prints the current activity, the visible texts with their view ids, any
 * open dialog, a new toast and the open camera. Results of started activities go back to the
 * activity that started them. Device.java stands in for the hardware.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.hardware.Camera;
import android.os.*;
import android.view.*;
import android.widget.*;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.*;
import org.junit.runner.notification.Failure;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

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
        main.setClassName(app, app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name);
        String line = "start";
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        do {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            try {
                if (stack.isEmpty() && line.equals("start")) {
                    launch(main, -1);
                    pump(200);
                } else {
                    System.out.println("> " + line);
                    command(line.split("\\s+", 3), line);
                }
            } catch (Throwable t) {
                System.out.println("error: " + t);
                t.printStackTrace();
            }
            report();
        } while ((line = in.readLine()) != null);
        while (!stack.isEmpty()) {
            try {
                close(stack.size() - 1, true);
            } catch (Throwable t) {
                System.out.println("error: " + t);
            }
        }
    }

    void command(String[] w, String line) throws Exception {
        String arg = line.substring(w[0].length()).trim();
        switch (w[0]) {
            case "type":
                View v = need(w[1]);
                if (!(v instanceof TextView)) throw new IllegalArgumentException(w[1] + " is no text field");
                v.requestFocus();
                ((TextView) v).setText(w.length > 2 ? w[2] : "");
                if (v instanceof EditText) ((EditText) v).setSelection(((EditText) v).length());
                break;
            case "click":
                click(arg);
                break;
            case "press":
            case "release":
                v = need(arg);
                long now = SystemClock.uptimeMillis();
                if (w[0].equals("press")) downTime = now;
                MotionEvent ev = MotionEvent.obtain(downTime, now, w[0].equals("press") ? MotionEvent.ACTION_DOWN
                        : MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0);
                v.dispatchTouchEvent(ev);
                ev.recycle();
                break;
            case "back":
                back();
                break;
            case "frames":
                frames(arg.split("\\s+"));
                return;
            case "picture":
                Device.nextPicture = java.nio.file.Files.readAllBytes(file(arg).toPath());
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

    /** Relative names are taken from the directory start.sh was called from. */
    static File file(String name) {
        File f = new File(name);
        String cwd = System.getProperty("host.cwd");
        return f.isAbsolute() || cwd == null ? f : new File(cwd, name);
    }

    // ---- time and the activity stack

    /** Lets ms pass in steps: background threads run, the main looper follows, the device acts. */
    void pump(long ms) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        Device.display(top());
        long left = ms;
        do {
            long d = Math.min(20, left);
            left -= d;
            Thread.sleep(d);
            main.idleFor(Duration.ofMillis(d));
            Device.tick(top());
            main.idle();
            sync();
        } while (left > 0);
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).ctl.get();
    }

    static View decor(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Starts activities the app asked for, closes finished ones and hands their results back. */
    void sync() {
        for (boolean changed = true; changed; ) {
            changed = false;
            ShadowActivity.IntentForResult r = top() == null ? null : shadowOf(top()).getNextStartedActivityForResult();
            if (r != null) {
                shadowOf(top()).getNextStartedActivity();
                launch(r.intent, r.requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0 && !changed; i--) {
                if (stack.get(i).ctl.get().isFinishing()) {
                    close(i, false);
                    changed = true;
                }
            }
        }
        Activity top = top();
        ShadowActivity.PermissionsRequest r = top == null || prompt != null ? null : shadowOf(top).getLastRequestedPermission();
        if (r != null && r != seenPerm) {
            seenPerm = prompt = r;
            promptActivity = top;
            boolean all = true;
            for (String p : r.requestedPermissions) all &= top.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
            if (all) answer(true);
        }
    }

    void launch(Intent intent, int requestCode) {
        ComponentName cn = intent.getComponent();
        ResolveInfo ri = cn == null ? app.getPackageManager().resolveActivity(intent, 0) : null;
        if (ri != null) cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        Class<?> cls;
        try {
            cls = Class.forName(cn.getClassName(), true, Host.class.getClassLoader());
        } catch (ClassNotFoundException | NullPointerException e) {
            cls = Object.class;
        }
        if (!Activity.class.isAssignableFrom(cls)) {
            // the permission dialog is shown by sync() itself
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                System.out.println("started outside the app (nothing happens): " + intent);
            }
            return;
        }
        Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (caller != null) {
            caller.ctl.pause();
            Device.surfaces(decor(caller.ctl.get()), false);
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

    /** Closes stack entry i; its result goes to its caller; the one below resumes. */
    void close(int i, boolean quitting) {
        Entry e = stack.remove(i);
        Activity a = e.ctl.get();
        boolean wasTop = i == stack.size();
        if (wasTop) {
            e.ctl.pause();
            Device.surfaces(decor(a), false);
        }
        if (promptActivity == a) prompt = null;
        Entry below = quitting || !wasTop || stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) below.ctl.restart();
        if (!quitting && e.requestCode >= 0 && stack.contains(e.caller)) {
            shadowOf(e.caller.ctl.get()).receiveResult(e.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
        if (below != null) below.ctl.resume();
        if (wasTop) e.ctl.stop();
        e.ctl.destroy();
    }

    // ---- what a person does

    /** The window a person can reach: the topmost dialog, else the activity. */
    View window() {
        if (top() == null) throw new IllegalStateException("no activity");
        List<Dialog> ds = dialogs(top());
        return ds.isEmpty() ? decor(top()) : ds.get(ds.size() - 1).getWindow().getDecorView();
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
        View f = null;
        for (int i = 0; f == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            f = find(((ViewGroup) v).getChildAt(i), key, byText);
        }
        return f;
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
        if (!c.isClickable()) {
            // nothing clickable holds it: a finger on its centre reaches what lies there
            int[] at = new int[2];
            v.getLocationInWindow(at);
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent ev = MotionEvent.obtain(0, 0, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
                v.getRootView().dispatchTouchEvent(ev);
                ev.recycle();
            }
        } else if (c.isEnabled()) c.performClick();
        else System.out.println(key + " is disabled: nothing happens");
    }

    /** The system's permission dialog: Allow grants, Deny refuses; the activity gets the result. */
    void answer(boolean allow) {
        String[] perms = prompt.requestedPermissions;
        if (allow) shadowOf(app).grantPermissions(perms);
        int[] res = new int[perms.length];
        for (int i = 0; i < perms.length; i++) res[i] = promptActivity.checkSelfPermission(perms[i]);
        int code = prompt.requestCode;
        prompt = null;
        promptActivity.onRequestPermissionsResult(code, perms, res);
    }

    void back() {
        if (prompt != null) {
            answer(false);
            return;
        }
        window();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        List<Dialog> ds = dialogs(top());
        if (!ds.isEmpty()) {
            Dialog d = ds.get(ds.size() - 1);
            if (!(d.dispatchKeyEvent(down) | d.dispatchKeyEvent(up))) d.onBackPressed();
        } else if (!(top().dispatchKeyEvent(down) | top().dispatchKeyEvent(up))) {
            top().onBackPressed();
        }
    }

    void frames(String[] names) throws Exception {
        int n = 0;
        for (String name : names) {
            Device.Cam c = Device.cam();
            if (c == null || !c.isPreviewing()) break;
            Camera.Parameters p = Device.openCamera.getParameters();
            c.invokePreviewCallback(Device.frame(file(name), p.getPreviewSize().width, p.getPreviewSize().height));
            n++;
            pump(1000 / Math.max(1, p.getPreviewFrameRate()));
        }
        System.out.println(n + " of " + names.length + " frames delivered" + (n < names.length ? " (no camera previewing)" : ""));
        pump(100);
    }

    void shot(File f) throws Exception {
        window();
        View d = decor(top());
        android.util.DisplayMetrics m = app.getResources().getDisplayMetrics();
        int w = d.getWidth() > 0 ? d.getWidth() : m.widthPixels, h = d.getHeight() > 0 ? d.getHeight() : m.heightPixels;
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
            texts(decor(a), "  ");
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
            System.out.println("camera " + ShadowCamera.getLastOpenedCameraId() + ": preview " + s.width + "x" + s.height
                    + (c.isPreviewing() ? ", previewing" : "") + (c.pending ? ", takePicture pending" : ""));
        }
        System.out.println("--");
        System.out.flush();
    }

    /** TextViews (text, hint), and other views with an id of the app; disabled ones marked. */
    void texts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v), what = (id == null ? "-" : id) + " " + v.getClass().getSimpleName();
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            what += " \"" + t.getText() + "\"" + (t.length() == 0 && t.getHint() != null ? " hint \"" + t.getHint() + "\"" : "");
        }
        if (!v.isEnabled()) what += " (disabled)";
        if (v instanceof TextView || id != null && !(v instanceof ViewGroup)
                && app.getPackageName().equals(v.getResources().getResourcePackageName(v.getId()))) {
            System.out.println(indent + what);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
