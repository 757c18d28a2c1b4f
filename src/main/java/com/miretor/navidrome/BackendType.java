/*
 * Lists the server kinds; fromString matches names case-insensitively and maps null or unknown
 * text to SUBSONIC.
 */
package com.miretor.navidrome;

enum BackendType {
    SUBSONIC,
    JELLYFIN,
    EMBY,
    PLEX;

    static BackendType fromString(String value) {
        if (value == null) return SUBSONIC;
        for (BackendType backendType : BackendType.values()) {
            if (backendType.name().equalsIgnoreCase(value)) return backendType;
        }
        return SUBSONIC;
    }
}
