/*
 * Keeps HTTP cookies across app restarts by wrapping the JDK's in-memory CookieStore and mirroring
 * its contents into SharedPreferences. The constructor rebuilds the in-memory store from
 * tab-separated lines saved earlier. Every add, remove and removeAll changes the in-memory store
 * first and then rewrites the whole saved set. Reads go straight to the in-memory store. The three
 * writing methods are synchronized on the instance, so a save never runs while another change is
 * half done.
 */
package ru.renmeto.ecgmob.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Cookies kept in SharedPreferences, so that the server's session cookie is sent by every new
 * HTTP client and after a restart. The cookies themselves live in the JDK's in-memory store.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String PREFS_NAME = "cookies";
    private static final String KEY = "cookies";

    /**
     * A throwaway CookieManager is created only to obtain its default in-memory store.
     */
    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // On first run the key is absent, the default empty set is used, and nothing is loaded.
        // Each saved line must hold all seven fields, or indexing below throws out of the
        // constructor.
        for (String line : prefs.getStringSet(KEY, Collections.<String>emptySet())) {
            // uri, name, value, domain, path, max age, version
            String[] field = line.split("\t", -1);
            HttpCookie cookie = new HttpCookie(field[1], field[2]);
            // save writes a null domain or path as an empty field, so an empty field is turned
            // back into null here.
            cookie.setDomain(field[3].isEmpty() ? null : field[3]);
            cookie.setPath(field[4].isEmpty() ? null : field[4]);
            cookie.setMaxAge(Long.parseLong(field[5]));
            cookie.setVersion(Integer.parseInt(field[6]));
            store.add(field[0].isEmpty() ? null : URI.create(field[0]), cookie);
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        // Saving after each change keeps the preferences equal to the in-memory store. apply
        // returns without waiting for the disk write.
        save();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = store.remove(uri, cookie);
        save();
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = store.removeAll();
        save();
        return removed;
    }

    /**
     * The whole set is rebuilt from scratch each time rather than edited, so a cookie the store no
     * longer returns also drops out of the preferences.
     */
    private void save() {
        Set<String> lines = new HashSet<>();
        for (URI uri : store.getURIs()) {
            for (HttpCookie cookie : store.get(uri)) {
                // The field order here must match the indices read in the constructor.
                lines.add(uri + "\t" + cookie.getName() + "\t" + cookie.getValue() + "\t"
                        + (cookie.getDomain() == null ? "" : cookie.getDomain()) + "\t"
                        + (cookie.getPath() == null ? "" : cookie.getPath()) + "\t"
                        + cookie.getMaxAge() + "\t" + cookie.getVersion());
            }
        }
        prefs.edit().putStringSet(KEY, lines).apply();
    }
}
