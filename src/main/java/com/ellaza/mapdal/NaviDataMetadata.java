/*
 * Metadata of a navigation data file, built by native code through the private constructor:
 * whether the file exists, its GUID bytes, its data versions and the time it was compiled. The
 * compile time arrives as six shorts and is packed into one DateTime.
 */
package com.ellaza.mapdal;

import java.util.Arrays;

/**
 * 导航数据的元信息
 */
public class NaviDataMetadata {

    public boolean fileExist;
    public byte[] guid;
    public NaviDataVersion[] dataVersions;
    public NaviDataVersion mapbarVersion;
    public DateTime compileTime;

    @Internal
    private NaviDataMetadata(boolean fileExist, byte[] guid,
            NaviDataVersion[] dataVersions, NaviDataVersion mapbarVersion, short hours,
            short minutes, short seconds, short year, short month, short day) {
        super();
        this.fileExist = fileExist;
        this.guid = guid;
        this.dataVersions = dataVersions;
        this.mapbarVersion = mapbarVersion;
        this.compileTime = new DateTime(hours, minutes, seconds, year, month, day);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Arrays.toString prints guid and dataVersions element by element, and prints "null" for a
        // null array.
        builder.append("NaviDataMetadata [fileExist=").append(fileExist)
                .append(", guid=").append(Arrays.toString(guid))
                .append(", dataVersions=").append(Arrays.toString(dataVersions))
                .append(", mapbarVersion=").append(mapbarVersion)
                .append(", compileTime=").append(compileTime)
                .append("]");
        return builder.toString();
    }
}
