// Stand-in for the Bukkit server API: a container's state, holding the block's inventory.
package org.bukkit.block;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Always 27 slots here, even for a double chest.
 */
public class Chest extends BlockState implements InventoryHolder {
    public Chest(Block block) {
        super(block);
    }

    @Override
    public Inventory getInventory() {
        if (block.inventory == null) block.inventory = new Inventory(InventoryType.CHEST, 27, this);
        return block.inventory;
    }
}
