package com.zalvetec.sgonline.api.response;

import java.util.List;
import java.util.Map;

/**
 * What the user may see: "nav" and "markets" map a nav key or market id to allowed or not
 * (a key not listed is allowed), "gameTypes" the game types with their logos.
 */
public class MyPermissions {

    private boolean status;
    private Map<String, Boolean> nav;
    private Map<String, Boolean> markets;
    private List<GameTypePerm> gameTypes;

    /** A game type, keyed by "gkey". */
    public static class GameTypePerm {
        private String gkey;
        private String logoUrl;
        private boolean enabled;

        public String getGkey() {
            return gkey;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    public boolean isStatus() {
        return status;
    }

    public List<GameTypePerm> getGameTypes() {
        return gameTypes;
    }

    public boolean navAllowed(String key) {
        return allowed(nav, key);
    }

    public boolean marketAllowed(String id) {
        return allowed(markets, id);
    }

    private static boolean allowed(Map<String, Boolean> map, String key) {
        Boolean b = map == null ? null : map.get(key);
        return b == null || b;
    }
}
