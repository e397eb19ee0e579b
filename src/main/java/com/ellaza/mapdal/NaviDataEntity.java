/*
 * Describes one navigation data item as delivered by native code: its installed version, and in
 * the fields prefixed with new, the version on offer. Both classes have only private constructors,
 * so other Java code can read these objects but not create them. NaviDataManager takes dataId back
 * from an entity to apply or delete its data. It treats an entity whose name and dataId are both
 * null as absent.
 */
package com.ellaza.mapdal;

public class NaviDataEntity {
    /**
     * One entry of downloads, holding a URL, a temporary path and a size; its toString prints all
     * three.
     */
    public static class NaviDataDownload {
        public final String url;
        public final String tempPath;
        public final int size;

        private NaviDataDownload(String url, String tempPath, int size) {
            super();
            this.url = url;
            this.tempPath = tempPath;
            this.size = size;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("NaviDataDownload [url=").append(url).append(", tempPath=")
                    .append(tempPath).append(", size=").append(size).append("]");
            return builder.toString();
        }
    }

    public final String name;
    /**
     * The key that NaviDataManager passes to native code in applyData and deleteLocalData.
     */
    public final String dataId;
    public final boolean hasUpdate;
    public final boolean hasVipRight;
    public final boolean hasLocalData;
    public final int version;
    public final String description;
    public final String releaseNotes;
    public final String releaseDate;
    public final int size;
    public final int newVersion;
    public final String newDescription;
    public final String newReleaseNotes;
    public final String newReleaseDate;
    public final int downloadSize;
    /**
     * final fixes only the reference; code holding the entity can still replace elements of the
     * array.
     */
    public final NaviDataDownload[] downloads;

    private NaviDataEntity(String name, String dataId,
            boolean hasUpdate, boolean hasVipRight, boolean hasLocalData,
            int version, String description, String releaseNotes,
            String releaseDate, int size, int newVersion,
            String newDescription, String newReleaseNotes,
            String newReleaseDate, int downloadSize, 
            NaviDataDownload[] downloads) {
        super();
        this.name = name;
        this.dataId = dataId;
        this.hasUpdate = hasUpdate;
        this.hasVipRight = hasVipRight;
        this.hasLocalData = hasLocalData;
        this.version = version;
        this.description = description;
        this.releaseNotes = releaseNotes;
        this.releaseDate = releaseDate;
        this.size = size;
        this.newVersion = newVersion;
        this.newDescription = newDescription;
        this.newReleaseNotes = newReleaseNotes;
        this.newReleaseDate = newReleaseDate;
        this.downloadSize = downloadSize;
        this.downloads = downloads;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("NaviDataEntity [name=").append(name)
                .append(", dataId=").append(dataId)
                .append(", hasUpdate=").append(hasUpdate)
                .append(", hasVipRight=").append(hasVipRight)
                .append(", hasLocalData=").append(hasLocalData)
                .append(", version=").append(version)
                .append(", description=").append(description)
                .append(", releaseNotes=").append(releaseNotes)
                .append(", releaseDate=").append(releaseDate)
                .append(", size=").append(size)
                .append(", newVersion=").append(newVersion)
                .append(", newDescription=").append(newDescription)
                .append(", newReleaseNotes=").append(newReleaseNotes)
                .append(", newReleaseDate=").append(newReleaseDate)
                .append("]");
        return builder.toString();
    }
}
