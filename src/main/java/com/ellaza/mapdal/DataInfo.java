/*
 * Pairs a string id with an expiry time. set stores the id and builds a new DateTime from the six
 * shorts in hour, minute, second, year, month, day order, and toString prints both.
 */
package com.ellaza.mapdal;

public final class DataInfo {
    public String   id;
    public DateTime expiredTime;

    public DataInfo(String id, short vh, short vm, short vs, short vy, short vM, short vd) {
        set(id, vh, vm, vs, vy, vM, vd);
    }

    public void set(String id, short vh, short vm, short vs, short vy, short vM, short vd) {
        this.id = id;
        expiredTime = new DateTime(vh, vm, vs, vy, vM, vd);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DataInfo [id=");
        builder.append(id);
        builder.append(", expiredTime=");
        builder.append(expiredTime);
        builder.append("]");
        return builder.toString();
    }

}
