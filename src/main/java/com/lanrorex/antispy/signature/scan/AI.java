/*
 * Defines the threat levels a match can carry, ranked by an integer risk from -1 for NONE up to 3
 * for MALWARE, and tags that each map to one level.
 */
package com.lanrorex.antispy.signature.scan;

public class AI {

    public enum Type {
        NONE(-1),
        INFORMATIVE(0),
        WARNING(1),
        SUSPICIOUS(2),
        MALWARE(3);

        private final int risk;

        Type(int risk){
            this.risk = risk;
        }

        public int risk() {
            return risk;
        }
    }

    public enum Tag{
        Malware(Type.MALWARE);

        private final Type type;
        Tag(Type type){
            this.type = type;
        }

        public Type type() {
            return type;
        }
    }


}
