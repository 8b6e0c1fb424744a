/*
 * Exercises the PlayerBucket plug-in end to end. Each test builds a Server with one world and two
 * players, Alex near the origin and Sam twenty blocks east. It then loads the plug-in from its
 * plugin.yml into a temporary plugins folder and fires Bukkit events through the plugin manager.
 * Helpers perform a catch, a drop, a right-click and a worked chat answer. Assertions read game
 * modes, inventories, spectator targets and each player's received messages with colour codes
 * stripped. Anything the plug-in defers needs an explicit scheduler tick, and cooldown or lock
 * tests sleep in real time.
 */
package lev.playerBucket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PlayerBucket as the stand-in server loads it from plugin.yml, driven by the server's events. */
class PlayerBucketTest {
    /**
     * JUnit gives each test a fresh empty directory, used as the server's plugins folder, so no
     * config.yml exists until start or the plug-in writes one.
     */
    @TempDir
    Path plugins;
    /**
     * Rebuilt in setUp for each test; constructing a Server also makes it the one Bukkit's static
     * calls reach.
     */
    Server server;
    World world;
    /**
     * Kept so tests can build NamespacedKey values that match the plug-in's own keys, such as
     * caught_uuid.
     */
    JavaPlugin plugin;
    Player alex;
    Player sam;

    @BeforeEach
    void setUp() {
        // A new Server per test, because it holds the plug-in, the players and the scheduler that
        // a previous test would otherwise leave behind.
        server = new Server();
        world = server.createWorld();
        alex = server.join("Alex", new Location(world, 0.5, 64, 0.5));
        // Sam stands at x 20, which is chunk 20 >> 4 = 1, while Alex is in chunk 0; the
        // chunk-unload test relies on the two players being in different chunks.
        sam = server.join("Sam", new Location(world, 20.5, 64, 0.5));
    }

    /** Writes the shipped config.yml with the given "key: value" lines changed, then loads the plug-in. */
    void start(String... settings) throws Exception {
        // Starts from the config.yml bundled on the class path, so every key that is not
        // overridden keeps its shipped value.
        String config = new String(PlayerBucket.class.getResourceAsStream("/config.yml").readAllBytes());
        for (String setting : settings) {
            // Replaces the whole line that begins with the setting's key, matched per line in
            // multiline mode. Only the first such line changes, and a key that is absent leaves
            // the text as it was. For example, "revenge_catch_block_seconds: 1" replaces the line
            // that starts with that key.
            config = config.replaceFirst("(?m)^" + setting.substring(0, setting.indexOf(':')) + ":.*$", setting);
        }
        // The plug-in's data folder is the plugins folder plus its plugin.yml name, so the file
        // must be there before loading for the plug-in to read it.
        Files.createDirectories(plugins.resolve("PlayerBucket"));
        Files.writeString(plugins.resolve("PlayerBucket/config.yml"), config);
        // Loading also enables the plug-in, so listeners and commands are live once this returns.
        plugin = server.loadPlugin(plugins.toFile());
    }

    void call(Event event) {
        // Goes through the server's plugin manager, the route a real server uses to reach the
        // plug-in's listeners; tests then read the event's cancelled flag or the world state.
        server.getPluginManager().callEvent(event);
    }

    void catchPlayer(Player catcher, Player caught) {
        // Overwrites slot 0 with one empty bucket; the catcher's held item is read from slot 0
        // throughout these tests.
        catcher.getInventory().setItem(0, new ItemStack(Material.BUCKET));
        // Right-clicking the other player with the main hand is the catch gesture; a refused catch
        // shows only in messages and game modes.
        call(new PlayerInteractEntityEvent(catcher, caught, EquipmentSlot.HAND));
    }

    /** The host's part of dropping the held bucket. */
    Item drop(Player catcher) {
        // Does what the server does on a drop: it spawns the item entity and clears slot 0 before
        // the plug-in hears about it.
        Item item = world.dropItemNaturally(catcher.getLocation(), catcher.getInventory().getItem(0));
        catcher.getInventory().setItem(0, null);
        call(new PlayerDropItemEvent(catcher, item));
        return item;
    }

