// Stand-in for the Bukkit server API.
package org.bukkit;

public enum Material {
    AIR, STONE, CHEST, CACTUS, MAGMA_BLOCK, LAVA, FIRE, SOUL_FIRE, BUCKET, PUFFERFISH_BUCKET;

    public boolean isSolid() {
        return this == STONE || this == CHEST || this == CACTUS || this == MAGMA_BLOCK;
    }
}
