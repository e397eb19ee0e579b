/*
 * Holds two int arrays, ids and index, with a cityNames string; the arrays are stored by
 * reference, not copied. The private constructor stops other classes from creating one with new,
 * and toString prints the arrays element by element.
 */
package com.ellaza.mapdal;

import java.util.Arrays;

public final class DistrictInfo {
    public int[] ids;
    public int[] index;
    public String cityNames;

    private DistrictInfo(int[] ids, int[] index, String cityNames) {
        this.ids = ids;
        this.index = index;
        this.cityNames = cityNames;
    }

    /**
     * Returns a string representation of the object.
     * 
     * @see Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DistrictInfo [ids=");
        builder.append(Arrays.toString(ids));
        builder.append(", index=");
        builder.append(Arrays.toString(index));
        builder.append(", cityNames=");
        builder.append(cityNames);
        builder.append("]");
        return builder.toString();
    }

}
