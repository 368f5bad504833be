/*
 * Holds a player's uuid and username, fixed at construction; the package-private constructor means
 * only this package creates one.
 */
package tv.zalvetra.console.api;

/**
 * The signed-in player.
 */
public class GamerInfo {
    private final String uuid;
    private final String username;

    GamerInfo(String uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }
}
