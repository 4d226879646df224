/*
 * Caches RestResult objects as JSON files in the app's cache directory. writeCache and readCache
 * name files through getKey: the prefix, then StringUtils.sha1Encode of the key joined with the
 * access token. The same key under another token therefore maps to a different file. A read that
 * fails for any reason other than a missing file deletes that file, so the next read is a plain
 * miss.
 */
package lv.inbox.mailapp.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import lv.inbox.mailapp.rest.model.RestResult;

public class SimpleCache {
    private static final String TAG = SimpleCache.class.getName();

    private final Context context;
    private final Gson gson = new Gson();
    private final String cachePrefix;
    private final String accessToken;

    public SimpleCache(Context context, String cachePrefix, String accessToken) {
        this.context  = context;
        this.accessToken = accessToken;
        this.cachePrefix = cachePrefix;
    }

    /**
     * Deletes only files whose names start with the prefix, which covers every token; clearAll
     * removes every file in the cache directory regardless of prefix.
     */
    public void clearByPrefix() {
        for (String cacheName : context.getCacheDir().list()) {
            if (cacheName.startsWith(cachePrefix)) {
                File f = new File(context.getCacheDir(), cacheName);
                f.delete();
            }
        }
    }

    public void clearAll() {
        for (String cacheName : context.getCacheDir().list()) {
            File f = new File(context.getCacheDir(), cacheName);
            f.delete();
        }
    }

    /**
     * Overwrites any earlier file for the key. Write and close errors are only logged, and a file
     * that later fails to parse is deleted by readCache.
     */
    public void writeCache(String key, RestResult response) {
        String fileName = getKey(key);

        try {
            FileOutputStream fos = new FileOutputStream(new File(context.getCacheDir(), fileName));
            try {
                fos.write(gson.toJson(response).getBytes("UTF-8"));
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Returns null when no file exists for the key or when reading or parsing fails. Lines are
     * joined without their line breaks before Gson parses them into responseClass.
     */
    public <T extends RestResult> T readCache(String key, Class<T> responseClass) {
        String fileName = getKey(key);

        try {
            BufferedReader bReader = new BufferedReader(new FileReader(new File(context.getCacheDir(), fileName)));
            try {
                StringBuilder b = new StringBuilder();
                for (String line = bReader.readLine(); line != null; line = bReader.readLine()) {
                    b.append(line);
                }

                return gson.fromJson(b.toString(), responseClass);
            } finally {
                bReader.close();
            }
        } catch (FileNotFoundException e) {
            // nothing cached under this key
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // broken
            File f = new File(context.getCacheDir(), fileName);
            f.delete();
        }

        return null;
    }

    /**
     * With prefix "inbox", key "k" and token "t", the string "k.t" is hashed and the file is named
     * "inbox." followed by that hash.
     */
    private String getKey(String key) {
        return cachePrefix + "." + StringUtils.sha1Encode(key + "." + accessToken);
    }
}
