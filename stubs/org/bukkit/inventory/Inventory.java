// Stand-in for the Bukkit server API.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryType type;
    private final ItemStack[] contents;
    private final InventoryHolder holder;

    public Inventory(InventoryType type, int size, InventoryHolder holder) {
        this.type = type;
        this.contents = new ItemStack[size];
        this.holder = holder;
    }

    public InventoryType getType() {
        return type;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return contents.length;
    }

    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item;
    }

    public ItemStack[] getContents() {
        return contents;
    }

    /**
     * Puts each item into the first free slot (empty, or a stack of amount 0) and returns, by
     * argument index, the items that found none.
     */
    public Map<Integer, ItemStack> addItem(ItemStack... items) {
        Map<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // No merging into like stacks or stack limit here, unlike Bukkit.
            int slot = 0;
            while (slot < contents.length && contents[slot] != null && contents[slot].getAmount() > 0) slot++;
            if (slot < contents.length) contents[slot] = items[i];
            else leftover.put(i, items[i]);
        }
        return leftover;
    }
}
