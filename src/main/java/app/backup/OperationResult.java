package app.backup;

import app.model6.KeyValue;

/**
 * Reply of uploading the contact backup (10073): retCode and retMsg only.
 */
public class OperationResult extends KeyValue {
}
