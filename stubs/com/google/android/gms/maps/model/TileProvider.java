// Stand-in for Google Maps' TileProvider (play-services-maps): the source a tile overlay asks for tiles.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
