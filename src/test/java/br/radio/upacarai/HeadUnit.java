/*
 * A HeadUnit lives from its constructor to close. The constructor starts the server on the data
 * file, creates the service, reads the service's static session, reroutes that session's
 * controller binder, binds the service for the browser, and waits for the connection and for the
 * player. close undoes this and resets the service's statics, which would otherwise carry into the
 * next test in the same class loader. Tests advance the main looper through pump and tick, and
 * each tick first rethrows any crash the default uncaught-exception handler recorded. The
 * remaining methods read the session's state, metadata and player through the controller or by
 * reflection on private fields.
 */
package br.radio.upacarai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media3.exoplayer.ExoPlayer;

import br.radio.upacarai.Stations.Player.PlayerFragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import radioservice.RadioWebService;

/**
 * Does Android Auto's part for the tests and the start example: starts the web service's
 * replacement, creates AutoMediaService, connects a MediaBrowserCompat to it and drives its
 * session. Robolectric's media session service routes nothing, so this also plays the system's
 * part: each transport control of a controller of the session goes to the session's callback, and
 * an exception that an app thread leaves uncaught fails the next step, as it ends the app on Android.
 */
class HeadUnit implements Closeable {
    /**
     * Relative to the working directory.
     */
    static final String DATA = "stubs/radio.json";
    /** The session's callback methods that the system calls for each transport control. */
    private static final Map<String, String> CALLBACKS = Map.of("play", "onPlay", "pause", "onPause",
            "stop", "onStop", "next", "onNext", "previous", "onPrevious",
            "skipToQueueItem", "onSkipToTrack", "playFromMediaId", "onPlayFromMediaId");

    /**
     * Robolectric's application for the running test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final RadioWebService web;
    final ServiceController<AutoMediaService> service;
    final MediaSessionCompat session;
    final MediaBrowserCompat browser;
    final MediaControllerCompat controller;
    /** What an app thread threw and did not catch; on Android that ends the app. */
    private static volatile Throwable crash;

    HeadUnit(File data) throws Exception {
        this(data, controls -> { });
    }

