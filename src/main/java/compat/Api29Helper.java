/*
 * Sets a fixed Russian subtitle on a quick-settings tile for the inactive, starting and stopping
 * states.
 */
package compat;

import android.service.quicksettings.Tile;

/**
 * Tile subtitles, which exist only from API 29.
 */
public final class Api29Helper {
    private Api29Helper() {}

    /**
     * The change shows only once the caller calls updateTile.
     */
    public static void updateForInactive(Tile tile) {
        tile.setSubtitle("Отключено");
    }

    public static void updateForStarting(Tile tile) {
        tile.setSubtitle("Подключение…");
    }

    public static void updateForStopping(Tile tile) {
        tile.setSubtitle("Отключение…");
    }
}
