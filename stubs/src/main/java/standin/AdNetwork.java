/*
 * Stand-in for the ad networks behind the ad SDK (no real network is called). load fills a
 * placement with an ad unless a test marked it as no-fill; show plays the ad at once: displayed,
 * paid, rewarded (rewarded ads only), hidden.
 */
package standin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AdNetwork {

    public static final long AD_TTL_MS = 60 * 60 * 1000L;

    /**
     * Every placement not set through setFill reports this one fixed network and a 10.0 USD eCPM,
     * where real networks price each ad on its own.
     */
    private static final Ad DEFAULT_FILL = new Ad("", "StandinNetwork", 10.0, "USD", 1, false);
    private static final Map<String, Ad> fills = new ConcurrentHashMap<>();
    private static final Set<String> noFills = ConcurrentHashMap.newKeySet();

    public static final class Ad {
        public final String placementId;
        public final String network;
        public final double ecpm;
        public final String currency;
        public final int mediationId;
        public final boolean rewarded;
        public long loadTime = System.currentTimeMillis();

        Ad(String placementId, String network, double ecpm, String currency, int mediationId, boolean rewarded) {
            this.placementId = placementId;
            this.network = network;
            this.ecpm = ecpm;
            this.currency = currency;
            this.mediationId = mediationId;
            this.rewarded = rewarded;
        }

        public String getNetworkPlacementId() {
            return network + "_" + placementId;
        }

        public boolean isExpired() {
            return System.currentTimeMillis() - loadTime > AD_TTL_MS;
        }
    }

    public interface ShowListener {
        void onDisplayed();

        void onPaid();

        void onRewarded(String label, int amount);

        void onHidden();
    }

    public static void setFill(String placementId, String network, double ecpm, String currency, int mediationId) {
        fills.put(placementId, new Ad(placementId, network, ecpm, currency, mediationId, false));
    }

    public static void setNoFill(String placementId, boolean noFill) {
        if (noFill) {
            noFills.add(placementId);
        } else {
            noFills.remove(placementId);
        }
    }

    public static void reset() {
        fills.clear();
        noFills.clear();
    }

    /** Returns the ad, or null for no fill. */
    public static Ad load(String placementId, boolean rewarded) {
        if (noFills.contains(placementId)) {
            return null;
        }
        Ad fill = fills.getOrDefault(placementId, DEFAULT_FILL);
        return new Ad(placementId, fill.network, fill.ecpm, fill.currency, fill.mediationId, rewarded);
    }

    public static void show(Ad ad, ShowListener listener) {
        listener.onDisplayed();
        listener.onPaid();
        if (ad.rewarded) {
            // The reward is always "reward" with amount 1, where real networks hand back the
            // reward configured for the placement.
            listener.onRewarded("reward", 1);
        }
        listener.onHidden();
    }
}
