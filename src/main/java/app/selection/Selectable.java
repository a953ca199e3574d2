/*
 * Lets an implementer decide, per adapter position, whether a row can be selected.
 */
package app.selection;

public interface Selectable {
    boolean canSelect(int adapterPos);
}
