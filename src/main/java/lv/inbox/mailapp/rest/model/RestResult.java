package lv.inbox.mailapp.rest.model;

/**
 * Marker of server answers that may be kept in SimpleCache.
 */
public interface RestResult {
}
