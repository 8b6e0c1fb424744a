// Stand-in for the Bukkit server API: the example, doing the host's part only.
package org.bukkit;

import java.io.File;

import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A world, PlayerBucket loaded from plugin.yml, two players, one catch and one release. */
public class Example {
    public static void main(String[] args) throws Exception {
        Server server = new Server();
        World world = server.createWorld();
        server.loadPlugin(new File("target/example/plugins"));
        Player alex = server.join("Alex", new Location(world, 0.5, 64, 0.5));
        Player sam = server.join("Sam", new Location(world, 3.5, 64, 0.5));

        alex.getInventory().setItem(0, new ItemStack(Material.BUCKET));
        server.getPluginManager().callEvent(new PlayerInteractEntityEvent(alex, sam, EquipmentSlot.HAND));
        server.getScheduler().tick();

        // Past release_input_cooldown_millis, a right-click with the bucket releases Sam.
        Thread.sleep(600);
        ItemStack bucket = alex.getInventory().getItem(EquipmentSlot.HAND);
        server.getPluginManager().callEvent(new PlayerInteractEvent(alex, Action.RIGHT_CLICK_AIR, bucket, null, null));
        server.shutdown();
    }
}
