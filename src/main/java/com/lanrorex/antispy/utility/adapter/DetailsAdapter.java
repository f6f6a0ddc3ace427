/*
 * Holds the entry type of the details list. An entry can be built only through its two factories,
 * which differ only in the flag, so isSetting tells a real match from a warning wrapped in a
 * Match.
 */
package com.lanrorex.antispy.utility.adapter;

import com.lanrorex.antispy.signature.scan.match.Match;

public class DetailsAdapter {

    /**
     * An entry of the details list: a match, or a setting warning shown like one.
     */
    public static class Items {
        private final Match match;
        private final boolean setting;

        private Items(Match match, boolean setting) {
            this.match = match;
            this.setting = setting;
        }

        public static Items createMatch(Match match) {
            return new Items(match, false);
        }

        public static Items createSetting(Match match) {
            return new Items(match, true);
        }

        public Match getMatch() {
            return match;
        }

        public boolean isSetting() {
            return setting;
        }
    }
}