    /** atStart gets the session's transport controls as soon as the service is created. */
    HeadUnit(File data, Consumer<MediaControllerCompat.TransportControls> atStart) throws Exception {
        // Reset for each head unit, so a crash left by an earlier one does not fail this one; the
        // handler records uncaught exceptions from any thread.
        crash = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
        Resources res = app.getResources();
        // The server is listening before the service is created, so any request the service makes
        // on creation can be answered.
        web = new RadioWebService(data, res.getString(R.string.app_domain), res.getString(R.string.app_domain_prsr),
                res.getString(R.string.app_domain_ext), res.getString(R.string.give_permission),
                res.getString(R.string.give_permission_cover));
        service = Robolectric.buildService(AutoMediaService.class).create();
        // The session is the service's private static mSession; routeControls must run before any
        // control is used, atStart included.
        session = (MediaSessionCompat) staticField("mSession").get(null);
        routeControls();
        atStart.accept(session.getController().getTransportControls());
        ComponentName name = new ComponentName(app, AutoMediaService.class);
        // Robolectric binds nothing by itself; registering the service's binder for this component
        // lets browser.connect reach it.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        try {
            // If the connection or the player never comes, close shuts the server and service down
            // before the error propagates, since the caller never receives an object to close.
            pump(browser::isConnected);
            controller = new MediaControllerCompat(app, browser.getSessionToken());
            // Waits until the service has set its static player.
            pump(() -> player() != null);
        } catch (RuntimeException | Error e) {
            close();
            throw e;
        }
    }

    /** Points the session's controllers, the service's own among them, at the session's callback. */
    private void routeControls() throws Exception {
        MediaSession fwk = (MediaSession) session.getMediaSession();
        // The framework session's callback binder, which the system would otherwise call.
        Object callback = field(MediaSession.class, "mCbStub").get(fwk);
        MediaController own = (MediaController) session.getController().getMediaController();
        Field binderField = field(MediaController.class, "mSessionBinder");
        ISessionController binder = (ISessionController) binderField.get(own);
        // Every call on the session binder passes through this proxy. Names in CALLBACKS are
        // renamed to the callback method, e.g. next to onNext, and sendMediaButton becomes
        // onMediaButtonFromController. All other calls go to the original binder unchanged.
        Object routed = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ISessionController.class},
                (proxy, method, args) -> {
                    // args is null for methods without parameters.
                    List<Object> callArgs = new ArrayList<>(Arrays.asList(args == null ? new Object[0] : args));
                    String name = method.getName();
                    if (name.equals("sendMediaButton")) {
                        name = "onMediaButtonFromController";
                        // Argument 1 is the KeyEvent, and the callback takes it wrapped in an
                        // ACTION_MEDIA_BUTTON intent instead.
                        callArgs.set(1, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
                    } else if (CALLBACKS.containsKey(name)) {
                        name = CALLBACKS.get(name);
                    } else {
                        return method.invoke(binder, args);
                    }
                    // This process's pid and uid are inserted after the first argument, e.g. a
                    // one-argument play call reaches onPlay with three arguments.
                    callArgs.addAll(1, List.of(android.os.Process.myPid(), android.os.Process.myUid()));
                    // Overloads are told apart by argument count; every method matching both name
                    // and count is invoked.
                    for (Method m : callback.getClass().getMethods()) {
                        if (m.getName().equals(name) && m.getParameterCount() == callArgs.size()) {
                            m.invoke(callback, callArgs.toArray());
                        }
                    }
                    // Boolean binder methods such as sendMediaButton report success; the others
                    // return null.
                    return method.getReturnType() == boolean.class ? true : null;
                });
        // Both the service's own controller and the session token get the proxy, so controllers
        // built later from the token, like the one in the constructor, are routed too.
        binderField.set(own, routed);
        field(MediaSession.Token.class, "mBinder").set(fwk.getSessionToken(), routed);
    }

    /** Runs the main looper in short steps of fake time, with real time for the other threads. */
    static void pump(BooleanSupplier done) {
        // The deadline is wall-clock time, so it bounds real waiting however much fake time has
        // passed; a condition already true returns without a tick.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            tick();
        }
    }

    static void tick() {
        // A crash recorded since the last tick fails the step that observes it.
        if (crash != null) {
            throw new AssertionError("the app crashed", crash);
        }
        // 20 ms of fake time runs the main-looper tasks due by then, and the 5 ms sleep gives
        // background threads real time to progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    List<MediaBrowserCompat.MediaItem> children(String parentId) {
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        // An array, so the anonymous callback can set it.
        boolean[] loaded = {false};
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
                children.addAll(items);
                loaded[0] = true;
            }
        });
        pump(() -> loaded[0]);
        // Unsubscribes, so each call starts from a fresh subscription.
        browser.unsubscribe(parentId);
        return children;
    }

    MediaControllerCompat.TransportControls controls() {
        return controller.getTransportControls();
    }

    int state() {
        PlaybackStateCompat state = controller.getPlaybackState();
        // Before any state has been set, the controller returns null, reported as STATE_NONE.
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    /** The metadata that the service last set on its session. */
    MediaMetadataCompat metadata() {
        try {
            // Read by reflection rather than through the controller, so no callback has to arrive
            // first; null until the service has set any.
            Object impl = field(MediaSessionCompat.class, "mImpl").get(session);
            return (MediaMetadataCompat) field(impl.getClass(), "mMetadata").get(impl);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The address of the stream that the player plays now. */
    String playing() {
        // Throws NullPointerException when the player has no current item.
        return player().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    static ExoPlayer player() {
        try {
            // Null before the service creates its player and after close.
            return (ExoPlayer) staticField("player").get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the service and resets the statics that would outlive it in this sandbox. */
    @Override
    public void close() {
        try {
            // The server closes first, then the browser disconnects and the service is destroyed.
            // The statics are nulled last, so the next head unit's wait for the player only passes
            // on a new one.
            web.close();
            browser.disconnect();
            service.destroy();
            for (String name : new String[]{"player", "mediaItem", "metaalbumlink"}) {
                staticField(name).set(null, null);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Resets the rest of the shared static state, down to the station list and the image
        // loader, so the next service starts from nothing.
        AutoMediaService.enablemetadata = "no";
        AutoMediaService.imageLink = "";
        PlayerFragment.clearMetadata();
        StationsLibrary.generateStations(new ArrayList<>());
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // Removes the handler the constructor installed.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static Field staticField(String name) throws NoSuchFieldException {
        return field(AutoMediaService.class, name);
    }

    /**
     * Searches the class, then each superclass, for a declared field of that name and makes it
     * accessible. It throws NoSuchFieldException only when no class up the chain declares it.
     */
    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            if (type.getSuperclass() == null) {
                throw e;
            }
            return field(type.getSuperclass(), name);
        }
    }
}
