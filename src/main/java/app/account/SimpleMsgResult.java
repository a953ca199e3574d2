package app.account;

import app.model6.KeyValue;

/**
 * Reply of a call that returns retCode and retMsg only.
 */
public class SimpleMsgResult extends KeyValue {
}
