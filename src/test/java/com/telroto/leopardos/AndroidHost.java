/*
 * Drives services for Robolectric tests, keeping static state that resets whenever the test
 * application changes: one ServiceController per service class and a single-thread executor for
 * AsyncTasks. run repeats rounds of destroying stopped services, draining loopers and starting
 * newly recorded services. It stops once a round leaves the main looper idle and starts nothing,
 * and receive collects the broadcasts delivered meanwhile.
 */
package com.telroto.leopardos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays Android's part for the tests and the start example, which Robolectric leaves out: it
 * creates each service that startService or startForegroundService recorded and starts it with its
 * intent (one instance a class while it runs), destroys a service that stopped itself or was
 * stopped, runs AsyncTasks on a background thread, and runs the main looper and the services'
 * worker threads until nothing is left to do.
 */
final class AndroidHost {

    /**
     * A single thread runs AsyncTasks in submission order, which lets run wait for all of them
     * with one empty task.
     */
    private static final ExecutorService asyncTasks = Executors.newSingleThreadExecutor();
    private static final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    private static Application application;
    private static int startId;

    private AndroidHost() {
    }

    /** This test's application, with nothing running yet on its first call. */
    static Application application() {
        // Robolectric gives each test a new application, so a changed instance marks a new test,
        // and the controllers held belong to the old one.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            running.clear();
            // As Android does, the temporary directory is the app's cache directory.
            System.setProperty("java.io.tmpdir", application.getCacheDir().getPath());
            ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
            // Android starts each app in a new process: no receiver of an earlier test stays.
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
        return application;
    }

    /** The running instance of the service, created when there is none. */
    @SuppressWarnings("unchecked")
    static <T extends Service> ServiceController<T> controller(Class<T> serviceClass) {
        application();
        ServiceController<T> controller = (ServiceController<T>) running.get(serviceClass);
        if (controller == null) {
            // create runs onCreate once; the same instance then serves every later start until it
            // is destroyed.
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass, controller);
        }
        return controller;
    }

    static void run() throws Exception {
        boolean busy = true;
        while (busy) {
            // Services stopped with stopService are destroyed first; a stopped class that was
            // never created is skipped.
            for (Intent intent; (intent = shadowOf(application()).getNextStoppedService()) != null; ) {
                ServiceController<?> controller = running.get(Class.forName(intent.getComponent().getClassName()));
                if (controller != null) {
                    destroy(controller);
                }
            }
            // Runs main-thread work such as AsyncTask results and local broadcast deliveries.
            shadowOf(Looper.getMainLooper()).idle();
            // Because the executor has one thread, this empty task finishes only after every
            // AsyncTask submitted before it.
            asyncTasks.submit(() -> { }).get();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    // The other loopers belong to the workers' HandlerThreads, where
                    // onHandleIntent runs.
                    shadowOf(looper).idle();
                }
            }
            // Work the workers posted to the main looper, such as their broadcasts, keeps the loop
            // going.
            busy = !shadowOf(Looper.getMainLooper()).isIdle();
            for (Iterator<ServiceController<?>> iterator = running.values().iterator(); iterator.hasNext(); ) {
                ServiceController<?> controller = iterator.next();
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    iterator.remove();
                    destroy(controller);
                }
            }
            // The update clause sets busy only after a start was handled, so any started service
            // forces another round.
            for (Intent intent; (intent = shadowOf(application()).getNextStartedService()) != null; busy = true) {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // startId grows with every start because stopSelf(int) stops an IntentService only
                // for the most recent id.
                controller(serviceClass).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** Destroys the service and waits for the worker threads that it quits. */
    private static void destroy(ServiceController<?> controller) throws InterruptedException {
        running.values().remove(controller);
        List<Looper> loopers = new ArrayList<>(ShadowLooper.getAllLoopers());
        controller.destroy();
        // The loopers gone after destroy are those the service quit; joining their threads makes
        // sure none of its handlers still runs before the next step.
        loopers.removeAll(ShadowLooper.getAllLoopers());
        for (Looper looper : loopers) {
            looper.getThread().join();
        }
    }

    /** Records the local broadcasts com.example.leopardos.AudioCache.broadcast.NAME for the names. */
    static List<Intent> receive(String... names) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction("com.example.leopardos.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list is filled on the main thread as run idles the main looper, so callers read it
        // after run.
        return received;
    }
}
