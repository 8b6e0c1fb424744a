// Stand-in for the Bukkit server API: 36 slots, of which slot 0 is the one held in the hand, and four armour slots.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    private final ItemStack[] armorContents = new ItemStack[4];

    public PlayerInventory() {
        super(InventoryType.PLAYER, 36, null);
    }

    public ItemStack getItem(EquipmentSlot slot) {
        return getItem(0);
    }

    public ItemStack[] getArmorContents() {
        return armorContents;
    }
}
