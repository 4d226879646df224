/*
 * Stand-in for PersistentCookieJar's in-memory cookie cache (see PersistentCookieJar): one cookie
 * per name, domain and path, the newest kept.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache {

    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    /**
     * Host-only and domain cookies share a key here; the library's cache keeps them apart.
     */
    public static String key(Cookie c) {
        return (c.secure() ? "https" : "http") + "://" + c.domain() + c.path() + "|" + c.name();
    }

    public void addAll(Collection<Cookie> list) {
        for (Cookie c : list) {
            cookies.put(key(c), c);
        }
    }

    public void removeAll(Collection<Cookie> list) {
        for (Cookie c : list) {
            cookies.remove(key(c));
        }
    }

    public List<Cookie> all() {
        return new ArrayList<>(cookies.values());
    }
}
