/*
 * Wraps one scan result that is either an app match or a file match, so callers can handle both
 * through one type. Each constructor sets exactly one side and leaves the other null; every
 * delegating method checks isAppMatch first and otherwise uses the file match. getId gives the
 * package name for apps and the absolute path for files.
 */
package com.lanrorex.antispy.signature.scan.match;

import android.content.Context;

import com.lanrorex.antispy.signature.scan.AI;
import com.lanrorex.antispy.utility.Utility;

import com.google.gson.annotations.SerializedName;

public class Match {

    @SerializedName("fileMatch")
    private FileMatch fileMatch;
    @SerializedName("appMatch")
    private AppMatch appMatch;

    /**
     * Leaves appMatch null, so every delegating call goes to the file match.
     */
    public Match(FileMatch fileMatch) {
        this.appMatch = null;
        this.fileMatch = fileMatch;
    }

    public Match(AppMatch appMatch) {
        this.fileMatch = null;
        this.appMatch = appMatch;
    }

    /**
     * The file fingerprint covers only type and name, while the app fingerprint also covers tags
     * and nested files.
     */
    public int fingerprint() {
        if (isAppMatch()) return getAppMatch().fingerprint();
        return getFileMatch().fingerprint();
    }

    public AppMatch getAppMatch() {
        return appMatch;
    }

    public FileMatch getFileMatch() {
        return fileMatch;
    }

    /**
     * Package name or file path; getPkgName returns "" rather than null when no package name is
     * set.
     */
    public String getId() {
        if (isAppMatch()) return getAppMatch().getPkgName();
        return getFileMatch().getFPath();
    }

    public String getMalwareName() {
        if (isAppMatch()) {
            return getAppMatch().getMalwareName();
        }
        return getFileMatch().getMalwareName();
    }

    /**
     * Apps get a display name that Utility looks up from the package name; files use the file name
     * stored when the match was created.
     */
    public String getName(Context context) {
        if (isAppMatch()) {
            return Utility.getAppName(context, getAppMatch().getPkgName());
        }
        return getFileMatch().getName();
    }

    public String getSha256() {
        if (isAppMatch()) {
            return getAppMatch().getSha256();
        }
        return getFileMatch().getSha256();
    }

    public AI.Type getType() {
        if (isAppMatch()) {
            return getAppMatch().getType();
        }
        return getFileMatch().getType();
    }

    public boolean isAppMatch() {
        return appMatch != null;
    }

    public boolean isFileMatch() {
        return fileMatch != null;
    }

    public boolean isMalware() {
        if (isAppMatch()) {
            return getAppMatch().isMalware();
        }
        return getFileMatch().isMalware();
    }

    public boolean isSuspicious() {
        if (isAppMatch()) {
            return getAppMatch().isSuspicious();
        }
        return getFileMatch().isSuspicious();
    }

    public boolean isWarning() {
        if (isAppMatch()) {
            return getAppMatch().isWarning();
        }
        return getFileMatch().isWarning();
    }

    @Override
    public String toString() {
        if (isAppMatch()) {
            return getAppMatch().toString();
        }
        return getFileMatch().toString();
    }
}
