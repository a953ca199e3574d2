/*
 * MediaItem subtype that declares nothing beyond what it inherits.
 */
package app.model7;

import app.model6.MediaItem;

public class SimpleEntry extends MediaItem {
}
