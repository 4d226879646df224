/*
 * Calls a single endpoint and emits the answer as an rx Observable.
 */
package lv.inbox.mailapp.versioncheck;

import retrofit2.http.GET;
import rx.Observable;

/**
 * Asks the MAPI host whether this app version, named in the User-Agent, is still supported.
 */
public interface VersionService {

    @GET("/app/version/constraints")
    Observable<Constraint> constraints();

    class Constraint {
        /**
         * Starts true, so the version counts as supported unless the response sets it to false.
         */
        private boolean valid = true;

        public boolean isValid() {
            return valid;
        }
    }
}
