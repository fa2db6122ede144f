/*
 * Runs the app's screen once, as a device would, and reports what it shows. start() applies
 * qualifiers, starts the server, sets media durations and registers real service binders before
 * building the activity. It then calls runDevice after each step (opening, the optional tap, each
 * passing second) before printing and drawing. The services map and bindIntents are shared by
 * bindForReal, service and runDevice, so binds and started intents reach the same instances.
 * runDevice relies on bindIntents to skip bind intents, so bindForReal must run first.
 */
package com.beldaria.hm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: opens the player screen in Robolectric with the app's real manifest and resources,
 * plays the device's part (a local server for the shipped http://localhost:8765 entries, a
 * duration for each audio source, services started and bound for real, loopers run), prints what
 * the screen shows and writes target/screen.png. Run only on demand: mvn test -Dtest=Start.
 * Options: -Dstart.qualifiers=mcc001 (the test network's podcast list), -Dstart.tap=N (tap row N),
 * -Dstart.seconds=S (let S seconds pass before printing).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    private static final int PORT = 8765;

    private final Application app = RuntimeEnvironment.getApplication();
    /** One instance of each service, as on a device. */
    private final Map<String, Service> services = new HashMap<>();
    /** What the screen binds with: Robolectric records these among the started intents, a device never starts them. */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Each onStartCommand gets the next start id, starting at 1.
     */
    private int startId;

    @Test
    public void start() throws Exception {
        // Empty by default; the '+' prefix adds the given qualifiers to those from @Config instead
        // of replacing them.
        String qualifiers = System.getProperty("start.qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers("+" + qualifiers);
        }
        // Every audio file the server hands out carries the chime asset's bytes.
        HttpServer server = serve(readAsset("chime.ogg"));
        try {
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
                // The source string is read from a private field so that the duration can depend
                // on the URL.
                String source = ReflectionHelpers.getField(dataSource, "dataSource");
                // A live stream goes on for an hour; every file lasts as long as chime.ogg.
                return new ShadowMediaPlayer.MediaInfo(source.endsWith("/stream") ? 3600000 : 2000, 0);
            });
            // Binders are registered before the activity is built, so any bind made while it is
            // set up already finds them.
            bindForReal();

            Audio539492 activity = Robolectric.buildActivity(Audio539492.class).setup().get();
            runDevice();
            // -1 means no tap; a row index given is clicked as the user would.
            int tap = Integer.parseInt(System.getProperty("start.tap", "-1"));
            if (tap >= 0) {
                activity.onItemClick(tap);
                runDevice();
            }
            long seconds = Long.parseLong(System.getProperty("start.seconds", "0"));
            // Each pass advances the clock by one second, then runs the device so that work
            // falling due is done.
            for (long s = 0; s < seconds; s++) {
                SystemClock.sleep(1000);
                runDevice();
            }
            print(activity);
            writePng(activity, new File("target/screen.png").getAbsoluteFile());
        } finally {
            // Stopping in finally frees the port even when opening, printing or drawing throws.
            server.stop(0);
        }
    }

    /** The local server that the shipped http://localhost:8765 entries name. */
    private static HttpServer serve(byte[] ogg) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        Map<String, String[]> pages = new HashMap<>();
        // Two pages with their own content types; any other path gets the audio bytes.
        pages.put("/7.html", new String[] { "text/html",
                "<html><body>3,1,7,100,2,128,The Live Band - Test Song</body></html>" });
        // The enclosures point back to this server, and their length is the served byte count.
        pages.put("/feed.xml", new String[] { "application/rss+xml",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Test Podcast</title><itunes:author>Beldaria</itunes:author>"
                + "<item><title>Episode 1</title><description>The first episode</description>"
                + "<enclosure url=\"http://localhost:8765/audio/tone.ogg\" length=\"" + ogg.length + "\" type=\"audio/ogg\"/></item>"
                + "<item><title>Episode 2</title><description>The second episode</description>"
                + "<enclosure url=\"http://localhost:8765/audio/tone.ogg?2\" length=\"" + ogg.length + "\" type=\"audio/ogg\"/></item>"
                + "</channel></rss>" });
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String[] page = pages.get(path);
            byte[] body = page != null ? page[1].getBytes(StandardCharsets.UTF_8) : ogg;
            // getPath leaves out the query, so Episode 2's /audio/tone.ogg?2 also gets 200, while
            // /other.ogg gets 404.
            int status = page != null || path.equals("/audio/tone.ogg") || path.equals("/stream") ? 200 : 404;
            exchange.getResponseHeaders().set("Content-Type", page != null ? page[0] : "audio/ogg");
            if (path.equals("/stream")) {
                // Only /stream carries an icy-name header.
                exchange.getResponseHeaders().set("icy-name", "Live radio");
            }
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                if (status == 200) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    /** Binds hand over the real services: the audio service for START and PLAY, the cache service else. */
    private void bindForReal() {
        // The cache binder comes first: AudioService binds the cache service in its onCreate
        Service cache = service(AudioCacheService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        // Created only after the cache binder is registered, as the comment above requires.
        AudioService audio = (AudioService) service(AudioService.class.getName());
        ComponentName audioName = new ComponentName(app, AudioService.class);
        for (String action : new String[] { "com.beldaria.hm.audio.action.START", "com.beldaria.hm.audio.action.PLAY" }) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioService.class), audioName, audio.onBind(new Intent()));
        }
        // Only these two are recorded as bind intents; filterEquals compares action, data, type,
        // component and categories, not extras.
        bindIntents.add(new Intent("com.beldaria.hm.audio.action.START", null, app, AudioService.class));
        bindIntents.add(new Intent(app, AudioCacheService.class));
    }

    /**
     * Builds and creates each service class once, on first need, and returns that instance
     * afterwards; an unknown class name becomes an IllegalStateException.
     */
    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /**
     * The device's part: runs the main looper, hands each intent that startService only recorded
     * to its service (an IntentService handles it at once), and waits for background work, until
     * nothing is left. Bind intents, which Robolectric records as started too, are left out (the
     * PLAY intent that the screen both starts and binds with comes twice in a row).
     */
    private void runDevice() throws InterruptedException {
        Intent last = null;
        // Ends only after five empty polls in a row, about 100 ms of sleep, so work posted late
        // from background threads still runs; any intent found resets the count.
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(20);
                continue;
            }
            quiet = 0;
            // Reference equality with last drops the PLAY intent recorded twice in a row; a
            // skipped intent still resets quiet.
            if (intent == last || isBindIntent(intent)) {
                continue;
            }
            last = intent;
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so it is called by reflection, on this thread
                // rather than on the service's worker.
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    private boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private static void print(Audio539492 activity) {
        // The title may be null; string concatenation then prints "null".
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows laid out as children of the list are printed, which may be fewer than the
        // adapter's items.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            System.out.println("Row " + i + ": " + String.join(" | ", texts));
        }
        // The player line shows [pause] when the pause button is visible, else [play].
        boolean pauseShown = activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
        System.out.println("Player: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total) + "  [" + (pauseShown ? "pause" : "play") + "]");
    }

    private static String text(Audio539492 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void collectTexts(View view, List<String> out) {
        // Only visible TextViews with non-empty text count. A hidden ViewGroup is still walked, so
        // its visible TextViews are collected too.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            String text = ((TextView) view).getText().toString();
            if (!text.isEmpty()) {
                out.add(text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void writePng(Audio539492 activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // With the default qualifiers, xhdpi 360x640 dp gives 720x1280 px; the decor is measured
        // and laid out at exactly that size before drawing.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates target when it is missing; an existing folder is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
    }

    private byte[] readAsset(String name) throws IOException {
        try (InputStream in = app.getAssets().open(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read reports end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }
}
