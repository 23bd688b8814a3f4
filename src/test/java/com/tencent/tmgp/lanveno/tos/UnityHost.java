/*
 * Drives the plugin by reflection under Robolectric. run() launches the activity once; then, for
 * each line of the calls file, call() finds and invokes a static method, settle() drains the work
 * that call queued, and report() prints only what appeared since the previous report. AsyncTasks
 * go to a paused executor from launch() on, so nothing runs in the background until settle() asks
 * for it. Three static counters remember how far report() has read the log, toast and broadcast
 * lists. Started activities are instead taken off Robolectric's queue, so each call's output shows
 * only its own effects.
 */
package com.tencent.tmgp.lanveno.tos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanveno.tos.plugins.Portal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does Unity's part, and no more, for a try of the plugin under Robolectric: launches GameActivity
 * as Android does, then makes the calls of the file named by -Dcalls, one a line,
 * "GameActivity.Unity_LoginQQ|s1" or "Portal.ShowToast|hello". After each call it prints what the
 * call returned, lets the main looper and background tasks finish, and prints what reached Unity
 * through UnitySendMessage, what the stand-ins logged, and the toasts, broadcasts and activities
 * the call brought. Not named *Test, so a plain "mvn test" skips it:
 * mvn -q test -Dtest=UnityHost -Dcalls=src/test/java/com/tencent/tmgp/lanveno/tos/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * launch() installs this as the AsyncTask executor, so tasks pile up here and run only inside
     * settle(); being static, it is shared by every call of the run.
     */
    private static final PausedExecutorService backgroundTasks = new PausedExecutorService();
    /**
     * These count how many log entries, toasts and broadcasts report() has already printed, and
     * they only grow, because Robolectric's lists keep everything since the test began.
     */
    private static int logsSeen;
    private static int toastsSeen;
    private static int broadcastsSeen;

    /** Launches GameActivity from its launcher intent; background tasks wait for settle(). */
    public static ActivityController<GameActivity> launch() {
        // This must come before setup(), so that any AsyncTask started while the activity is
        // created, started and resumed also waits for settle().
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
        Application app = RuntimeEnvironment.getApplication();
        // This gives null when the manifest declares no launcher activity for this package.
        Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(GameActivity.class, launchIntent).setup();
    }

    /**
     * Runs the background tasks, and the main looper for five seconds of its clock (a stand-in
     * login is heard of after half a second), until no background task is left.
     */
    public static void settle() {
        // The loop exists because a result handler run on the looper can queue more background
        // tasks: a task that, when done, starts a second task needs two turns.
        do {
            backgroundTasks.runAll();
            // This moves the looper's clock five seconds ahead and runs what falls due, so a post
            // delayed 500 ms runs in this turn; anything delayed longer waits for a later turn or
            // call.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        } while (backgroundTasks.hasQueuedTasks());
    }

    /** The messages logged under tag, in order. */
    public static List<String> logged(String tag) {
        List<String> messages = new ArrayList<String>();
        // ShadowLog keeps every entry since the test began, so a repeated call also returns
        // earlier messages.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The messages that reached Unity, "object method message", in order. */
    public static List<String> sentToUnity() {
        return logged("Unity");
    }

    @Test
    public void run() throws Exception {
        // The controller is dropped, so the activity is neither paused nor destroyed by this
        // method.
        launch();
        System.out.println("GameActivity launched");
        // This prints what the launch itself caused, so those lines are not charged to the first
        // call.
        report();
        // Without -Dcalls, getProperty gives null and Paths.get throws, failing the test before
        // any call.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // A # preceded by spaces does not mark a comment, so that line is tried as a call.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // A bad argument, such as "x" for an int parameter, throws out of call() and ends the
            // run; an exception thrown by the called method is only printed.
            System.out.println("  " + call(line));
            // settle() runs before report() so that work the call queued, such as a delayed login
            // answer, is printed under this call.
            settle();
            report();
        }
    }

    private static void report() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            // Lines tagged Unity are shown as messages sent to Unity; all other lines are shown
            // with their tag.
            System.out.println(item.tag.equals("Unity") ? "  Unity <- " + item.msg : "  [" + item.tag + "] " + item.msg);
        }
        // Only the latest toast's text can be read, so with toastsSeen 0 and two toasts shown, the
        // second text prints twice.
        for (; toastsSeen < ShadowToast.shownToastCount(); toastsSeen++) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
            Intent intent = broadcasts.get(broadcastsSeen);
            System.out.println("  broadcast: " + intent.getAction() + " " + intent.getExtras());
        }
        // getNextStartedActivity removes each intent it returns, so this loop drains the queue and
        // needs no counter.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            System.out.println("  activity started: " + started.getComponent().getClassName() + " " + started.getExtras());
        }
    }

    private static String call(String line) throws Exception {
        // The -1 limit keeps empty fields, so "Portal.ShowToast|" passes one empty string, while
        // "Portal.ShowToast" passes no argument.
        String[] fields = line.split("\\|", -1);
        String name = fields[0].trim();
        // The text after the last dot is the method name; with no dot, the class is empty and the
        // line is refused below.
        int dot = name.lastIndexOf('.');
        String className = dot < 0 ? "" : name.substring(0, dot);
        // Only these two classes can be named; "UnityPlayer.UnitySendMessage" gets the refusal
        // text rather than an exception.
        Class<?> type = className.equals("GameActivity") ? GameActivity.class
                : className.equals("Portal") ? Portal.class : null;
        if (type == null) {
            return "cannot call " + name + ": the class is GameActivity or Portal";
        }
        // getMethods includes inherited public methods, and the first static match on name and
        // argument count is taken, in the order reflection lists them.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name.substring(dot + 1)) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterTypes().length == fields.length - 1) {
                Class<?>[] parameters = method.getParameterTypes();
                Object[] args = new Object[parameters.length];
                for (int i = 0; i < args.length; i++) {
                    // Fields are not trimmed, so "|5" converts for an int but "| 5" makes parseInt
                    // throw.
                    args[i] = convert(fields[i + 1], parameters[i]);
                }
                try {
                    // The receiver is null because only static methods match; the call runs on the
                    // test thread, which Robolectric treats as the main thread.
                    Object result = method.invoke(null, args);
                    return method.getReturnType() == void.class ? "done" : "returned " + result;
                } catch (InvocationTargetException e) {
                    // Only exceptions raised inside the called method land here; the cause is
                    // printed and the run goes on.
                    return "threw " + e.getCause();
                }
            }
        }
        // Reached when nothing matches: "Portal.ShowToast|a|b" looks for a method with 2
        // arguments.
        return "cannot call " + name + ": no public static method of that name with " + (fields.length - 1) + " arguments";
    }

    /**
     * Any type not listed below gets the raw text, which fits only String parameters.
     */
    private static Object convert(String value, Class<?> type) throws Exception {
        if (type == int.class) return Integer.parseInt(value);
        if (type == long.class) return Long.parseLong(value);
        if (type == double.class) return Double.parseDouble(value);
        // parseBoolean never throws: "true" in any case gives true, while "yes" or "1" gives
        // false.
        if (type == boolean.class) return Boolean.parseBoolean(value);
        // There is no trimming, and trailing empty pieces are dropped, so "a,b," gives two
        // elements.
        if (type == String[].class) return value.split(",");
        // A byte[] parameter takes a file path and receives the file's contents; relative paths
        // resolve from the working directory.
        if (type == byte[].class) return Files.readAllBytes(Paths.get(value));
        return value;
    }
}
