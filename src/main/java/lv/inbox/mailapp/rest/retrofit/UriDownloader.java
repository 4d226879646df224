/*
 * Declares how a file is fetched from a full URL for one account: a Factory binds the account, and
 * download then emits the written file as an Observable.
 */
package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;

import java.io.File;

import rx.Observable;

/**
 * Fetches an absolute URL with the account's token into a file.
 */
public interface UriDownloader {

    /**
     * Emits the target file; an existing file is kept unless overwrite is set.
     */
    Observable<File> download(String url, File target, boolean overwrite);

    interface Factory {
        UriDownloader create(Account account);
    }
}
