package app.account;

import app.model6.KeyValue;

/**
 * Reply of setting the user name (10052) or deleting app backups (10084): retCode and retMsg only.
 */
public class CodeResult extends KeyValue {
}
