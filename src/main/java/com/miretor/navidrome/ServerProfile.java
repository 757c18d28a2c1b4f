/*
 * Immutable saved-server record. The constructor turns null text into empty strings, and a null or
 * empty name into "Server". Each with method returns a new profile that keeps the id and copies
 * every field it does not replace.
 */
package com.miretor.navidrome;

final class ServerProfile {
    final String id;
    final String name;
    final String serverBase;
    final String username;
    final String password;
    final BackendType backendType;
    final String token;

    /**
     * Short form for a Subsonic profile with an empty token.
     */
    ServerProfile(String id, String name, String serverBase, String username, String password) {
        this(id, name, serverBase, username, password, BackendType.SUBSONIC, "");
    }

    ServerProfile(String id, String name, String serverBase, String username, String password, BackendType backendType, String token) {
        this.id = id == null ? "" : id;
        this.name = (name == null || name.isEmpty()) ? "Server" : name;
        this.serverBase = serverBase == null ? "" : serverBase;
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
        // Stored as given, so unlike the text fields it is not defaulted when null.
        this.backendType = backendType;
        this.token = token == null ? "" : token;
    }

    /**
     * Keeps the id, so passing the result to upsertServerProfile replaces the old entry rather
     * than adding a second one.
     */
    ServerProfile withFields(String newName, String newServerBase, String newUsername, String newPassword) {
        return new ServerProfile(this.id, newName, newServerBase, newUsername, newPassword, this.backendType, this.token);
    }

    ServerProfile withBackend(BackendType newBackendType, String newToken) {
        return new ServerProfile(this.id, this.name, this.serverBase, this.username, this.password, newBackendType, newToken);
    }

    ServerProfile withToken(String newToken) {
        return new ServerProfile(this.id, this.name, this.serverBase, this.username, this.password, this.backendType, newToken);
    }
}
