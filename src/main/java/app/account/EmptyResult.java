package app.account;

import app.model6.KeyValue;

/**
 * Reply of binding a WeChat union id to a registered phone (10043): retCode and retMsg only.
 */
public class EmptyResult extends KeyValue {
}
