// Stand-in for the tracking server SDK's resource item (holder of geofences, drivers, trailers).
package com.wialon.item;

public class Resource extends Item {
}
