/*
 * Stand-in for PersistentCookieJar's SharedPreferences store (see PersistentCookieJar): persistent
 * cookies are kept as Set-Cookie lines with the URL they came for.
 */
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor {

    private final SharedPreferences prefs;

    public SharedPrefsCookiePersistor(Context context) {
        prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> out = new ArrayList<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            String key = e.getKey();
            HttpUrl url = HttpUrl.parse(key.substring(0, key.lastIndexOf('|')).replaceFirst("^(https?://)\\.", "$1"));
            // Entries the library itself wrote hold serialized cookies, not Set-Cookie lines, so
            // Cookie.parse gives null for them and they are dropped.
            Cookie c = url == null ? null : Cookie.parse(url, String.valueOf(e.getValue()));
            if (c != null) {
                out.add(c);
            }
        }
        return out;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie c : cookies) {
            if (c.persistent()) {
                editor.putString(SetCookieCache.key(c), c.toString());
            }
        }
        editor.apply();
    }

    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie c : cookies) {
            editor.remove(SetCookieCache.key(c));
        }
        editor.apply();
    }
}
