/*
 * Defines the two payloads passed from a scan's background work to its progress handler.
 * PreItemScan carries only a path, and PostItemScan carries a result.
 */
package com.lanrorex.antispy.utility.scanner;

import com.lanrorex.antispy.signature.scan.match.Match;

/**
 * The two kinds of progress a scan publishes: an item about to be scanned, and its result.
 */
public class Progress {

    public static class PreItemScan {
        private final String path;

        public PreItemScan(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    public static class PostItemScan {
        private final boolean checkMatch;
        /**
         * Unlike checkMatch, this is not final: setMatch lets a receiver replace the match after
         * the object is built, while the flag stays fixed.
         */
        private Match match;

        public PostItemScan(Match match, boolean checkMatch) {
            this.match = match;
            this.checkMatch = checkMatch;
        }

        public Match getMatch() {
            return match;
        }

        public void setMatch(Match match) {
            this.match = match;
        }

        public boolean isCheckMatch() {
            return checkMatch;
        }
    }
}
