/*
 * Holds the scan result for one installed app, keyed by package name, with Gson field names for
 * serialization. Tags are filed into four sets by their level, and getTags merges them back from
 * most to least risky. The verdict only ever rises: setType keeps the riskier level, and combine
 * folds another result in by taking its name when set, adding its tags and raising the type. Hash
 * getters turn null into an empty string and store it, and the nested-file list is recreated if
 * deserialization left it null.
 */
package com.lanrorex.antispy.signature.scan.match;

import com.lanrorex.antispy.signature.scan.AI;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;

public class AppMatch {

    @SerializedName("malwareName")
    private String malwareName;
    @SerializedName("sha256")
    private String sha256;
    @SerializedName("md5")
    private String md5;
    @SerializedName("type")
    private AI.Type type = AI.Type.NONE;
    /**
     * One set per level (I, W, S, M for informative through malware); LinkedHashSet keeps
     * insertion order and ignores a tag added twice.
     */
    @SerializedName("tags_I")
    private LinkedHashSet<AI.Tag> tags_I = new LinkedHashSet<>();
    @SerializedName("tags_W")
    private LinkedHashSet<AI.Tag> tags_W = new LinkedHashSet<>();
    @SerializedName("tags_S")
    private LinkedHashSet<AI.Tag> tags_S = new LinkedHashSet<>();
    @SerializedName("tags_M")
    private LinkedHashSet<AI.Tag> tags_M = new LinkedHashSet<>();
    @SerializedName("nestedFiles")
    private ArrayList<NestedFile> nestedFiles = new ArrayList<>();
    @SerializedName("pkgName")
    private String pkgName;

    public AppMatch(String pkgName) {
        this.pkgName = pkgName;
    }

    public void addNestedFile(NestedFile nestedFile) {
        getNestedFiles().add(nestedFile);
    }

    public void addNestedFiles(ArrayList<NestedFile> nestedFiles) {
        getNestedFiles().addAll(nestedFiles);
    }

    /**
     * Files the tag by its level; a tag whose level is NONE matches no case and is dropped.
     * Returns this so calls can be chained.
     */
    public AppMatch addTag(AI.Tag tag) {
        switch (tag.type()) {
            case INFORMATIVE:
                tags_I.add(tag);
                break;
            case WARNING:
                tags_W.add(tag);
                break;
            case SUSPICIOUS:
                tags_S.add(tag);
                break;
            case MALWARE:
                tags_M.add(tag);
                break;
            default:
                break;
        }
        return this;
    }

    public void addTags(HashSet<AI.Tag> tags) {
        for (AI.Tag tag : tags) {
            addTag(tag);
        }
    }

    public void addTags(AI.Tag[] tags) {
        for (AI.Tag tag : tags) {
            addTag(tag);
        }
    }

    /**
     * A null, empty or "null" name leaves the current name, tags are unioned, and the type rises
     * only if the other is riskier, e.g. WARNING combined with MALWARE gives MALWARE, and MALWARE
     * combined with WARNING stays MALWARE.
     */
    public void combine(AppMatch match) {
        if (match == null) return;
        setMalwareName(match.malwareName);
        addTags(match.getTags());
        setType(match.getType());
    }

    public boolean contains(AI.Tag tag) {
        return getTags().contains(tag);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AppMatch) return getPkgName().equals(((AppMatch) o).getPkgName());
        return super.equals(o);
    }

    /**
     * Sums the hash codes of type, merged tags, nested files and name, so a change to any of them
     * usually changes the result; different matches can still give the same sum.
     */
    public int fingerprint() {
        return getType().hashCode() + getTags().hashCode() + getNestedFiles().hashCode() + getMalwareName().hashCode();
    }

    /**
     * Normalises null, empty and the literal "null" to "" and stores it, so fingerprint and later
     * callers never see null.
     */
    public String getMalwareName() {
        if (malwareName == null || malwareName.isEmpty() || malwareName.equals("null"))
            malwareName = "";
        return malwareName;
    }

    public String getMd5() {
        if (md5 == null)
            md5 = "";
        return md5;
    }

    public ArrayList<NestedFile> getNestedFiles() {
        if (nestedFiles == null) {
            nestedFiles = new ArrayList<>();
        }
        return nestedFiles;
    }

    public String getPkgName() { return pkgName != null ? pkgName : ""; }

    public String getSha256() {
        if (sha256 == null)
            sha256 = "";
        return sha256;
    }

    /**
     * Builds a new set on each call, so changing the result does not change this match; order is
     * malware, suspicious, warning, informative.
     */
    public LinkedHashSet<AI.Tag> getTags() {
        LinkedHashSet<AI.Tag> tags = new LinkedHashSet<>();
        tags.addAll(tags_M);
        tags.addAll(tags_S);
        tags.addAll(tags_W);
        tags.addAll(tags_I);
        return tags;
    }

    public AI.Type getType() {
        return this.type;
    }

    public boolean hasNestedFiles() {
        return !getNestedFiles().isEmpty();
    }

    public boolean isMalware() {
        return type == AI.Type.MALWARE;
    }

    public boolean isSuspicious() {
        return type == AI.Type.SUSPICIOUS;
    }

    public boolean isWarning() {
        return type == AI.Type.WARNING;
    }

    public void setMalwareName(String malwareName) {
        if (malwareName == null || malwareName.equals("null") || malwareName.isEmpty())
            return;
        this.malwareName = malwareName;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    /**
     * With current SUSPICIOUS (2), setType(WARNING) (1) is ignored and setType(MALWARE) (3)
     * replaces it; starting from NONE (-1) any other level is accepted.
     */
    public void setType(AI.Type type) {
        if (this.type.risk() < type.risk()) this.type = type;
    }

    @Override
    public String toString() {
        return "AppMatch{" +
                "pkgName='" + pkgName + '\'' +
                ", malwareName='" + malwareName + '\'' +
                ", type=" + type +
                ", tags=" + Arrays.toString(getTags().toArray()) + ";" +
                ", md5='" + md5 + '\'' +
                ", sha256='" + sha256 + '\'' +
                '}';
    }

    /**
     * One file inside the app, identified by path and both hashes; its hashCode combines all three
     * and reaches AppMatch.fingerprint through the list hash.
     */
    public static class NestedFile {
        @SerializedName("path")
        private final String path;
        @SerializedName("sha256")
        private final String sha256;
        @SerializedName("md5")
        private final String md5;

        public NestedFile(String path, String sha256, String md5) {
            this.path = path;
            this.sha256 = sha256;
            this.md5 = md5;
        }

        public String getMd5() {
            return md5;
        }

        public String getPath() {
            return path;
        }

        public String getSha256() {
            return sha256;
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(path, sha256, md5);
        }

    }

}
