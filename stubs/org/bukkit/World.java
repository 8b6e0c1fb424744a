// Stand-in for the Bukkit server API: flat stone ground below y 64, blocks that can be set, item entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), key -> new Block(this, x, y, z, y < 64 ? Material.STONE : Material.AIR));
    }

    public int getHighestBlockYAt(Location location) {
        int y = 319;
        while (y > -64 && getBlockAt(location.getBlockX(), y, location.getBlockZ()).getType() == Material.AIR) y--;
        return y;
    }

    public Chunk getChunkAt(Location location) {
        return new Chunk(this, location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /**
     * Places the item exactly at the location, unlike Bukkit, whose natural drop adds a small
     * random offset.
     */
    public Item dropItemNaturally(Location location, ItemStack stack) {
        Item item = new Item(location, stack);
        entities.add(item);
        return item;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        return entities.stream().filter(type::isInstance).map(type::cast).toList();
    }

    List<Entity> getEntities() {
        return entities;
    }
}
