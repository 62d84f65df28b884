/*
 * Refreshes its TileService's tile on each broadcast it receives; which broadcasts arrive is
 * decided by the filter it is registered with.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannovik.app.TileService;

/**
 * Kind 2: a com.lannovik.app.TILE_UPDATE broadcast refreshes the tile.
 */
public final class TileUpdateReceiver extends BroadcastReceiver {
    public final int kind;
    public final TileService tileService;

    public TileUpdateReceiver(int kind, TileService tileService) {
        this.kind = kind;
        this.tileService = tileService;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The intent's contents are ignored; only its arrival matters.
        this.tileService.refreshTile();
    }
}
