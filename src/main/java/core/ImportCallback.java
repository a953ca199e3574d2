package core;

/**
 * Told when an import (contacts, SMS, call log) has finished, so the screen can refresh or report
 * a change.
 */
public interface ImportCallback {
    void onImported();
}