    void rightClick(Player catcher) {
        // A right-click into the air with the slot 0 item, with no clicked block and no block
        // face.
        call(new PlayerInteractEvent(catcher, Action.RIGHT_CLICK_AIR, catcher.getInventory().getItem(0), null, null));
    }

    /** What the player was told, without colour codes. */
    static List<String> said(Player player) {
        return player.messages.stream().map(message -> message.replaceAll("\u00a7.", "")).toList();
    }

    static String lastProblem(Player caught) {
        List<String> told = said(caught);
        // Scans from the newest message back with no lower bound, so calling it before any problem
        // was shown ends in an index exception rather than returning a value.
        for (int i = told.size() - 1; ; i--) {
            if (told.get(i).startsWith("Solve to escape: ")) return told.get(i).substring("Solve to escape: ".length());
        }
    }

    /** Works a shown problem out as a player would. */
    static String solve(String problem) {
        // Collects every integer in the problem, negatives included, in order of appearance; the
        // branches below decide the form by a marker word or symbol and then use positions in this
        // list.
        List<Integer> n = Pattern.compile("-?\\d+").matcher(problem).results().map(r -> Integer.parseInt(r.group())).toList();
        // Numbers 16, 2 and 3 give (4 + 2) * 3 = 18; the square root is truncated to an int before
        // the addition.
        if (problem.contains("sqrt")) return String.valueOf(((int) Math.sqrt(n.get(0)) + n.get(1)) * n.get(2));
        // Numbers 3, 4 and 19 give (19 - 4) / 3 = 5, using integer division.
        if (problem.contains("=")) return String.valueOf((n.get(2) - n.get(1)) / n.get(0));
        // Numbers 20, 5 and 3 give (20 - 5) / 3 = 5, also using integer division.
        if (problem.contains("/")) return String.valueOf((n.get(0) - n.get(1)) / n.get(2));
        // With no marker, four numbers a, b, c, d give a * b - c + d; for example, 2, 3, 4, 5 give
        // 6 - 4 + 5 = 7.
        return String.valueOf(n.get(0) * n.get(1) - n.get(2) + n.get(3));
    }

    /**
     * A release spot counts as safe when the feet and head blocks are passable, the block below is
     * solid, and the feet are not in lava.
     */
    static void assertSafe(Location location) {
        Block feet = location.getBlock();
        assertTrue(feet.isPassable() && feet.getRelative(BlockFace.UP).isPassable());
        assertTrue(feet.getRelative(BlockFace.DOWN).getType().isSolid());
        // Lava is not solid and therefore counts as passable, which is why the feet block is
        // checked against lava separately.
        assertNotEquals(Material.LAVA, feet.getType());
    }

    // Enable and /escape

    @Test
    void enableWritesTheDefaultConfigAndReadsAnAdminsEdit() throws Exception {
        // No config.yml exists yet, so enabling must write the shipped file, which the next line
        // compares as text.
        plugin = server.loadPlugin(plugins.toFile());
        Path config = plugins.resolve("PlayerBucket/config.yml");
        assertEquals(new String(PlayerBucket.class.getResourceAsStream("/config.yml").readAllBytes()), Files.readString(config));
        server.dispatchCommand(alex, "escape");
        assertEquals(List.of("You are not caught."), said(alex));
        // Disables the plug-in so the edited file is read afresh by a new Server and a new plug-in
        // instance.
        server.shutdown();

        // An admin-style edit of one message; the reload must keep this edited file instead of
        // overwriting it with the default.
        Files.writeString(config, Files.readString(config).replace("You are not caught.", "Nobody holds you."));
        server = new Server();
        // The new Server starts with no players, so Bob joins it; Alex belongs to the old server.
        Player bob = server.join("Bob", alex.getLocation());
        server.loadPlugin(plugins.toFile());
        server.dispatchCommand(bob, "escape");
        assertEquals(List.of("Nobody holds you."), said(bob));
    }

