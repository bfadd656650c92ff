/*
 * Drives the app under Robolectric as a device and a user would. start parcels each intent and
 * walks the new activity through its lifecycle onto stack. step idles the main looper, then starts
 * the activities the top one asked for, sends intents meant for other apps to external, destroys
 * finishing activities and hands back their results, and grants permission requests. settle and
 * until repeat step, and each input helper ends with settle. The constructor installs a
 * ProxySelector that records every request path and can make chosen requests fail, and screen
 * renders the visible texts for checks and failure messages.
 */
package com.norvizo.whitemerakcomic;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;
import com.norvizo.whitemerakcomic.activity.HomeActivity;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the start and the tests: starts each activity the app asks for, lets
 * background work finish, answers permission prompts as a user who allows, hands results back,
 * and reads or presses what the screen shows.
 */
public class Host {
    public static final int PORT = 8765;
    /**
     * Kept only so that a shutdown hook can destroy the process. It stays null when a server was
     * already listening.
     */
    private static Process server;

    /**
     * Activity controllers from bottom to top. requestCodes and intents run parallel to this list,
     * index for index, and step removes from all three together.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    /**
     * Activities that finished inside onCreate; step destroys these without pausing or stopping
     * them.
     */
    private final Set<Activity> notStarted = new HashSet<>();
    /**
     * Intents that resolved to no activity of this app, in order; answer replies to the last one.
     */
    public final List<Intent> external = new ArrayList<>();
    /**
     * The permission request answered last, compared by identity so that each request is granted
     * only once.
     */
    private Object answeredPermissions;
    /**
     * The last toast reported, so that a toast still returned by ShadowToast is not reported
     * again.
     */
    private String lastToast;
    /** The path of every request sent since this host began. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Requests whose path holds this text get no answer, as when the server is down; null for none. */
    public volatile String failing;
    /**
     * Receives the screen dumps and the external and toast notes from say; when null, they go
     * nowhere.
     */
    public Consumer<String> onScreen;
    private String said;

