/*
 * Declares callback contracts as nested interfaces of an abstract holder, so callers name them as
 * Listener.PackageChanged and so on; none of them holds state.
 */
package com.lanrorex.antispy.utility;

import com.lanrorex.antispy.signature.scan.match.Match;

/**
 * The callback interfaces of scans, real-time watchers and the signature server.
 */
public abstract class Listener {

    public interface PackageChanged {
        void detectedMatch(Match match);

        /**
         * Has an empty default body, so an implementer that only cares about matches needs to
         * override only detectedMatch.
         */
        default void packageRemoved(String id) {
        }
    }

    public interface FileChanged {
        void detectedMatch(Match match);
    }

    public interface ScanResult {
        void onPreExecute();

        void onPreItemScan(String path);

        void onPostItemScan(Match match, boolean checkMatch, int analyzedApps, int analyzedFiles);

        void onUpdatePercent(String percent);

        void onPostExecute(boolean canceled);
    }

    public interface ServerResponse {
        void onError();

        void onSuccess(String version, boolean isUpdated, boolean emptyResponse);
    }
}
