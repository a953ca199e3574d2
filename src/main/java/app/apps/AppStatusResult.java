package app.apps;

import app.model6.KeyValue;

/**
 * Reply of a call that returns retCode and retMsg only.
 */
public class AppStatusResult extends KeyValue {
}