    /** A new host starts with none of the app's singletons left from an earlier test; sounds play as a device's would. */
    public Host() {
        // Every media source reports a duration of 60000 ms and no preparation delay, so the
        // players the app creates can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                requests.add(uri.getPath());
                // Read once into a local, so that one request sees a single value even if a test
                // changes the volatile field meanwhile.
                String fail = failing;
                return Collections.singletonList(fail != null && uri.getPath().contains(fail)
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        // Each pair names a class under com.norvizo.whitemerakcomic and a static field in it,
        // which is set to null. A missing class or field throws, and the exception is rethrown so
        // the test fails at once.
        for (String[] field : new String[][]{{"data.SaveData", "saveData"}, {"lib.DownloaderManager", "downloaderManager"},
                {"lib.BookChecker", "bookChecker"}}) {
            try {
                java.lang.reflect.Field f = Class.forName("com.norvizo.whitemerakcomic." + field[0]).getDeclaredField(field[1]);
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the backend stand-in when nothing listens on its port. */
    public static synchronized void server() {
        // Checks first, so repeated calls, or a server already running, reuse whatever is
        // listening.
        if (listening()) return;
        try {
            File root = new File(System.getProperty("user.dir"));
            // Runs in the working directory so that the script path resolves; its output goes to
            // target/server.log.
            server = new ProcessBuilder("python3", "stubs/server/server.py").directory(root)
                    .redirectErrorStream(true).redirectOutput(new File(root, "target/server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Waits up to 100 tries of 100 ms, about 10 seconds, for the port to accept. It
            // returns after that even if nothing listens yet.
            for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean listening() {
        // A successful connect means something accepts on the port; the socket closes at once.
        try (Socket ignored = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Posts a form to the backend stand-in, as the app does, and returns the reply body. */
    public static String api(String name, String... keysAndValues) {
        try {
            StringBuilder body = new StringBuilder();
            // Arguments alternate key and value, and only values are URL-encoded. For example,
            // api("x", "a", "b c") posts a=b+c. An odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                body.append(i > 0 ? "&" : "").append(keysAndValues[i]).append('=')
                        .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
            }
            HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/api/" + name).openConnection();
            con.setDoOutput(true);
            // Writing the body turns the request into a POST, because doOutput is set.
            con.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            // The \A delimiter makes next() return the whole stream; an empty body gives an empty
            // string.
            try (Scanner in = new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return in.hasNext() ? in.next() : "";
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** How many times the app has called this endpoint. */
    public long sent(String api) {
        synchronized (requests) {
            // Counts only exact path matches. The stream is iterated while holding the
            // synchronized list's lock, because the proxy thread may add to the list meanwhile.
            return requests.stream().filter(path -> path.equals("/api/" + api)).count();
        }
    }

    /** A new account registered on the stand-in (password "secret"); its code. */
    public static String newUser() {
        // The code is the reply's text before its first '&'.
        return api("user/register", "color", "Teal", "birthdate", "", "contact", "", "password", "c2VjcmV0").split("&")[0];
    }

    /** Runs one statement on the stand-in's database, with its values as parameters. */
    public static void sql(String statement, String... values) {
        // A python3 child runs sqlite3 so that values bind as parameters: the statement is argv[2]
        // and the values are argv[3:]. A nonzero exit fails the test with the statement.
        List<String> command = new ArrayList<>(Arrays.asList("python3", "-c",
                "import sqlite3, sys; db = sqlite3.connect(sys.argv[1]); db.execute(sys.argv[2], sys.argv[3:]); db.commit()",
                "stubs/server/data/stand-in.db", statement));
        command.addAll(Arrays.asList(values));
        try {
            if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new AssertionError(statement);
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A returning user's start: with the language, intro and code saved, Splash loads the account and opens Home. */
    public Activity signIn(String code) {
        Application app = app();
        SaveData.getInstance(app).add("language", "english");
        SaveData.getInstance(app).add("intro", "1");
        SaveData.getInstance(app).add("code", code);
        // Granting these beforehand lets the app's permission checks pass without a request that
        // step would have to answer.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        launch();
        until(() -> top() instanceof HomeActivity);
        return top();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the package's launcher intent. Its request code of -1 means no result goes back to
     * anything below it.
     */
    public Activity launch() {
        Application app = app();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
    }

    public Activity start(Intent intent, int requestCode) {
        // As on a device, the started activity gets a parcelled copy of the intent, not the sender's objects.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The current top is shown, then paused and stopped, before the new activity is created.
        if (!stack.isEmpty()) {
            show();
            stack.get(stack.size() - 1).pause().stop();
        }
        Class<? extends Activity> type;
        try {
            // An intent without a component throws NullPointerException here, so step resolves
            // implicit intents before calling start.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        // The extras of the parcelled copy need the app's class loader to rebuild the app's own
        // Parcelable and Serializable types.
        intent.setExtrasClassLoader(type.getClassLoader());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // Only the first activity is marked as task root; step marks the bottom one again after
        // removals.
        shadowOf(controller.get()).setIsTaskRoot(stack.isEmpty());
        stack.add(controller);
        requestCodes.add(requestCode);
        intents.add(intent);
        // An activity that finishes in onCreate is neither started nor resumed.
        if (controller.create().get().isFinishing()) notStarted.add(controller.get());
        else controller.start().postCreate(null).resume().visible();
        return controller.get();
    }

    /**
     * Null when the stack is empty, for example after the last activity finishes.
     */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        // Fails with the current screen when a different activity is on top.
        if (!type.isInstance(top)) throw new AssertionError("on " + name(top) + ", not " + type.getSimpleName() + "\n" + screen());
        return (T) top;
    }

    /** One turn of the host: due messages run, started and finished activities are followed. */
    public boolean step() {
        // busy starts true if messages were pending before the idle. Each start, finish or
        // permission answer below also sets it, and settle counts quiet turns from it.
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        // Runs the messages due within the next 100 ms of looper time, advancing its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Application app = app();
        ShadowActivity.IntentForResult next;
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        // Drains the top activity's queued starts and drops the matching application-level record
        // for each. Adding each at index 0 reverses the order in which the shadow hands them out.
        while (top() != null && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            started.add(0, next);
        }
        for (ShadowActivity.IntentForResult each : started) {
            busy = true;
            Intent intent = each.intent;
            // An implicit intent is started only if it resolves to an activity of this app. Any
            // other intent goes to external, except the permission-request intent, which the
            // permission block below answers instead.
            if (intent.getComponent() == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
                    if (!intent.getAction().equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) {
                        external.add(intent);
                        say("external: " + intent);
                    }
                    continue;
                }
                intent = new Intent(intent).setClassName(app, info.activityInfo.name);
            }
            // CLEAR_TASK finishes every activity on the stack; the removal loop below tears them
            // down in this same step.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (Activity a : activities()) a.finish();
            }
            start(intent, each.requestCode);
        }
        // Walks from the top down, so removing index i leaves lower indexes valid and the result
        // goes to the activity just below the finished one.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing()) continue;
            busy = true;
            boolean wasTop = i == stack.size() - 1;
            if (wasTop) show();
            ActivityController<? extends Activity> controller = stack.remove(i);
            int requestCode = requestCodes.remove(i);
            Intent intent = intents.remove(i);
            // Activities in notStarted were never started, so only destroy runs for them.
            if (!notStarted.remove(a)) controller.pause().stop();
            controller.destroy();
            // A request code of 0 or more delivers the finished activity's result code and data,
            // matched to the intent it was started with. Starts with -1 deliver nothing.
            if (i > 0 && requestCode >= 0) {
                shadowOf(stack.get(i - 1).get()).receiveResult(intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            // The activity now exposed restarts and resumes, as on a return from the back stack.
            if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
        }
        if (!stack.isEmpty()) shadowOf(stack.get(0).get()).setIsTaskRoot(true);
        Activity top = top();
        if (top != null) {
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            // Grants everything requested and reports it as granted. A new int array is all zeros,
            // and 0 is PERMISSION_GRANTED.
            if (request != null && request != answeredPermissions) {
                answeredPermissions = request;
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                busy = true;
            }
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            lastToast = toast;
            say("toast: " + toast);
        }
        return busy;
    }

    /** Runs the steps while the app's background tasks wait, as on a slow network; then lets them go on. */
    public void whileRequestsWait(Runnable steps) {
        // AsyncTask work is queued in held instead of run, so steps see the app before any reply.
        // Restoring the executor in finally keeps later code unaffected even if steps throws.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            steps.run();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The held tasks run here on the calling thread, in the order they were submitted; settle
        // then delivers their results.
        held.forEach(Runnable::run);
        settle();
    }

    /** Lets background work finish: turns until nothing has happened for a while. */
    public void settle() {
        // Stops after 15 quiet turns in a row, each with a 30 ms sleep, or after 400 turns at
        // most, so an app that never goes quiet cannot hang the test.
        for (int quiet = 0, n = 0; quiet < 15 && n < 400; n++) {
            quiet = step() ? 0 : quiet + 1;
            pause(30);
        }
    }

    /** Turns until the condition holds; fails with the screen after 20 seconds. */
    public void until(BooleanSupplier condition) {
        // The deadline is wall-clock time, because step also waits on real background threads and
        // the network.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on\n" + screen());
            step();
            pause(30);
        }
        settle();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Activities from bottom to top of the stack.
     */
    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) list.add(c.get());
        return list;
    }

    public List<Dialog> dialogs() {
        List<Dialog> list = new ArrayList<>();
        // Keeps only the showing dialogs of the top activity or of no activity. Adding each at
        // index 0 reverses the shadow's list, and roots and back treat the first as the front one.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && onTop(d.getContext())) list.add(0, d);
        return list;
    }

    private boolean onTop(Context c) {
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        return c == top() || !(c instanceof Activity);
    }

    private PopupWindow popup() {
        PopupWindow p = shadowOf(app()).getLatestPopupWindow();
        return p != null && p.isShowing() && onTop(p.getContentView().getContext()) ? p : null;
    }

    /** The views a user can touch now, the front one first. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog d : dialogs()) roots.add(d.getWindow().getDecorView());
        if (popup() != null) roots.add(popup().getContentView());
        if (top() != null) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** The view showing this text or hint, or with this id name; one in sight before one scrolled away. */
    public View find(String what) {
        // Every root is searched for a match in sight before any search allows views scrolled out
        // of view, so a visible match wins over an earlier hidden one.
        for (boolean inSight : new boolean[]{true, false}) {
            for (View root : roots()) {
                View v = find(root, what, inSight);
                if (v != null) return v;
            }
        }
        return null;
    }

    private View find(View v, String what, boolean inSight) {
        if (!v.isShown()) return null;
        // getId() > 0 excludes NO_ID, which is -1.
        boolean matches = v.getId() > 0 && what.equals(idName(v));
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // The text is compared trimmed, and the hint counts only while the text is empty.
            matches |= t.getText().toString().trim().equals(what)
                    || t.getText().length() == 0 && t.getHint() != null && t.getHint().toString().equals(what);
        }
        // getGlobalVisibleRect returns false when no part of the view is on screen.
        if (matches && (!inSight || v.getGlobalVisibleRect(new Rect()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), what, inSight);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String idName(View v) {
        try {
            // An id missing from the resources throws and gives null, which never equals the name
            // searched for.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** Taps the view showing this text (or with this id name), as a finger would. */
    public void click(String what) {
        View v = find(what);
        if (v == null) throw new AssertionError("no \"" + what + "\" on\n" + screen());
        tap(v);
    }

    /** Taps the cell at this index of the grid or list with this id name, for cells that show no text. */
    public void item(String what, int index) {
        tap(((ViewGroup) find(what)).getChildAt(index));
    }

    private void tap(View v) {
        // A floating action menu is toggled directly rather than through a click on one of its
        // views.
        if (v instanceof FloatingActionMenu) {
            ((FloatingActionMenu) v).toggle(false);
            settle();
            return;
        }
        // Climbs to the first view that can take the tap: one with a click listener, a row of an
        // AdapterView (which gets an item click at its position), a clickable view, or the topmost
        // view.
        while (true) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                break;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
            if (v.isClickable() || !(v.getParent() instanceof View)) {
                v.performClick();
                break;
            }
            v = (View) v.getParent();
        }
        settle();
    }

    /** A finger pressed on the view at (x, y) of its own, then lifted. */
    public void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Runs pending main-looper work between the down and the up.
        shadowOf(Looper.getMainLooper()).idle();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** A finger drawn across the screen by (dx, dy) from its middle. */
    public void swipe(float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        Activity top = top();
        // Starts at (160, 240) and moves halfway in the first 50 ms and the rest in the next, so
        // gesture detectors see a direction before the up.
        top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 240, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 160 + dx / 2, 240 + dy / 2, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 160 + dx, 240 + dy, 0));
        settle();
    }

    /** Two quick taps at height y of the screen. */
    public void doubleTap(float y) {
        long t = SystemClock.uptimeMillis();
        Activity top = top();
        // Two down-up pairs 150 ms apart, each lasting 50 ms.
        for (long at : new long[]{t, t + 150}) {
            top.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 160, y, 0));
            top.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 160, y, 0));
        }
        settle();
    }

    /** Scrolls the scroll view to its end; the next frame tells the scroll listeners. */
    public void scroll(View view) {
        FrameLayout scroll = (FrameLayout) view;
        // Scrolls until the first child's bottom meets the view's bottom, then calls
        // dispatchOnScrollChanged through ReflectionHelpers so listeners hear of it now.
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        settle();
    }

    /** A finger's pull on a refresh layout: its spinner shows, and it tells its listener as the pull ends. */
    public void pull(View layout) {
        ((SwipeRefreshLayout) layout).setRefreshing(true);
        // mListener is SwipeRefreshLayout's private listener field; it is read here to call
        // onRefresh directly.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        settle();
    }

    /** The other app that the last intent to another app went to (a gallery, a camera) answers it. */
    public void answer(Intent result) {
        // Delivers RESULT_OK with the given data against the last external intent. It throws if no
        // intent has gone out.
        shadowOf(top()).receiveResult(external.get(external.size() - 1), Activity.RESULT_OK, result);
        settle();
    }

    /** Types into the field with this id name or hint. */
    public void type(String what, String text) {
        View v = find(what);
        if (!(v instanceof EditText)) throw new AssertionError("no field \"" + what + "\" on\n" + screen());
        ((EditText) v).setText(text);
        settle();
    }

    /** Chooses the options menu item with this title. */
    public void menu(String title) {
        // The first visible item whose title matches exactly is chosen.
        MenuItem item = menuItems().stream().filter(m -> title.equals(String.valueOf(m.getTitle()))).findFirst()
                .orElseThrow(() -> new AssertionError("no menu item \"" + title + "\" on\n" + screen()));
        // The item goes straight to onOptionsItemSelected, without the menu ever showing.
        top().onOptionsItemSelected(item);
        settle();
    }

    private List<MenuItem> menuItems() {
        List<MenuItem> items = new ArrayList<>();
        Activity top = top();
        // Rebuilt on each call through the activity's own create and prepare callbacks. It stays
        // empty unless the activity is an AppCompatActivity with a support action bar and both
        // callbacks return true.
        MenuBuilder menu = new MenuBuilder(top);
        if (top instanceof AppCompatActivity && ((AppCompatActivity) top).getSupportActionBar() != null
                && top.onCreateOptionsMenu(menu) && top.onPrepareOptionsMenu(menu)) {
            for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) items.add(menu.getItem(i));
        }
        return items;
    }

    public void back() {
        List<Dialog> dialogs = dialogs();
        // The front dialog takes the back press when a dialog shows; otherwise the top activity
        // takes it.
        if (!dialogs.isEmpty()) dialogs.get(0).onBackPressed();
        else top().onBackPressed();
        settle();
    }

    /** What the screen shows: the activity, its title and menu, its texts, any popup and dialog. */
    public String screen() {
        Activity top = top();
        StringBuilder sb = new StringBuilder("== " + name(top));
        if (top instanceof AppCompatActivity && ((AppCompatActivity) top).getSupportActionBar() != null) {
            sb.append("  [").append(((AppCompatActivity) top).getSupportActionBar().getTitle()).append("]");
            for (MenuItem m : menuItems()) sb.append(" (").append(m.getTitle()).append(")");
        }
        // Each section starts on a new line, and texts appends each non-blank text after " | ".
        if (top != null) texts(top.getWindow().getDecorView(), sb.append("\n"));
        if (popup() != null) texts(popup().getContentView(), sb.append("\n  popup:"));
        for (Dialog d : dialogs()) texts(d.getWindow().getDecorView(), sb.append("\n  dialog:"));
        return sb.toString();
    }

    /**
     * A substring match over the whole dump, so it also matches the activity name, the title and
     * the menu titles.
     */
    public boolean shows(String text) {
        return screen().contains(text);
    }

    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty EditText shows its hint. Any other TextView shows its text even when empty,
            // and the blank check below skips it.
            CharSequence text = t.getText().length() > 0 || !(v instanceof EditText) ? t.getText() : t.getHint();
            if (text != null && text.toString().trim().length() > 0) {
                sb.append(" | ").append(text.toString().trim().replace('\n', ' '));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }

    private static String name(Activity a) {
        return a == null ? "(nothing)" : a.getClass().getSimpleName();
    }

    public void show() {
        say(screen());
    }

    private void say(String text) {
        // A repeat of the last text is dropped. said updates even with no listener, so a listener
        // set later skips the current screen.
        if (onScreen != null && !text.equals(said)) onScreen.accept(text);
        said = text;
    }
}
