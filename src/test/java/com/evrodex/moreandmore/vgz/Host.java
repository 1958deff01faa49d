/*
 * Static helpers that every test class here shares. start builds a Robolectric service controller
 * and delivers the first command. runStartedServices drains the start requests that the code under
 * test queued on the application. waitFor polls a condition while pumping the main looper, so work
 * posted from worker threads, such as local broadcast delivery, takes place. record and actions
 * capture local broadcasts and shorten their action names for assertions.
 */
package com.evrodex.moreandmore.vgz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Plays the host's part in the tests: starts services, delivers main-thread work, records broadcasts. */
final class Host {
    private Host() {
    }

    static <T extends Service> ServiceController<T> start(Class<T> type, Intent intent) {
        // Each call builds a new service instance, then calls onCreate and onStartCommand with
        // flags 0 and startId 1.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Runs each service that the code started, as Android would, until none is left. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        Intent intent;
        // getNextStartedService removes each queued start intent as it returns it. Because the
        // loop repeats until none is left, services that started other services also get run.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The cast is unchecked because Class.forName yields Class<?>. The intent's component
            // names the service class to build.
            start((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent);
        }
    }

    /** Lets worker threads and the main looper run until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 5 ms for up to 10 seconds, idling the main looper on each pass so work
        // posted from worker threads can run before the condition is checked.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        // Reaching the deadline throws an AssertionError, which fails the calling test.
        fail("timed out");
    }

    /** Records the local broadcasts of the given actions. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter matches an intent only if it lists every category the intent carries, so adding
        // the default category lets intents that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list is filled as broadcasts are delivered on the main looper, so callers read it
        // after waitFor.
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps the text after the last dot: "a.b.DOWNLOADED" becomes "DOWNLOADED". An action
            // with no dot is kept whole, because lastIndexOf gives -1 and the substring starts at
            // 0.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }
}
