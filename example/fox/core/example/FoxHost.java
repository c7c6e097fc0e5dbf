package fox.core.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.Button;

import fox.ninetales.FXArgs;
import fox.ninetales.FXBoot;
import fox.ninetales.FXCallbackContext;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;
import fox.ninetales.FXPlugin;
import fox.ninetales.FXPluginResult;
import fox.ninetales.FXProgressStatus;
import fox.ninetales.FXProxy;
import fox.ninetales.app.ProgressContext;
import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.FXBridge;
import fox.ninetales.engine.FXBridgeSet;
import fox.ninetales.engine.FXWebView;
import fox.ninetales.engine.JavascriptInterface;
import fox.core.comm.SessionManager;
import fox.core.util.permission.PermissionHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The example host: does the Ninetales engine's part for one app under Robolectric. It sets up FXPlatform with an
 * Activity, creates fox.core's proxies, plug-ins and boots, binds them to the app and runs typed commands from
 * standard input as the app's JavaScript would. Standard output gets one JSON line per return value and per
 * delivery; logs go to standard error.
 * <pre>
 * mvn -q test-compile exec:java -Dexec.mainClass=fox.core.example.FoxHost \
 *     [-Dexec.args="appName [MAIN_APP|H5_APP]"]      (default: main MAIN_APP; commands on standard input)
 * (.mvn/jvm.config opens java.io to the native graphics that the image natives draw with, inside Maven's JVM)
 *
 * [async] Class method-or-action args...
 *                      a proxy's @JavascriptInterface method (matched by name and count) or a plug-in's action
 *                      (execute, or syncExecute when the plug-in overrides only that), called on the JavaBridge
 *                      thread. Prints {"return":..} (not for void methods) and each delivery as
 *                      {"success"|"error"|"cancel"|"process":..} or {"event":name,"data":..}; async waits for the
 *                      final delivery. An arg is a word, a "JSON string" or a {..} / [..] JSON token; a bare null
 *                      is null. A Java exception prints {"exception":..}, a bad command {"hostError":..}.
 * boot Class           starts a boot, prints {"progress":name,"sum":n} lines and {"done":status}, waits for done
 * request url          a web-view request through the plug-ins: {"response":{"mimeType":..,"data":..}} or null
 * console LEVEL text   a console message (LOG, DEBUG, WARNING, ERROR, TIP) to the plug-ins
 * grant|deny perm...   grants or denies permissions; permission requests are answered from these
 * result OK|CANCELED   hands the result of the next activity started for a result back to the app
 * click text           clicks that button of the shown alert dialog
 * sleep ms             lets async work run;  exit;  # comment
 * </pre>
 * Started activities print {"activity":{..}}, alert dialogs {"dialog":{..}}. While a call or boot waits and the app
 * waits on the user (an alert dialog or an activity started for a result), the next lines are run meanwhile.
 */
public class FoxHost {
    private static Logger logger = LoggerFactory.getLogger(FoxHost.class);

    private static final long TIMEOUT = 60_000;

    /** An alert dialog's buttons from left to right. */
    private static final int[] BUTTONS = {
            DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE};

    /** The runtime-permission dialog's activity: answered by the host from the granted permissions. */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    /**
     * The simple class name is the command's Class. A later class with the same simple name would
     * replace an earlier one.
     */
    private static final String[] PROXIES = {
            "fox.core.plugins.natives.NativeProxy", "fox.core.plugins.device.DeviceProxy",
            "fox.core.plugins.file.FileProxy", "fox.core.plugins.comm.HttpClient",
            "fox.core.plugins.comm.SessionProxy", "fox.core.plugins.cover.CoverProxy",
            "fox.core.plugins.preference.PreferenceProxy", "fox.core.plugins.security.CipherProxy",
            "fox.core.plugins.security.SecurityProxy", "fox.core.plugins.version.VersionProxy"};
    private static final String[] PLUGINS = {
            "fox.core.plugins.bus.ShareBusProxy", "fox.core.plugins.cdn.CDNPlugin",
            "fox.core.plugins.logger.LoggerPlugin", "fox.core.plugins.logger.TracePlugin"};
    /**
     * Boots are only created here and start on a boot command.
     */
    private static final String[] BOOTS = {"fox.core.trace.TraceManager", "fox.core.version.VersionReady"};

    public static void main(String[] args) {
        // Robolectric loads the session's classes anew: hand the arguments over as system properties
        System.setProperty("fox.host.app", args.length > 0 ? args[0] : "main");
        System.setProperty("fox.host.type", args.length > 1 ? args[1] : FXAppType.MAIN_APP.name());
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 0 only when the session ran without a failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The session under Robolectric (run by main, not a test of the build); real pixels for the image code. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        @Test
        public void run() throws Exception {
            new FoxHost().run(System.getProperty("fox.host.app", "main"),
                    FXAppType.parse(System.getProperty("fox.host.type", FXAppType.MAIN_APP.name())));
        }
    }

    /** The JS side of one call: prints its deliveries. */
    private static class Call implements FXCallbackContext.Listener {
        final FXCallbackContext context;
        /**
         * Written by whichever thread delivers and read by the host's wait loop.
         */
        volatile boolean done;
        volatile boolean closed;

        Call(String appName, boolean async) {
            context = new FXCallbackContext(appName, async, this);
        }

        @Override
        public void onResult(FXCallbackContext ctx, FXPluginResult.Status status, Object message, boolean keepCallback) {
            // Any delivery that keeps the callback prints as "process", whatever its status; a
            // final SUCCESS prints as "success".
            print(keepCallback ? "process" : status.name().toLowerCase(), message);
            // Once final, always done, even if a later delivery keeps the callback.
            done |= !keepCallback;
        }

        @Override
        public void onEvent(FXCallbackContext ctx, String eventName, String data) {
            print("event", eventName, "data", data);
        }
    }

    private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    private final Map<String, Object> objects = new LinkedHashMap<>();
    /**
     * Each proxy's open call, so a call nested inside another's wait can hand deliveries back
     * afterwards.
     */
    private final Map<FXProxy, Call> openCalls = new LinkedHashMap<>();
    private final List<FXBoot> started = new ArrayList<>();
    private String appName;
    private Handler bridge;
    private Activity activity;
    private FXInterface fx;
    private ShadowActivity shadowActivity;
    /**
     * The last request answered, so the same request is never answered twice.
     */
    private ShadowActivity.PermissionsRequest answered;
    private AlertDialog shownDialog;
    private boolean exiting;

    private void run(String appName, FXAppType appType) throws Exception {
        this.appName = appName;
        // Daemon so a pending bridge task never keeps the JVM alive. It plays the part of the
        // WebView's JavaBridge thread.
        HandlerThread bridgeThread = new HandlerThread("JavaBridge");
        bridgeThread.setDaemon(true);
        bridgeThread.start();
        bridge = new Handler(bridgeThread.getLooper());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowActivity = shadowOf(activity);
        fx = new FXInterface(activity);
        // The platform and the bridge are set up before any proxy is created and bound.
        FXPlatform.getInstance().setup(activity, fx);
        FXWebView webView = new FXWebView(activity);
        FXBridgeSet.getInstance().put(new FXBridge(appName, webView));
        if (FXAppType.MAIN_APP.equals(appType)) {
            // the main app's name stands for the default session
            SessionManager.getInstance().setDefaultAlias(appName);
        }
        for (String name : PROXIES) {
            FXProxy proxy = (FXProxy) create(name);
            proxy.bind(appName, appType, webView, fx);
            // Each proxy is bound before it initializes.
            proxy.pluginInitialize();
        }
        for (String name : PLUGINS) {
            FXPlugin plugin = (FXPlugin) create(name);
            plugin.bind(webView);
            plugin.initialize(fx, webView);
        }
        for (String name : BOOTS) {
            create(name);
        }
        // Runs what setup posted and prints any dialog before the first command.
        pump();
        String line;
        while (!exiting && (line = in.readLine()) != null) {
            command(line);
        }
        // Boots stop in the order they started; a boot started twice is stopped twice.
        for (FXBoot boot : started) {
            boot.stop(fx);
        }
    }

    /**
     * Needs an accessible no-argument constructor.
     */
    private Object create(String className) throws Exception {
        Object object = Class.forName(className).getDeclaredConstructor().newInstance();
        objects.put(object.getClass().getSimpleName(), object);
        return object;
    }

    private void command(String line) {
        List<String> t = tokens(line.trim());
        // # marks a comment only as the first token.
        if (t.isEmpty() || t.get(0).startsWith("#")) {
            return;
        }
        List<String> rest = t.subList(1, t.size());
        try {
            switch (t.get(0)) {
                case "exit":
                    exiting = true;
                    break;
                case "sleep":
                    // Pumps the main Looper every 10 ms while sleeping.
                    long end = System.currentTimeMillis() + Long.parseLong(rest.get(0));
                    while (System.currentTimeMillis() < end) {
                        pump();
                        Thread.sleep(10);
                    }
                    break;
                case "grant":
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(rest.toArray(new String[0]));
                    break;
                case "deny":
                    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(rest.toArray(new String[0]));
                    break;
                case "result":
                    ShadowActivity.IntentForResult started = startedForResult(true);
                    if (started == null) {
                        throw new IllegalStateException("no activity started for a result");
                    }
                    // Anything but OK is RESULT_CANCELED, and no data intent is passed.
                    fx.onActivityResult(started.requestCode,
                            "OK".equals(rest.get(0)) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                    pump();
                    break;
                case "click":
                    // Words are joined with one space, so a button text with other spacing cannot
                    // be clicked.
                    click(String.join(" ", rest));
                    break;
                case "boot":
                    boot((FXBoot) find(rest.get(0)));
                    break;
                case "request":
                    request(rest.get(0));
                    break;
                case "console":
                    // The level must be an exact MessageLevel name. Every plug-in gets the
                    // message, in creation order.
                    ConsoleMessage message = new ConsoleMessage(String.join(" ", rest.subList(1, rest.size())),
                            "host", 0, ConsoleMessage.MessageLevel.valueOf(rest.get(0)));
                    for (Object object : objects.values()) {
                        if (object instanceof FXPlugin) {
                            ((FXPlugin) object).onConsoleMessage(message);
                        }
                    }
                    break;
                case "async":
                    call(true, rest);
                    break;
                default:
                    // The whole token list goes on: the first token is the class.
                    call(false, t);
            }
        } catch (Exception e) {
            logger.error(line, e);
            // Errors raised once exiting is set (such as a wait ended by end of input) are only
            // logged.
            if (!exiting) {
                print("hostError", e.toString());
            }
        }
    }

    private Object find(String simpleName) {
        Object object = objects.get(simpleName);
        if (object == null) {
            throw new IllegalArgumentException("no proxy, plug-in or boot " + simpleName);
        }
        return object;
    }

    // ------------------------------------------------------------------ calls

    private void call(boolean async, List<String> t) throws Exception {
        Object target = find(t.get(0));
        String name = t.get(1);
        List<String> args = t.subList(2, t.size());
        // Only a dialog newer than this one makes the wait read input.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Call call = new Call(appName, async);
        Callable<Object> body;
        boolean hasReturn = true;
        Call outer = null;
        FXProxy proxy = null;
        if (target instanceof FXProxy) {
            proxy = (FXProxy) target;
            // getMethods has no fixed order, so overloads with the same argument count are not
            // told apart.
            Method method = method(proxy.getClass(), name, args.size());
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = convert(args.get(i), method.getParameterTypes()[i]);
            }
            hasReturn = method.getReturnType() != void.class;
            // put hands back the call this proxy had open, which is the earlier call still waiting
            // on the user when calls nest.
            outer = openCalls.put(proxy, call);
            // Set before the body is posted so every delivery of this call reaches it.
            proxy.setCallbackContext(call.context);
            FXProxy p = proxy;
            // proxy is assigned twice, so the lambda needs this final copy.
            body = () -> method.invoke(p, values);
        } else if (target instanceof FXPlugin) {
            FXPlugin plugin = (FXPlugin) target;
            JSONArray array = new JSONArray();
            for (String arg : args) {
                array.put(value(arg));
            }
            FXArgs fxArgs = new FXArgs(array);
            // Only overrides below FXPlugin count. syncExecute has no callback context, so it is
            // chosen only when execute is not also overridden.
            if (declares(plugin.getClass(), "syncExecute") && !declares(plugin.getClass(), "execute")) {
                body = () -> plugin.syncExecute(name, fxArgs);
            } else {
                body = () -> plugin.execute(name, fxArgs, call.context);
            }
        } else {
            throw new IllegalArgumentException(t.get(0) + " is a boot: boot " + t.get(0));
        }
        try {
            Object value = onBridge(body, before);
            if (hasReturn) {
                print("return", value);
            }
            // A sync call does not wait. Deliveries after the return print during a later pump,
            // await or sleep.
            if (async && !await(() -> call.done, before)) {
                throw new IllegalStateException("no final result");
            }
        } catch (ExecutionException e) {
            // A proxy method runs by reflection, so its exception comes wrapped twice. A plug-in's
            // exception is wrapped only once.
            Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
            logger.error(name, cause);
            print("exception", cause.toString());
        } finally {
            // A closed call is never restored as the outer one of a later call.
            call.closed = true;
            // a call made while an earlier one waits on the user: later deliveries go back to the earlier one
            if (outer != null && !outer.closed) {
                proxy.setCallbackContext(outer.context);
                openCalls.put(proxy, outer);
            }
        }
    }

    private static Method method(Class<?> type, String name, int count) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == count && m.isAnnotationPresent(JavascriptInterface.class)) {
                return m;
            }
        }
        throw new IllegalArgumentException("no @JavascriptInterface " + type.getSimpleName() + "." + name + " with " + count + " args");
    }

    private static boolean declares(Class<?> type, String method) {
        for (Class<?> c = type; c != FXPlugin.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs body on the JavaBridge thread (where a WebView calls JS interfaces) while the main Looper runs. */
    private Object onBridge(Callable<Object> body, AlertDialog before) throws Exception {
        // FutureTask keeps the body's exception, and get rethrows it as ExecutionException.
        // Meanwhile await keeps the main Looper running, so work the body posts there still gets
        // done.
        FutureTask<Object> task = new FutureTask<>(body);
        bridge.post(task);
        // On a time-out or at exit the task may still run on the bridge thread.
        if (!await(task::isDone, before)) {
            throw new IllegalStateException("no return");
        }
        return task.get();
    }

    private void boot(FXBoot boot) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        FXProgressStatus[] status = {null};
        String name = boot.getClass().getSimpleName();
        ProgressContext context = new ProgressContext(name, new ProgressContext.Listener() {
            @Override
            public void onProgress(String label, double sum) {
                print("progress", label, "sum", sum);
            }

            @Override
            public void onDone(FXProgressStatus s) {
                print("done", s.name());
                status[0] = s;
            }
        });
        // Recorded before it starts, so it is stopped at exit even if it fails.
        started.add(boot);
        Thread thread = new Thread(() -> {
            try {
                boot.start(fx, context);
            } catch (Throwable e) {
                logger.error(name, e);
                print("exception", e.toString());
                // FAIL ends the wait even when start throws before reporting done.
                status[0] = FXProgressStatus.FAIL;
            }
        }, "boot-" + name);
        thread.setDaemon(true);
        thread.start();
        if (!await(() -> status[0] != null, before)) {
            throw new IllegalStateException(name + " not done");
        }
    }

    private void request(String url) throws Exception {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        Object answer = onBridge(() -> {
            // Plug-ins are asked in creation order, and the first response wins.
            for (Object object : objects.values()) {
                WebResourceResponse response = object instanceof FXPlugin
                        ? ((FXPlugin) object).shouldInterceptRequest(request) : null;
                if (response != null) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    try (InputStream stream = response.getData()) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = stream.read(buffer)) > 0; ) {
                            data.write(buffer, 0, n);
                        }
                    }
                    return new JSONObject().put("mimeType", response.getMimeType())
                            .put("data", data.toString(StandardCharsets.UTF_8.name()));
                }
            }
            return null;
        }, ShadowAlertDialog.getLatestAlertDialog());
        print("response", answer);
    }

    // ------------------------------------------------------------------ the main Looper and the user

    /**
     * Runs the main Looper until done (or the time limit); while the app waits on the user (an alert dialog newer
     * than before, an activity started for a result) runs the next input lines. False when not done in time or
     * input ended.
     */
    private boolean await(BooleanSupplier done, AlertDialog before) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!exiting) {
            pump();
            if (done.getAsBoolean()) {
                return true;
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Input is read only while the app waits on the user. Otherwise the loop sleeps 10 ms
            // until the deadline.
            if ((dialog != null && dialog != before && dialog.isShowing())
                    || startedForResult(false) != null) {
                // The line runs nested and may start its own call and wait; its deliveries print
                // before this wait ends.
                String line = in.readLine();
                // End of input ends this wait and the main loop.
                if (line == null) {
                    exiting = true;
                } else {
                    command(line);
                }
                // The deadline restarts after every line, so time spent waiting on input never
                // counts against the call.
                end = System.currentTimeMillis() + TIMEOUT;
            } else if (System.currentTimeMillis() > end) {
                break;
            } else {
                Thread.sleep(10);
            }
        }
        return false;
    }

    /** Runs what is due on the main Looper, answers permission requests, shows started activities and dialogs. */
    private void pump() throws Exception {
        try {
            // Runs every task due on the main Looper.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            // what an app's UI thread would crash with: reported, and the host goes on
            logger.error("main Looper", e);
            print("exception", e.toString());
        }
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        // Each request is answered once, from the permissions granted or denied so far.
        if (request != null && request != answered) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
            }
            PermissionHelper.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            // Idled again so what the permission result posts runs now.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Started activities are consumed here, so each prints only once.
        for (Intent intent; (intent = shadowActivity.getNextStartedActivity()) != null; ) {
            if (REQUEST_PERMISSIONS.equals(intent.getAction())) {
                continue;
            }
            print("activity", new JSONObject().put("action", intent.getAction()).put("data", intent.getDataString()));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each dialog prints once, listing only its visible buttons from left to right. A missing
        // title or message prints as "null".
        if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
            shownDialog = dialog;
            JSONArray buttons = new JSONArray();
            for (int which : BUTTONS) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == Button.VISIBLE) {
                    buttons.put(button.getText().toString());
                }
            }
            print("dialog", new JSONObject().put("title", String.valueOf(shadowOf(dialog).getTitle()))
                    .put("message", String.valueOf(shadowOf(dialog).getMessage())).put("buttons", buttons));
        }
    }

    /** The next activity started for a result, taken or peeked (plain starts and permission dialogs passed over). */
    private ShadowActivity.IntentForResult startedForResult(boolean take) {
        ShadowActivity.IntentForResult next;
        // Plain starts (negative request code) and permission dialogs are dropped from the queue,
        // so only a result request remains at its head.
        while ((next = shadowActivity.peekNextStartedActivityForResult()) != null
                && (next.requestCode < 0 || REQUEST_PERMISSIONS.equals(next.intent.getAction()))) {
            shadowActivity.getNextStartedActivityForResult();
        }
        return take ? shadowActivity.getNextStartedActivityForResult() : next;
    }

    private void click(String text) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : BUTTONS) {
            // Only the latest dialog, and only while it shows; the text must match exactly.
            Button button = dialog == null || !dialog.isShowing() ? null : dialog.getButton(which);
            if (button != null && button.getText().toString().equals(text)) {
                button.performClick();
                // Pumped so the dismiss listeners run and their output appears before the next
                // command.
                pump();
                return;
            }
        }
        throw new IllegalStateException("no shown dialog button " + text);
    }

    // ------------------------------------------------------------------ input and output

    /** Words; a "JSON string" or a balanced {..} / [..] token is kept whole. */
    private static List<String> tokens(String line) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        int n = line.length();
        while (i < n) {
            if (Character.isWhitespace(line.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            // Depth counts only in tokens starting with { or [, and braces inside their strings
            // are skipped. A quote inside a plain word does not start a string. Example: x {"a":
            // "} b"} y gives three tokens.
            int depth = 0;
            boolean quoted = false;
            char first = line.charAt(i);
            while (i < n) {
                char c = line.charAt(i++);
                if (quoted) {
                    if (c == '\\') {
                        i++;
                    } else if (c == '"') {
                        quoted = false;
                    }
                } else if (c == '"' && (first == '"' || depth > 0)) {
                    quoted = true;
                } else if (c == '{' || c == '[') {
                    depth += first == '{' || first == '[' ? 1 : 0;
                } else if (c == '}' || c == ']') {
                    depth -= first == '{' || first == '[' ? 1 : 0;
                }
                if (!quoted && depth == 0 && (i >= n || Character.isWhitespace(line.charAt(i)))) {
                    break;
                }
            }
            // A backslash at the end of the line steps i past n. An unbalanced token runs to the
            // end of the line.
            tokens.add(line.substring(start, Math.min(i, n)));
        }
        return tokens;
    }

    /** A token as a JS value: JSON string, object, array, number, boolean, null; else the word itself. */
    private static Object value(String token) throws Exception {
        // Only plain JSON numbers qualify: "+1", ".5" and "1." stay words.
        if (token.startsWith("\"") || token.startsWith("{") || token.startsWith("[")
                || token.matches("true|false|null|-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) {
            return new JSONTokener(token).nextValue();
        }
        return token;
    }

    private static Object convert(String token, Class<?> type) throws Exception {
        String text = token.startsWith("\"") ? (String) new JSONTokener(token).nextValue() : token;
        if (type == String.class) {
            // Only a bare null becomes null; a quoted "null" is the word null.
            // Boolean.parseBoolean reads anything but "true" (any case) as false.
            return "null".equals(token) ? null : text;
        } else if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        } else if (type == long.class || type == Long.class) {
            return Long.parseLong(text);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(text);
        } else if (type == double.class || type == Double.class) {
            return Double.parseDouble(text);
        }
        throw new IllegalArgumentException("can't pass " + token + " as " + type.getSimpleName());
    }

    /** One JSON line of key/value pairs. */
    private static synchronized void print(Object... pairs) {
        try {
            JSONObject line = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                Object v = pairs[i + 1];
                // A value wrap cannot handle prints as its String.valueOf.
                Object json = v == null ? JSONObject.NULL : JSONObject.wrap(v);
                line.put((String) pairs[i], json == null ? String.valueOf(v) : json);
            }
            // Android's JSON escapes every "/" as "\/": undone, the line reads the same as JSON
            System.out.println(line.toString().replace("\\/", "/"));
            // Flushed so a reader sees each line as soon as it is written.
            System.out.flush();
        } catch (Exception e) {
            // A failed line is logged only; nothing reaches standard output.
            logger.error(e.getMessage(), e);
        }
    }
}
