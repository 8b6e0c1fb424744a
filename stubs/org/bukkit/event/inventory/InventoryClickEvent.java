// Stand-in for the Bukkit server API: a click in an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * No slot, click type or setCurrentItem here, and both items are fixed at construction, whereas
 * Bukkit reads the current item from the live view.
 */
public class InventoryClickEvent extends Event {
    private final Entity whoClicked;
    private final InventoryView view;
    private final Inventory clickedInventory;
    private final InventoryAction action;
    private final ItemStack currentItem;
    private final ItemStack cursor;

    public InventoryClickEvent(Entity whoClicked, InventoryView view, Inventory clickedInventory, InventoryAction action, ItemStack currentItem, ItemStack cursor) {
        this.whoClicked = whoClicked;
        this.view = view;
        this.clickedInventory = clickedInventory;
        this.action = action;
        this.currentItem = currentItem;
        this.cursor = cursor;
    }

    public Entity getWhoClicked() {
        return whoClicked;
    }

    public InventoryView getView() {
        return view;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public InventoryAction getAction() {
        return action;
    }

    public ItemStack getCurrentItem() {
        return currentItem;
    }

    public ItemStack getCursor() {
        return cursor;
    }
}
