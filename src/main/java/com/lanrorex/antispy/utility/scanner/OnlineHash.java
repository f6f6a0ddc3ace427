/*
 * Carries one queued hash record. Its identity and top-level hashes are set in the constructor and
 * can't change, while the sub-entry fields are filled in later through setters. A record counts as
 * a sub-detection once a non-empty sub-path has been set.
 */
package com.lanrorex.antispy.utility.scanner;

/**
 * A hash queued for the online check: the app or file it came from and, for an entry inside an
 * app, that entry's path and hashes.
 */
public class OnlineHash {
    private final String id;
    private final boolean isFile;
    private final String originalSha256;
    private final String originalMd5;
    /**
     * Sub fields start empty and their setters turn null into "", so their getters never return
     * null and isSubDetection can call isEmpty without a null check.
     */
    private String subPath = "";
    private String subSha256 = "";
    private String subMd5 = "";

    public OnlineHash(String id, boolean isFile, String sha256, String md5) {
        this.id = id;
        this.isFile = isFile;
        this.originalSha256 = sha256;
        this.originalMd5 = md5;
    }

    public String getId() {
        return id;
    }

    public boolean isFile() {
        return isFile;
    }

    public String getOriginalSha256() {
        return originalSha256;
    }

    public String getOriginalMd5() {
        return originalMd5;
    }

    public String getSubPath() {
        return subPath;
    }

    public void setSubPath(String subPath) {
        this.subPath = subPath != null ? subPath : "";
    }

    public String getSubSha256() {
        return subSha256;
    }

    public void setSubSha256(String subSha256) {
        this.subSha256 = subSha256 != null ? subSha256 : "";
    }

    public String getSubMd5() {
        return subMd5;
    }

    public void setSubMd5(String subMd5) {
        this.subMd5 = subMd5 != null ? subMd5 : "";
    }

    public boolean isSubDetection() {
        return !subPath.isEmpty();
    }
}
