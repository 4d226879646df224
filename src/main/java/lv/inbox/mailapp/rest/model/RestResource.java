/*
 * Builds REST URLs for one mailbox user under the configured endpoint, each carrying the access
 * token in the query string. Folder listing URLs also append a search query: the Query set through
 * setSearchQuery, or else a default of undeleted messages in reverse arrival order.
 */
package lv.inbox.mailapp.rest.model;

import com.google.gson.Gson;

import java.util.Objects;

import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.StringUtils;

public class RestResource {

    public final static String DEFAULT_FOLDER = "INBOX";
    private final String TAG = this.getClass().getName();
    private final String accessToken;
    private static final int DEFAULT_PAGE_SIZE = 25;
    private final AppConf appConf;
    private Query searchQuery = null;
    /**
     * The constructor overwrites this default with profileName.
     */
    private String userid = "androiduser";

    public static class Query {
        private final static String[] DEFAULT_SORT =  new String[]{ "(REVERSE ARRIVAL)" };
        /**
         * Built once when the class loads. It relies on DEFAULT_SORT being declared and set first,
         * because otherwise the sort terms would be null here.
         */
        private final static String DEFAULT_QUERY =  new Query(new String[]{"UNDELETED"}, DEFAULT_SORT).getQueryString();

        private String[] searchTerms;
        private String[] sortTerms;

        public Query(String[] search, String[] sort) {
            this.searchTerms = search;
            this.sortTerms = sort;
        }

        public String getQueryString() {
           // Gson writes this object's fields as JSON, e.g.
           // {"searchTerms":["UNDELETED","UNSEEN"],"sortTerms":["(REVERSE ARRIVAL)"]}, which is
           // then URL-encoded after "&query=".
           return "&query=" + StringUtils.urlencode(new Gson().toJson(this));
        }

        public static Query buildSearchQuery(String query, String folder) {
            // The sent folder is searched by recipient and all others by sender. The terms use
            // IMAP-style prefix OR: "bob" in INBOX gives UNDELETED OR FROM bob SUBJECT bob.
            String field = folder.equals("INBOX/sent") ? "TO" : "FROM";
            String[] st = new String[]{ "UNDELETED", "OR", field, query, "SUBJECT", query};

            return new Query(st, DEFAULT_SORT);
        }

        public static Query buildUnreadFilter() {
            String[] st = new String[]{ "UNDELETED", "UNSEEN"};
            return new Query(st, DEFAULT_SORT);
        }

        public static Query buildImportantFilter() {
            String[] st = new String[]{ "UNDELETED", "FLAGGED"};
            return new Query(st, DEFAULT_SORT);
        }
    }

    public void setSearchQuery(Query query) {
        this.searchQuery = query;
    }

    public RestResource(AppConf appConf, String profileName, String accessToken) {
        // A null token fails at construction with a NullPointerException carrying the given
        // message. The other arguments are not checked.
        this.accessToken = Objects.requireNonNull(accessToken, "accessToken could not be null");
        this.userid = profileName;
        this.appConf = appConf;
    }

    public String getFolderResource(String foldername, int pageSize) {
        // The query string is assembled in this order: access_token, then limit, then the search
        // query.
        String res = appConf.getMapiEndpoint() + "/mailbox/" + getUserid() + "/folders/" + StringUtils.urlencode(foldername) + "/messages";
        res += "?access_token=" + accessToken;
        res += "&limit=" + pageSize;
        res += getSearchQuery();
        return res;
    }

    public String getSearchQuery() {
        return searchQuery != null ? searchQuery.getQueryString() : Query.DEFAULT_QUERY;
    }

    private String getUserid() {
        return userid;
    }

    public String getSendResource() {
        return appConf.getMapiEndpoint() + "/message/send" + "?access_token=" + accessToken;
    }

    /**
     * Uses the same path as getFolderResource, but without a limit or search query.
     */
    public String getMessagesUpdateResource(String folder) {
        String res = appConf.getMapiEndpoint() + "/mailbox/" + getUserid() + "/folders/" + StringUtils.urlencode(folder) + "/messages";
        res += "?access_token=" + accessToken;
        return res;
    }
}
