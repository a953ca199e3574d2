package app.backup;

import app.model6.KeyValue;

/**
 * Reply of uploading the SMS or call-log backup (10075, 10077): retCode and retMsg only.
 */
public class ReplyResult extends KeyValue {
}
