/*
 * Reads the two system properties, turns each step into a started intent, and lets AndroidHost run
 * everything until idle, printing the broadcasts received by then. service is the same instance
 * that startService intents for AudioCacheService reach, because AndroidHost keeps one per class.
 */
package com.telroto.leopardos;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The start: runs AudioCacheService under Robolectric, with AndroidHost in Android's part, the way
 * `am startservice` would on a device. -Dcache=NAME binds the service and calls
 * setCurrentFile(NAME, true) as a bound client would. -Dstart holds steps separated by ';': a
 * step's first word is an AudioCacheService action (DOWNLOAD, DELETE, SAVE_CACHE, LOAD_CACHE,
 * START) or the simple name of one of the project's services, each further word KEY=VALUE the
 * extra com.example.leopardos.extra.KEY, true and false as booleans. It prints every AudioCache
 * broadcast and, at the end, the state of each URI that the steps named. The plain test run
 * leaves it out; the README shows how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application context = AndroidHost.application();
        List<Intent> received = AndroidHost.receive("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR", "STATUS_CHANGE");
        AudioCacheService service = AndroidHost.controller(AudioCacheService.class).get();
        String cache = System.getProperty("cache", "");
        if (!cache.isEmpty()) {
            System.out.println("> bind, setCurrentFile(" + cache + ", true)");
            ServiceBinder<AudioCacheService> binder =
                    (ServiceBinder<AudioCacheService>) service.onBind(new Intent(context, AudioCacheService.class));
            binder.getService().setCurrentFile(cache, true);
            AndroidHost.run();
            print(received);
        }
        Set<String> uris = new LinkedHashSet<>();
        for (String step : System.getProperty("start", "").split(";")) {
            String[] words = step.trim().split("\\s+");
            // An empty step, such as the one after a trailing ";", splits to a single empty word
            // and is skipped.
            if (words[0].isEmpty()) {
                continue;
            }
            Intent intent;
            try {
                intent = new Intent(context, Class.forName("com.telroto.leopardos." + words[0]));
            } catch (ClassNotFoundException e) {
                intent = new Intent("com.example.leopardos.AudioCache.action." + words[0])
                        .setClass(context, AudioCacheService.class);
            }
            for (int i = 1; i < words.length; i++) {
                // The limit 2 keeps any later "=" in the value, as in a query string; a word
                // without "=" has no value and throws.
                String[] extra = words[i].split("=", 2);
                String key = "com.example.leopardos.extra." + extra[0];
                if (extra[1].equals("true") || extra[1].equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(extra[1]));
                } else {
                    intent.putExtra(key, extra[1]);
                }
                // Any value holding "://" counts as a URI to report at the end; the set keeps
                // first-seen order and drops repeats.
                if (extra[1].contains("://")) {
                    uris.add(extra[1]);
                }
            }
            System.out.println("> " + step.trim());
            context.startService(intent);
            AndroidHost.run();
            print(received);
        }
        for (String uri : uris) {
            CacheItem item = service.getItem(uri);
            System.out.println(uri + ": " + item.status + ", cached " + item.cached + ", path " + item.filePath);
        }
    }

    private static void print(List<Intent> received) {
        for (Intent intent : received) {
            StringBuilder line = new StringBuilder(intent.getAction().replace("com.example.leopardos.", ""));
            for (String key : intent.getExtras().keySet()) {
                line.append(' ').append(key.replace("com.example.leopardos.extra.", ""))
                        .append('=').append(intent.getExtras().get(key));
            }
            System.out.println(line);
        }
        // Cleared so each step prints only its own broadcasts.
        received.clear();
    }
}
