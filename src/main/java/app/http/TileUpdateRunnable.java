/*
 * A Runnable that asks a tile service to redraw its tile, so the refresh can be posted to a thread
 * or handler.
 */
package app.http;

import com.lannovik.app.TileService;

public final class TileUpdateRunnable implements Runnable {
    public final int kind;
    public final TileService tileService;

    public TileUpdateRunnable(TileService tileService, int kind) {
        this.kind = kind;
        this.tileService = tileService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TileService tileService = this.tileService;
        // Every kind value leads to the same refreshTile call.
        switch (this.kind) {
            case 0: {
                tileService.refreshTile();
                return;
            }
            default: {
                tileService.refreshTile();
                return;
            }
        }
    }
}
