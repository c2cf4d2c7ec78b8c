/*
 * Maps an ad format to the string key used for smart-cache lookups.
 */
package com.velvatra.core.format;

import com.velvatra.core.api.MCAdFormat;

public class FormatHelper {

    public static class FormatKeyResolver {

        /**
         * The key of the format in the strategy's smart-cache map, which is the format's label.
         */
        public static String getFormatKey(MCAdFormat format) {
            // INTERSTITIAL gives "interstitial"; a null format gives null.
            return format == null ? null : format.getLabel();
        }
    }
}
