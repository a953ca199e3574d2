/*
 * Declares a KeyValue subtype that adds no members of its own.
 */
package app.model12;

import app.model6.KeyValue;

public class RequestItem extends KeyValue {
}