    @Test
    void escapeCommandAnswersCaughtPlayersOthersAndTheConsole() throws Exception {
        start();
        catchPlayer(alex, sam);
        // Sam's catch messages are cleared so the assertion below sees only the reply to /escape.
        sam.messages.clear();
        server.dispatchCommand(sam, "escape");
        server.dispatchCommand(alex, "escape");
        List<String> console = new ArrayList<>();
        // console::add acts as a sender that is not a player and records each line sent to it.
        server.dispatchCommand(console::add, "escape");
        assertEquals(List.of("Type the answer in chat to escape."), said(sam));
        assertEquals("You are not caught.", said(alex).get(said(alex).size() - 1));
        assertEquals(List.of("Only players can use this."), console);
    }

    // Catch

    @Test
    void catchFillsTheBucketAndKeepsTheCaughtPlayerSpectating() throws Exception {
        start();
        // A stack of two: the catch should use one bucket, leave the other in slot 0, and put the
        // filled bucket in the first free slot, slot 1.
        alex.getInventory().setItem(0, new ItemStack(Material.BUCKET, 2));
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(alex, sam, EquipmentSlot.HAND);
        call(event);

        assertTrue(event.isCancelled());
        assertEquals(1, alex.getInventory().getItem(0).getAmount());
        ItemStack filled = alex.getInventory().getItem(1);
        assertEquals(Material.PUFFERFISH_BUCKET, filled.getType());
        assertEquals("\u00a7bSam Bucket", filled.getItemMeta().getDisplayName());
        // The caught player's UUID is stored as a string under the plug-in's caught_uuid key;
        // later tests check that this key is gone after a release.
        assertEquals(sam.getUniqueId().toString(), filled.getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey(plugin, "caught_uuid"), PersistentDataType.STRING));
        assertEquals(GameMode.SPECTATOR, sam.getGameMode());
        // Clearing the target and running one tick checks that the plug-in reattaches the caught
        // player to the catcher, rather than setting the target only once at the catch.
        sam.setSpectatorTarget(null);
        server.getScheduler().tick();
        assertSame(alex, sam.getSpectatorTarget());
        assertEquals(List.of("You caught Sam!"), said(alex));
        assertEquals("You were caught by Alex!", said(sam).get(0));
        // This second message carries the problem that lastProblem later reads.
        assertTrue(said(sam).get(1).startsWith("Solve to escape: "));
    }

    @Test
    void catchIsRefusedForTheCaughtTheHoldingAndWithoutABucket() throws Exception {
        start();
        Player bob = server.join("Bob", alex.getLocation());
        // With no bucket held, the interaction must stay uncancelled and nothing may happen to
        // Sam.
        alex.getInventory().setItem(0, new ItemStack(Material.MAGMA_BLOCK));
        PlayerInteractEntityEvent notABucket = new PlayerInteractEntityEvent(alex, sam, EquipmentSlot.HAND);
        call(notABucket);
        assertFalse(notABucket.isCancelled());
        assertEquals(GameMode.SURVIVAL, sam.getGameMode());

        catchPlayer(alex, sam);
        // Two refusals follow: Bob cannot catch Sam, whom Alex already holds, and Alex cannot
        // catch Bob while holding Sam.
        catchPlayer(bob, sam);
        assertEquals(List.of("Sam is already caught."), said(bob));
        catchPlayer(alex, bob);
        assertEquals("You are already holding a player.", said(alex).get(said(alex).size() - 1));
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
    }

    @Test
    void opsAreImmuneWhenTheConfigSaysSo() throws Exception {
        // Turning this setting off makes an op impossible to catch.
        start("allow_catching_ops: false");
        sam.setOp(true);
        catchPlayer(alex, sam);
        assertEquals(List.of("Sam cannot be caught."), said(alex));
        assertEquals(GameMode.SURVIVAL, sam.getGameMode());
    }

    @Test
    void aFullInventoryDropsTheTrackedBucketAtTheCatcher() throws Exception {
        start();
        alex.getInventory().setItem(0, new ItemStack(Material.BUCKET, 2));
        // Slots 1 to 35 are filled, and slot 0 keeps the remaining empty bucket, so none of the 36
        // slots is free for the filled bucket.
        for (int slot = 1; slot < 36; slot++) alex.getInventory().setItem(slot, new ItemStack(Material.MAGMA_BLOCK));
        call(new PlayerInteractEntityEvent(alex, sam, EquipmentSlot.HAND));

        // The world's entity list holds only dropped items, so the first one is the bucket that
        // had no room.
        Item dropped = world.getEntitiesByClass(Item.class).iterator().next();
        assertEquals(Material.PUFFERFISH_BUCKET, dropped.getItemStack().getType());
        assertEquals(alex.getLocation().getBlock(), dropped.getLocation().getBlock());
        // A despawn must release Sam and turn the item entity's stack back into an empty bucket.
        call(new ItemDespawnEvent(dropped));
        assertEquals(GameMode.SURVIVAL, sam.getGameMode());
        assertTrue(said(sam).contains("You were released because the bucket despawned."));
        assertEquals(Material.BUCKET, dropped.getItemStack().getType());
    }

    // Escape by chat

    @Test
    void chatAnswersAreSwallowedAndTheRightOneReleasesOnTheNextTick() throws Exception {
        start();
        // Creative mode is set first so the release can be seen to restore Sam's own mode, not
        // survival.
        sam.setGameMode(GameMode.CREATIVE);
        catchPlayer(alex, sam);
        // The spot where Sam was caught; teleporting Sam away checks that the release returns Sam
        // here rather than to the current position.
        Location frozen = sam.getLocation();
        sam.teleport(new Location(world, 100, 64, 100));
        AsyncPlayerChatEvent wrong = new AsyncPlayerChatEvent(sam, "wrong");
        call(wrong);
        // A tick after a wrong answer must not release Sam.
        server.getScheduler().tick();
        assertTrue(wrong.isCancelled());
        assertTrue(said(sam).contains("Wrong answer, try again."));
        assertEquals(GameMode.SPECTATOR, sam.getGameMode());

        // The spaces around the answer check that it is trimmed before it is compared.
        AsyncPlayerChatEvent right = new AsyncPlayerChatEvent(sam, " " + solve(lastProblem(sam)) + " ");
        call(right);
        assertTrue(right.isCancelled());
        // Right after the correct answer Sam is still spectating; the release waits for the next
        // scheduler tick.
        assertEquals(GameMode.SPECTATOR, sam.getGameMode());
        server.getScheduler().tick();
        assertEquals(GameMode.CREATIVE, sam.getGameMode());
        assertEquals(frozen.getBlock(), sam.getLocation().getBlock());
        assertTrue(said(sam).contains("You escaped!"));
        assertTrue(said(alex).contains("Sam escaped from your bucket!"));
        AsyncPlayerChatEvent free = new AsyncPlayerChatEvent(sam, "hello");
        // Once Sam is free, chat is no longer intercepted or cancelled.
        call(free);
        assertFalse(free.isCancelled());
    }

    @Test
    void everyProblemFormHasTheAnswerThatItShows() throws Exception {
        start();
        Set<String> forms = new HashSet<>();
        // Problems vary between catches, so the loop catches up to 200 times and stops as soon as
        // four distinct forms have been seen.
        for (int i = 0; i < 200 && forms.size() < 4; i++) {
            catchPlayer(alex, sam);
            String problem = lastProblem(sam);
            // Turning every integer into n makes two problems of the same form give the same
            // string.
            forms.add(problem.replaceAll("-?\\d+", "n"));
            call(new AsyncPlayerChatEvent(sam, solve(problem)));
            server.getScheduler().tick();
            // The problem is passed as the failure message, so a wrong answer shows which problem
            // broke.
            assertEquals(GameMode.SURVIVAL, sam.getGameMode(), problem);
        }
        // Exactly four forms must appear; a form that solve cannot handle would already have
        // failed the release check above.
        assertEquals(4, forms.size(), forms.toString());
    }

    // Release by right-click

    @Test
    void rightClickAfterTheCooldownReleasesOnASafeSpotAndEmptiesEveryCopy() throws Exception {
        start();
        sam.setGameMode(GameMode.CREATIVE);
        catchPlayer(alex, sam);
        // Slot 0 now holds the filled bucket, because the single empty bucket was filled in place.
        ItemStack bucket = alex.getInventory().getItem(0);
        PlayerInteractEvent tooSoon = new PlayerInteractEvent(alex, Action.RIGHT_CLICK_AIR, bucket, null, null);
        // Right after the catch, a right-click falls inside release_input_cooldown_millis and must
        // be cancelled without a release.
        call(tooSoon);
        assertTrue(tooSoon.isCancelled());
        assertEquals(GameMode.SPECTATOR, sam.getGameMode());

        // Two more stacks carry the same item meta; they go to the first armour slot and the
        // cursor, and the release is expected to empty them as well.
        List<ItemStack> copies = List.of(new ItemStack(Material.PUFFERFISH_BUCKET), new ItemStack(Material.PUFFERFISH_BUCKET));
        copies.forEach(copy -> copy.setItemMeta(bucket.getItemMeta()));
        alex.getInventory().getArmorContents()[0] = copies.get(0);
        alex.setItemOnCursor(copies.get(1));
        Block clicked = world.getBlockAt(5, 63, 5);
        // Lava on top of the clicked block makes the obvious landing spot unsafe, so the release
        // has to pick another spot; the check below allows one block of drift in x and z.
        clicked.getRelative(BlockFace.UP).setType(Material.LAVA);
        // Sleeps in real time because the release cooldown is measured in milliseconds, not ticks.
        Thread.sleep(600);
        call(new PlayerInteractEvent(alex, Action.RIGHT_CLICK_BLOCK, bucket, clicked, BlockFace.UP));

        assertEquals(GameMode.CREATIVE, sam.getGameMode());
        assertSafe(sam.getLocation());
        assertTrue(Math.abs(sam.getLocation().getBlockX() - 5) <= 1 && Math.abs(sam.getLocation().getBlockZ() - 5) <= 1);
        assertTrue(said(alex).contains("You released Sam."));
        assertTrue(said(sam).contains("You were released."));
        for (ItemStack item : List.of(bucket, copies.get(0), copies.get(1))) {
            assertEquals(Material.BUCKET, item.getType());
            // Besides changing to an empty bucket, each copy must lose the caught_uuid entry.
            assertTrue(item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "caught_uuid"), PersistentDataType.STRING) == null);
        }
    }

    // Revenge lock

    @Test
    void aHitOrAProjectileBlocksRevengeOnlyForTheOneHit() throws Exception {
        start();
        Player bob = server.join("Bob", alex.getLocation());
        call(new EntityDamageByEntityEvent(sam, alex, DamageCause.ENTITY_ATTACK));
        // Bob hits Alex through a projectile whose shooter is Bob; the shooter, not the
        // projectile, has to count as Alex's attacker.
        call(new EntityDamageByEntityEvent(new Projectile(bob.getLocation(), bob), alex, DamageCause.ENTITY_ATTACK));
        catchPlayer(alex, sam);
        catchPlayer(alex, bob);
        // Both catches by Alex are refused, and the message names the configured lock of 10
        // seconds.
        assertEquals(List.of("This player hit you; you can catch them in 10 seconds.",
                "This player hit you; you can catch them in 10 seconds."), said(alex));
        // The lock works in one direction only: Sam, who struck Alex, may still catch Alex.
        catchPlayer(sam, alex);
        assertEquals(GameMode.SPECTATOR, alex.getGameMode());
    }

    @Test
    void theRevengeLockEndsAfterItsSeconds() throws Exception {
        // A one-second lock, so the sleep below outlasts it.
        start("revenge_catch_block_seconds: 1");
        call(new EntityDamageByEntityEvent(sam, alex, DamageCause.ENTITY_ATTACK));
        catchPlayer(alex, sam);
        assertEquals(List.of("This player hit you; you can catch them in 1 seconds."), said(alex));
        Thread.sleep(1000);
        catchPlayer(alex, sam);
        assertEquals(GameMode.SPECTATOR, sam.getGameMode());
    }

    // Chest

    @Test
    void aBucketStoredInAChestReleasesBesideIt() throws Exception {
        // A zero cooldown lets later right-clicks release at once, with no sleep.
        start("release_input_cooldown_millis: 0");
        Block chestBlock = world.getBlockAt(5, 64, 0);
        chestBlock.setType(Material.CHEST);
        Inventory chest = ((Chest) chestBlock.getState()).getInventory();
        catchPlayer(alex, sam);
        ItemStack bucket = alex.getInventory().getItem(0);
        // A shift-click from Alex's inventory into the chest view; the test then moves the item
        // itself, which is the server's part.
        call(new InventoryClickEvent(alex, new InventoryView(chest), alex.getInventory(), InventoryAction.MOVE_TO_OTHER_INVENTORY, bucket, null));
        assertTrue(said(alex).contains("The bucket is stored; the player will be released next to this container."));
        alex.getInventory().setItem(0, null);
        chest.addItem(bucket);

        call(new AsyncPlayerChatEvent(sam, solve(lastProblem(sam))));
        server.getScheduler().tick();
        assertSafe(sam.getLocation());
        // Sam must land on a block next to the chest at x 5, z 0, so the distance summed over x
        // and z is exactly 1.
        assertEquals(1, Math.abs(sam.getLocation().getBlockX() - 5) + Math.abs(sam.getLocation().getBlockZ()));
        // Releasing also empties the bucket that is stored in the chest's first slot.
        assertEquals(Material.BUCKET, chest.getItem(0).getType());

        Player bob = server.join("Bob", alex.getLocation());
        catchPlayer(bob, sam);
        bob.setItemOnCursor(bob.getInventory().getItem(0));
        // A second way into a chest: placing the cursor stack directly into the chest's own slots.
        call(new InventoryClickEvent(bob, new InventoryView(chest), chest, InventoryAction.PLACE_ALL, null, bob.getItemOnCursor()));
        assertTrue(said(bob).contains("The bucket is stored; the player will be released next to this container."));

        // Alex takes Sam's bucket out of the chest while holding Carl: a click frees Carl and keeps Sam's bucket.
        Player carl = server.join("Carl", alex.getLocation());
        catchPlayer(alex, carl);
        // This overwrites Carl's filled bucket in slot 0, so Alex holds Carl while clicking with a
        // bucket that names Sam.
        alex.getInventory().setItem(0, bob.getItemOnCursor());
        rightClick(alex);
        assertEquals(GameMode.SURVIVAL, carl.getGameMode());
        assertEquals(Material.PUFFERFISH_BUCKET, alex.getInventory().getItem(0).getType());
    }

    // Dropped bucket

    @Test
    void onlyFireOrLavaBurnsADroppedBucket() throws Exception {
        start();
        catchPlayer(alex, sam);
        Item dropped = drop(alex);
        // A damage cause that is not fire or lava must leave the capture in place.
        call(new EntityDamageEvent(dropped, DamageCause.ENTITY_ATTACK));
        assertEquals(GameMode.SPECTATOR, sam.getGameMode());
        call(new EntityDamageEvent(dropped, DamageCause.LAVA));
        assertEquals(GameMode.SURVIVAL, sam.getGameMode());
        assertTrue(said(sam).contains("The bucket burned and you were released."));
        assertTrue(said(alex).contains("Sam's bucket burned in lava."));
    }

    @Test
    void whoPicksUpADroppedBucketBecomesTheCatcher() throws Exception {
        start("release_input_cooldown_millis: 0");
        Player bob = server.join("Bob", alex.getLocation());
        Player carl = server.join("Carl", alex.getLocation());
        catchPlayer(alex, sam);
        Item dropped = drop(alex);
        // Bob now holds Carl, so his pickup of Sam's bucket below must be cancelled.
        catchPlayer(bob, carl);
        EntityPickupItemEvent whileHolding = new EntityPickupItemEvent(bob, dropped);
        call(whileHolding);
        assertTrue(whileHolding.isCancelled());
        // Releasing Carl frees Bob to take Sam's bucket.
        rightClick(bob);
        assertEquals(GameMode.SURVIVAL, carl.getGameMode());
        call(new EntityPickupItemEvent(bob, dropped));
        // Sends the pickup event first, then puts the stack in Bob's slot 0 by hand, which is the
        // server's part of a pickup.
        bob.getInventory().setItem(0, dropped.getItemStack());
        // A tick lets the plug-in retarget Sam's spectating to Bob, the new holder.
        server.getScheduler().tick();
        assertSame(bob, sam.getSpectatorTarget());
        // Alex's slot 0 was emptied by the drop and he no longer holds Sam, so his click must
        // change nothing.
        rightClick(alex);
        assertEquals(GameMode.SPECTATOR, sam.getGameMode());
        rightClick(bob);
        assertEquals(GameMode.SURVIVAL, sam.getGameMode());
        assertTrue(said(bob).contains("You released Sam."));
    }

    // Chunk unload

    @Test
    void unloadingTheChunkOfTheFrozenSpotTheChestOrTheDroppedBucketEndsTheCapture() throws Exception {
        start();
        catchPlayer(alex, sam);
        // Chunk 200 >> 4 = 12 on both axes holds neither player nor any bucket, so unloading it
        // must leave the capture alone.
        call(new ChunkUnloadEvent(world.getChunkAt(new Location(world, 200, 64, 200))));
        assertEquals(GameMode.SPECTATOR, sam.getGameMode());
        // Sam's chunk, 20 >> 4 = 1, is not Alex's chunk 0, so only the spot where Sam is frozen
        // links this unload to the capture.
        call(new ChunkUnloadEvent(world.getChunkAt(sam.getLocation())));
        assertEquals(GameMode.SURVIVAL, sam.getGameMode());
        assertTrue(said(sam).contains("You were released because the area unloaded."));

        // The chest at x 40 is in chunk 2, away from the players' chunks 0 and 1.
        Block chestBlock = world.getBlockAt(40, 64, 0);
        chestBlock.setType(Material.CHEST);
        Inventory chest = ((Chest) chestBlock.getState()).getInventory();
        catchPlayer(alex, sam);
        // Only the click is reported and the bucket never enters the chest, yet the capture must
        // now be tied to the chest's chunk.
        call(new InventoryClickEvent(alex, new InventoryView(chest), alex.getInventory(), InventoryAction.MOVE_TO_OTHER_INVENTORY, alex.getInventory().getItem(0), null));
        call(new ChunkUnloadEvent(world.getChunkAt(chestBlock.getLocation())));
        assertEquals(GameMode.SURVIVAL, sam.getGameMode());

        catchPlayer(alex, sam);
        // Alex moves to x 60, chunk 3, so the dropped bucket lies in a chunk of its own, apart
        // from Sam's frozen spot in chunk 1.
        alex.teleport(new Location(world, 60.5, 64, 0.5));
        Item dropped = drop(alex);
        call(new ChunkUnloadEvent(world.getChunkAt(dropped.getLocation())));
        assertEquals(GameMode.SURVIVAL, sam.getGameMode());
    }

    // Quit, death and disable

    @Test
    void quitOrDeathOfEitherPlayerEndsTheCapture() throws Exception {
        start();
        // Four fresh pairs: rounds 0 and 1 quit and rounds 2 and 3 die, with the caught player
        // leaving in even rounds and the catcher in odd ones.
        for (int i = 0; i < 4; i++) {
            Player catcher = server.join("Catcher" + i, alex.getLocation());
            Player caught = server.join("Caught" + i, sam.getLocation());
            catchPlayer(catcher, caught);
            Player leaving = i % 2 == 0 ? caught : catcher;
            if (i < 2) server.quit(leaving);
            else call(new PlayerDeathEvent(leaving));
            assertEquals(GameMode.SURVIVAL, caught.getGameMode());
            // The catcher's bucket is emptied in every round, even when the catcher is the one who
            // left.
            assertEquals(Material.BUCKET, catcher.getInventory().getItem(0).getType());
        }
    }

    @Test
    void disablingEndsEveryCapture() throws Exception {
        start();
        Player bob = server.join("Bob", alex.getLocation());
        Player carl = server.join("Carl", sam.getLocation());
        catchPlayer(alex, sam);
        catchPlayer(bob, carl);
        // Shutting down only disables the plug-in, so both captures must end inside onDisable.
        server.shutdown();
        assertEquals(GameMode.SURVIVAL, sam.getGameMode());
        assertEquals(GameMode.SURVIVAL, carl.getGameMode());
    }
}
