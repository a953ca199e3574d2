package app.backup;

import app.model6.KeyValue;

/**
 * Reply of wiping one data category in the cloud: retCode and retMsg only.
 */
public class SimpleStatusResult extends KeyValue {
}
