/*
 * Maps a friend's activity level, either none or high, to and from an integer value and a text
 * name.
 */
package uk.co.zenvovik.premierleague.model;

public enum FriendActivityLevel {
        NONE(0),
        HIGH(1);

        private final int mValue;

        FriendActivityLevel(int val) {
            mValue = val;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Accepts only 0 and 1 and returns null for any other number.
         */
        public static FriendActivityLevel fromInteger(int x) {
            switch (x) {
                case 0:
                    return NONE;
                case 1:
                    return HIGH;
            }
            return null;
        }

        /**
         * Matches "None" and "High" exactly as written, so other casing returns null and a null
         * string throws.
         */
        public static FriendActivityLevel fromString(String x) {
            switch (x) {
                case "None":
                    return NONE;
                case "High":
                    return HIGH;
            }
            return null;
        }
}
