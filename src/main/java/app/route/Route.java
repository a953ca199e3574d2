package app.route;

import java.util.ArrayList;
import java.util.List;

public final class Route {
    /*
     * List of steps that make up a route
     * Note: Please note that the hash code assumes this remains an ordered collection.
     * The equality comparison used is order dependent.
     */
    public final List<Step> steps;

    public final int length;

    public final boolean closed;

    public Route(List<Step> steps, int length, boolean closed) {
        // Copies the caller's list, so later changes to that list do not reach this route.
        this.steps = new ArrayList<Step>(steps);
        this.length = length;
        this.closed = closed;
    }

    // List of steps that enumerate the journey
    public List<Step> getSteps() {
        return steps;
    }

    public int getLength() {
        return length;
    }

    /*
     * Returns whether the given route represents the same set of step sequences as this route
     * @see java.util.List#equals(java.lang.Object)
     */
    public boolean sameSteps(List<Step> steps) {
        // Unlike equals, this ignores closed and length.
        return this.steps.equals(steps);
    }

    // Returns whether the route is closed
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Route)) {
            return false;
        }
        Route other = (Route) obj;
        // Length is left out, so routes with the same steps and the same closed value are equal
        // whatever their length.
        return steps.equals(other.getSteps()) && closed == other.closed;
    }

    @Override
    public int hashCode() {
        return steps.hashCode() ^ Boolean.valueOf(closed).hashCode();
    }

    @Override
    public String toString() {
        return "{ " + steps + " }";
    }
}
