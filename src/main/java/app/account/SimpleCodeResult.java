package app.account;

import app.model6.KeyValue;

/**
 * Reply of checking the SMS code of a new phone (10046): retCode and retMsg only.
 */
public class SimpleCodeResult extends KeyValue {
}
