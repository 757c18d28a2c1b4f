/*
 * Describes one lyrics API endpoint as an immutable value with an id, a display name, a provider
 * key and a base URL. The constructor normalizes every field: a null id becomes empty, a missing
 * name takes the provider's display name, an unknown provider becomes PROVIDER_VKEYS, and the URL
 * is trimmed. The static helpers match provider keys case-insensitively to canonical keys, labels
 * and default URLs.
 */
package com.miretor.navidrome;

final class LyricsApiProfile {
    static final String PROVIDER_OIAPI = "oiapi";
    static final String PROVIDER_VKEYS = "vkeys";
    static final String DEFAULT_OIAPI_BASE = "https://www.oiapi.net/api/QQMusicLyric";
    static final String DEFAULT_VKEYS_BASE = "https://api.vkeys.cn/v2/music/tencent";

    final String id;
    final String name;
    final String provider;
    final String baseUrl;

    LyricsApiProfile(String id, String name, String provider, String baseUrl) {
        this.id = id == null ? "" : id;
        // The name is derived from the raw provider before normalization. For example, provider
        // "foo" with an empty name gives the name "foo", while the stored provider becomes
        // "vkeys".
        this.name = name == null || name.isEmpty() ? providerDisplayName(provider) : name;
        this.provider = normalizeProvider(provider);
        this.baseUrl = normalizeBaseUrl(baseUrl);
    }

    LyricsApiProfile withFields(String name, String provider, String baseUrl) {
        // The id is kept, and the new values go through the same normalization as in the
        // constructor.
        return new LyricsApiProfile(id, name, provider, baseUrl);
    }

    String cacheKey() {
        // Profiles with the same provider and URL share a key, whatever their id or name.
        return provider + "|" + baseUrl;
    }

    String providerLabel() {
        return providerDisplayName(provider);
    }

    boolean isOiapi() {
        return PROVIDER_OIAPI.equals(provider);
    }

    boolean isVKeys() {
        return PROVIDER_VKEYS.equals(provider);
    }

    static String normalizeProvider(String provider) {
        if (PROVIDER_OIAPI.equalsIgnoreCase(provider)) return PROVIDER_OIAPI;
        if (PROVIDER_VKEYS.equalsIgnoreCase(provider)) return PROVIDER_VKEYS;
        // Any other value, including null, falls back to PROVIDER_VKEYS.
        return PROVIDER_VKEYS;
    }

    static String providerDisplayName(String provider) {
        if (PROVIDER_OIAPI.equalsIgnoreCase(provider)) return "OIAPI";
        if (PROVIDER_VKEYS.equalsIgnoreCase(provider)) return "VKeys";
        return provider == null || provider.isEmpty() ? "API" : provider;
    }

    static String defaultBaseUrl(String provider) {
        if (PROVIDER_OIAPI.equalsIgnoreCase(provider)) return DEFAULT_OIAPI_BASE;
        if (PROVIDER_VKEYS.equalsIgnoreCase(provider)) return DEFAULT_VKEYS_BASE;
        // An unknown provider has no default, and the empty result lets callers check for that.
        return "";
    }

    // Trims and removes trailing slashes, keeping a lone "/".
    static String normalizeBaseUrl(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        // "a/b//" becomes "a/b", "/" stays "/", and "//" becomes "/".
        while (trimmed.endsWith("/") && trimmed.length() > 1) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }
}
