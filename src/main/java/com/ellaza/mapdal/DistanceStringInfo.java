/*
 * Holds a numeric unit code with its distance text. The constructor is private, so no other class
 * can create one with new, and toString prints both fields.
 */
package com.ellaza.mapdal;

public final class DistanceStringInfo {
    public int unit;
    public String distanceString;

    private DistanceStringInfo(int unit, String distanceString) {
        this.unit = unit;
        this.distanceString = distanceString;
    }

    /**
     * Returns a string representation of the object.
     * 
     * @see Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DistanceStringInfo [unit=");
        builder.append(unit);
        builder.append(", distanceString=");
        builder.append(distanceString);
        builder.append("]");
        return builder.toString();
    }

}
