/*
 * Extends KeyValue with a list of path strings, which is null until setPaths is called.
 */
package app.model12;

import app.model6.KeyValue;

import java.util.ArrayList;

public class PathListHolder extends KeyValue {

    public ArrayList<String> paths;

    public PathListHolder() {
    }

    public ArrayList<String> getPaths() {
        return paths;
    }

    public void setPaths(ArrayList<String> paths) {
        this.paths = paths;
    }
}
