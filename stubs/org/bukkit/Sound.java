// Stand-in for the Bukkit server API.
package org.bukkit;

public enum Sound {
    ITEM_BUCKET_FILL, ITEM_BUCKET_EMPTY
}
