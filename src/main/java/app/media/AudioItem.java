/*
 * Subclass of KeyValue that adds no fields or methods of its own.
 */
package app.media;

import app.model6.KeyValue;

public class AudioItem extends KeyValue {
}
