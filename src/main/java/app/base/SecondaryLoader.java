/*
 * Subclasses KeyValue with an empty body, inheriting everything and adding nothing.
 */
package app.base;

import app.model6.KeyValue;

public class SecondaryLoader extends KeyValue {
}
