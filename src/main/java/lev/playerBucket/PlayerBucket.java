/*
 * Bukkit plugin that lets a player right-click another player with an empty bucket to capture
 * them. The captive becomes a spectator locked onto the catcher, and the catcher receives a
 * pufferfish bucket tagged with the captive's UUID. The bucket can be released by right-click,
 * carried, dropped, picked up by someone else, stored in a block container, or burned. A captive
 * can escape by answering a chat math problem. Every way out (escape, release, fire, despawn,
 * chunk unload, quit, death, disable) ends in releaseCaughtPlayer, which clears all per-captive
 * state and restores the captive's game mode and position. Recent PvP damage temporarily stops the
 * damaged player from capturing the attacker.
 */
package lev.playerBucket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class PlayerBucket extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * Used when release_input_cooldown_millis is absent from the config.
     */
    private static final long DEFAULT_RELEASE_INPUT_COOLDOWN_MS = 500L;

    /**
     * This map and catcherToCaught are kept as inverses: a captive has exactly one catcher, and a
     * catcher holds at most one captive, because onInteractEntity refuses a second capture and
     * onPickup refuses a second bucket.
     */
    private final Map<UUID, UUID> caughtToCatcher = new HashMap<>();
    private final Map<UUID, UUID> catcherToCaught = new HashMap<>();
    /**
     * Per-tick task for each captive that re-applies the spectator target; releaseCaughtPlayer
     * cancels it.
     */
    private final Map<UUID, BukkitTask> freezeTasks = new HashMap<>();
    /**
     * Where the captive stood when caught. It is the fallback spot for a chat escape and the
     * location checked when a chunk unloads.
     */
    private final Map<UUID, Location> frozenAt = new HashMap<>();
    /**
     * Concurrent because onChat reads it on the asynchronous chat thread while the main thread
     * writes it.
     */
    private final Map<UUID, String> mathAnswers = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> droppedBuckets = new HashMap<>(); // Item UUID → caught player UUID
    /**
     * Epoch-millis until which a catcher's right-clicks with the bucket are swallowed. It is set
     * both on capture and on pickup.
     */
    private final Map<UUID, Long> releaseInputBlockedUntil = new HashMap<>();
    /**
     * Game mode before the switch to spectator, restored on release; SURVIVAL is used when no
     * entry exists.
     */
    private final Map<UUID, GameMode> originalGameModes = new HashMap<>();
    /**
     * Keyed by captive: a safe spot beside the container holding the bucket. The next map holds
     * the container block's own location.
     */
    private final Map<UUID, Location> containerReleaseLocations = new HashMap<>();
    private final Map<UUID, Location> containerBucketLocations = new HashMap<>();
    /**
     * Maps (blocked catcher, protected player) to the epoch-millis when the block expires.
     */
    private final Map<CatchBlock, Long> catchBlocks = new HashMap<>();

    /**
     * Persistent-data key under which a filled bucket stores the captive's UUID as a string.
     */
    private NamespacedKey caughtUuidKey;
    private long releaseInputCooldownMs;
    /**
     * Converted from the seconds value in the config, so the default of 10 becomes 10000.
     */
    private long pvpBlockMillis;
    /**
     * When false, operators cannot be captured.
     */
    private boolean allowCatchingOps;

    @Override
    public void onEnable() {
        // Created before listeners are registered, because every bucket check reads this key.
        caughtUuidKey = new NamespacedKey(this, "caught_uuid");
        saveDefaultConfig();
        // Runs after saveDefaultConfig, so a default config file exists on disk before
        // reloadConfig reads it.
        loadConfigValues();
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("PlayerBucket enabled!");
    }

    @Override
    public void onDisable() {
        // Iterates over a copy because releaseCaughtPlayer removes entries from caughtToCatcher.
        // An offline captive gets a null location, so only the maps are cleared for them.
        for (UUID caughtId : new HashSet<>(caughtToCatcher.keySet())) {
            Player caught = Bukkit.getPlayer(caughtId);
            releaseCaughtPlayer(caughtId, caught == null ? null : caught.getLocation());
        }
    }

    private void loadConfigValues() {
        reloadConfig();
        releaseInputCooldownMs = getConfig().getLong("release_input_cooldown_millis", DEFAULT_RELEASE_INPUT_COOLDOWN_MS);
        pvpBlockMillis = getConfig().getLong("revenge_catch_block_seconds", 10L) * 1000L;
        allowCatchingOps = getConfig().getBoolean("allow_catching_ops", true);
    }

    /**
     * Reads messages.<key> and falls back to the key text itself. Replacements are consumed in
     * (token, value) pairs, and a trailing unpaired element is ignored; for example, ("%player%",
     * "Sam") swaps every %player% for Sam.
     */
    private String msg(String key, String... replacements) {
        String message = getConfig().getString("messages." + key, key);
        message = ChatColor.translateAlternateColorCodes('&', message);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        return message;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player) {
            player.sendMessage(msg(caughtToCatcher.containsKey(player.getUniqueId()) ? "answer_in_chat" : "escape_not_caught"));
            return true;
        }
        sender.sendMessage("Only players can use this.");
        return true;
    }

    private void showMathProblem(Player player, UUID playerId) {
        String[] problem = generateMathProblem();
        // The answer is stored before the messages go out, so a reply can never arrive before
        // there is an answer to match.
        mathAnswers.put(playerId, problem[1]);
        player.sendMessage(msg("escape_problem", "%problem%", problem[0]));
        player.sendMessage(msg("answer_in_chat"));
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        String expectedAnswer = mathAnswers.get(playerId);
        if (expectedAnswer == null) return;

        event.setCancelled(true);
        // Trimmed but otherwise compared exactly, so the reply must match the String.valueOf form:
        // "-2" matches, "+2" or "-2.0" do not. A wrong reply keeps the same problem.
        String message = event.getMessage().trim();
        Bukkit.getScheduler().runTask(this, () -> {
            if (!message.equals(mathAnswers.get(playerId))) {
                player.sendMessage(msg("math_wrong"));
                return;
            }
            mathAnswers.remove(playerId);
            UUID catcherId = caughtToCatcher.get(playerId);
            // Prefers the spot beside a container holding the bucket, then the capture spot, then
            // the player's current position.
            Location releaseLocation = getStoredReleaseLocation(playerId, player.getLocation());
            releaseCaughtPlayer(playerId, releaseLocation);
            player.sendMessage(msg("escaped_victim"));
            Player catcher = catcherId == null ? null : Bukkit.getPlayer(catcherId);
            if (catcher != null) catcher.sendMessage(msg("escaped_catcher", "%player%", player.getName()));
        });
    }

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Entity clicked = event.getRightClicked();
        if (!(clicked instanceof Player caught)) return;

        Player catcher = event.getPlayer();
        // Uses the item in the hand that fired the event, so an off-hand bucket also works.
        ItemStack item = catcher.getInventory().getItem(event.getHand());
        if (item == null || item.getType() != Material.BUCKET) return;

        // Cancelled as soon as an empty bucket targets a player, even when a check below refuses
        // the capture.
        event.setCancelled(true);
        // Looks up CatchBlock(catcher, caught), which exists when the caught player recently
        // damaged the catcher.
        long remaining = getCatchBlockRemainingSeconds(catcher.getUniqueId(), caught.getUniqueId());
        if (remaining > 0) {
            catcher.sendMessage(msg("revenge_blocked", "%remaining%", String.valueOf(remaining)));
            return;
        }
        if (!allowCatchingOps && caught.isOp()) {
            catcher.sendMessage(msg("op_immune", "%player%", caught.getName()));
            return;
        }

        UUID catcherId = catcher.getUniqueId();
        UUID caughtId = caught.getUniqueId();

        if (caughtToCatcher.containsKey(caughtId)) {
            catcher.sendMessage(msg("already_caught", "%player%", caught.getName()));
            return;
        }
        if (catcherToCaught.containsKey(catcherId)) {
            catcher.sendMessage(msg("already_holding"));
            return;
        }

        caughtToCatcher.put(caughtId, catcherId);
        catcherToCaught.put(catcherId, caughtId);
        frozenAt.put(caughtId, caught.getLocation().clone());
        // Starts the release cooldown for this catcher.
        releaseInputBlockedUntil.put(catcherId, System.currentTimeMillis() + releaseInputCooldownMs);
        originalGameModes.put(caughtId, caught.getGameMode());

        // Consume one empty bucket and give the filled one; overflow is dropped and tracked
        item.setAmount(item.getAmount() - 1);
        // addItem returns whatever did not fit. Each leftover is dropped and tracked in
        // droppedBuckets like a thrown bucket.
        Map<Integer, ItemStack> overflow = catcher.getInventory().addItem(createBucketItem(caught.getName(), caughtId));
        overflow.values().forEach(leftover -> {
            Item dropped = catcher.getWorld().dropItemNaturally(catcher.getLocation(), leftover);
            droppedBuckets.put(dropped.getUniqueId(), caughtId);
        });

        catcher.playSound(catcher.getLocation(), Sound.ITEM_BUCKET_FILL, 1f, 1f);

        // Keep the caught player spectating the current catcher every tick; a pick-up changes it.
        BukkitTask task = getServer().getScheduler().runTaskTimer(this, () -> {
            // Re-reads caughtToCatcher on every tick (delay 0, period 1), so after onPickup
            // changes the catcher, the view follows the new holder.
            Player caughtPlayer = Bukkit.getPlayer(caughtId);
            if (caughtPlayer != null && caughtToCatcher.containsKey(caughtId)) {
                caughtPlayer.setSpectatorTarget(Bukkit.getPlayer(caughtToCatcher.get(caughtId)));
            }
        }, 0L, 1L);
        // Stored so releaseCaughtPlayer can cancel it.
        freezeTasks.put(caughtId, task);
        caught.setGameMode(GameMode.SPECTATOR);
        caught.setSpectatorTarget(catcher);

        catcher.sendMessage(msg("caught_catcher", "%player%", caught.getName()));
        caught.sendMessage(msg("caught_victim", "%catcher%", catcher.getName()));
        // The escape problem is shown last, after both players have been told about the capture.
        showMathProblem(caught, caughtId);
    }


    @EventHandler
    public void onPlayerDamagePlayer(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player damaged)) return;
        Player damager = getDamagingPlayer(event.getDamager());
        if (damager == null || damager.equals(damaged)) return;

        catchBlocks.put(new CatchBlock(damaged.getUniqueId(), damager.getUniqueId()), System.currentTimeMillis() + pvpBlockMillis);
    }

    /**
     * Projectiles count as their shooter when the shooter is a player; other damagers yield null.
     */
    private Player getDamagingPlayer(Entity damager) {
        if (damager instanceof Player player) return player;
        if (damager instanceof Projectile projectile) {
            return projectile.getShooter() instanceof Player shooter ? shooter : null;
        }
        return null;
    }

    /**
     * Purges every expired block on each call, then rounds the remaining time up to whole seconds:
     * 1500 ms gives (1500+999)/1000 = 2, and 1 ms gives 1.
     */
    private long getCatchBlockRemainingSeconds(UUID catcherId, UUID caughtId) {
        long now = System.currentTimeMillis();
        catchBlocks.entrySet().removeIf(entry -> entry.getValue() <= now);
        long remainingMs = catchBlocks.getOrDefault(new CatchBlock(catcherId, caughtId), 0L) - now;
        return remainingMs <= 0 ? 0 : (remainingMs + 999) / 1000;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.RIGHT_CLICK_AIR) return;

        Player catcher = event.getPlayer();
        UUID catcherId = catcher.getUniqueId();
        if (!catcherToCaught.containsKey(catcherId)) return;

        ItemStack item = event.getItem();
        if (!isBucketItem(item)) return;

        Long blockedUntil = releaseInputBlockedUntil.get(catcherId);
        // During the cooldown the click is cancelled and nothing else happens.
        if (blockedUntil != null && blockedUntil > System.currentTimeMillis()) {
            event.setCancelled(true);
            return;
        }
        releaseInputBlockedUntil.remove(catcherId);

        event.setCancelled(true);
        // If the clicked bucket's tag is missing, unreadable, or names another player, the
        // catcher's own captive is released instead.
        UUID caughtId = getCaughtId(item);
        if (caughtId == null || !caughtId.equals(catcherToCaught.get(catcherId))) {
            caughtId = catcherToCaught.get(catcherId);
        }

        Location releaseLocation = getReleaseLocation(event, catcher);
        // A clicked bucket that names another player's capture stays full.
        if (caughtId.equals(getCaughtId(item)) || !caughtToCatcher.containsKey(getCaughtId(item))) resetBucketItem(item);
        Player caught = Bukkit.getPlayer(caughtId);
        // The name is read before release; "player" is used when the captive is offline.
        String caughtName = caught == null ? "player" : caught.getName();

        // releaseCaughtPlayer also resets every other bucket tagged with this captive, wherever it
        // is found.
        releaseCaughtPlayer(caughtId, releaseLocation);
        catcher.sendMessage(msg("released_catcher", "%player%", caughtName));
        catcher.playSound(catcher.getLocation(), Sound.ITEM_BUCKET_EMPTY, 1f, 1f);
        if (caught != null) {
            caught.sendMessage(msg("released_victim"));
            // Played at the requested point, which releaseCaughtPlayer may shift to a safe spot.
            caught.playSound(releaseLocation, Sound.ITEM_BUCKET_EMPTY, 1f, 1f);
        }
    }

    /**
     * Clicking a block aims at the block adjacent to the clicked face, keeping the catcher's yaw
     * and pitch; clicking air aims near the catcher.
     */
    private Location getReleaseLocation(PlayerInteractEvent event, Player catcher) {
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null) {
            return findSafeReleaseLocation(event.getClickedBlock(), event.getBlockFace(), catcher.getLocation());
        }
        return findSafeReleaseLocation(catcher.getLocation());
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!catcherToCaught.containsKey(player.getUniqueId())) return;

        Inventory topInventory = event.getView().getTopInventory();
        // The crafting and player types are the views of the player's own inventory, so they are
        // skipped.
        if (topInventory == null || topInventory.getType() == InventoryType.CRAFTING || topInventory.getType() == InventoryType.PLAYER) return;

        boolean placingBucket = false;
        if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY
                && event.getClickedInventory() instanceof PlayerInventory
                && isBucketItem(event.getCurrentItem())) {
            placingBucket = true;
        }
        if (event.getClickedInventory() != null && event.getClickedInventory().equals(topInventory)
                && isBucketItem(event.getCursor())) {
            placingBucket = true;
        }
        if (!placingBucket) return;

        // Records the catcher's current captive, not the UUID in the moved bucket's tag.
        rememberContainerRelease(topInventory, catcherToCaught.get(player.getUniqueId()));
        player.sendMessage(msg("stored_in_chest"));
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        if (!catcherToCaught.containsKey(playerId)) return;
        if (!isBucketItem(event.getItemDrop().getItemStack())) return;

        droppedBuckets.put(event.getItemDrop().getUniqueId(), catcherToCaught.get(playerId));
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Item item)) return;
        UUID caughtId = droppedBuckets.remove(item.getUniqueId());
        if (caughtId == null) return;

        EntityDamageEvent.DamageCause cause = event.getCause();
        if (cause != EntityDamageEvent.DamageCause.LAVA
                && cause != EntityDamageEvent.DamageCause.FIRE
                && cause != EntityDamageEvent.DamageCause.FIRE_TICK) {
            droppedBuckets.put(item.getUniqueId(), caughtId);
            return;
        }

        Player caught = Bukkit.getPlayer(caughtId);
        UUID catcherId = caughtToCatcher.get(caughtId);
        releaseCaughtPlayer(caughtId, item.getLocation());
        if (caught != null) caught.sendMessage(msg("released_lava"));
        Player catcher = catcherId == null ? null : Bukkit.getPlayer(catcherId);
        // Built inline, so this text is not configurable through msg like the other notices.
        if (catcher != null) catcher.sendMessage(ChatColor.RED + (caught == null ? "the player" : caught.getName()) + "'s bucket burned in lava.");
    }
    @EventHandler
    public void onPickup(EntityPickupItemEvent event) {
        // Picking up transfers ownership: whoever lifts a tracked bucket, holding no one else,
        // becomes the catcher and gets the same release cooldown.
        UUID caughtId = droppedBuckets.remove(event.getItem().getUniqueId());
        // The entry is removed before the player check.
        if (caughtId == null) return;
        if (!(event.getEntity() instanceof Player player)) return;
        // A player already holding someone else cannot pick up a second capture.
        UUID heldId = catcherToCaught.get(player.getUniqueId());
        // Putting the entry back and cancelling leaves the item on the ground and still tracked.
        if (heldId != null && !heldId.equals(caughtId)) {
            droppedBuckets.put(event.getItem().getUniqueId(), caughtId);
            event.setCancelled(true);
            return;
        }

        // Drops any previous catcher of this captive before mapping the new holder, so the two
        // maps stay inverse.
        catcherToCaught.entrySet().removeIf(entry -> entry.getValue().equals(caughtId));
        catcherToCaught.put(player.getUniqueId(), caughtId);
        caughtToCatcher.put(caughtId, player.getUniqueId());
        releaseInputBlockedUntil.put(player.getUniqueId(), System.currentTimeMillis() + releaseInputCooldownMs);
    }

    @EventHandler
    public void onItemDespawn(ItemDespawnEvent event) {
        UUID caughtId = droppedBuckets.remove(event.getEntity().getUniqueId());
        if (caughtId == null) return;
        Player caught = Bukkit.getPlayer(caughtId);
        releaseCaughtPlayer(caughtId, findSafeReleaseLocation(event.getEntity().getLocation()));
        if (caught != null) caught.sendMessage(msg("released_despawn"));
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();

        // frozenAt is the capture spot, not the catcher's current position.
        for (UUID caughtId : new HashSet<>(frozenAt.keySet())) {
            Location location = frozenAt.get(caughtId);
            if (!isInChunk(location, chunk)) {
                continue;
            }
            Player caught = Bukkit.getPlayer(caughtId);
            releaseCaughtPlayer(caughtId, caught == null ? location : caught.getLocation());
            if (caught != null) {
                caught.sendMessage(msg("released_chunk"));
            }
        }

        for (UUID caughtId : new HashSet<>(containerBucketLocations.keySet())) {
            Location location = containerBucketLocations.get(caughtId);
            if (!isInChunk(location, chunk)) {
                continue;
            }
            Player caught = Bukkit.getPlayer(caughtId);
            // Released beside the container rather than at the captive's own position.
            releaseCaughtPlayer(caughtId, findSafeReleaseLocationNearBlock(location.getBlock()));
            if (caught != null) {
                caught.sendMessage(msg("released_chunk"));
            }
        }

        for (Entity entity : chunk.getEntities()) {
            if (!(entity instanceof Item item)) {
                continue;
            }
            // Uses get, not remove; releaseCaughtPlayer clears the entry by value.
            UUID caughtId = droppedBuckets.get(item.getUniqueId());
            if (caughtId == null) {
                continue;
            }
            Player caught = Bukkit.getPlayer(caughtId);
            releaseCaughtPlayer(caughtId, item.getLocation());
            if (caught != null) {
                caught.sendMessage(msg("released_chunk"));
            }
        }
    }

    /**
     * Block coordinates shifted right by 4 give chunk coordinates. The arithmetic shift floors
     * negatives: x = -1 gives chunk -1, and x = 37 gives chunk 2.
     */
    private boolean isInChunk(Location location, Chunk chunk) {
        return location != null
                && location.getWorld() != null
                && location.getWorld().equals(chunk.getWorld())
                && location.getBlockX() >> 4 == chunk.getX()
                && location.getBlockZ() >> 4 == chunk.getZ();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        if (caughtToCatcher.containsKey(playerId)) {
            releaseCaughtPlayer(playerId, event.getPlayer().getLocation());
        }
        if (catcherToCaught.containsKey(playerId)) {
            UUID caughtId = catcherToCaught.get(playerId);
            Player caught = Bukkit.getPlayer(caughtId);
            releaseCaughtPlayer(caughtId, caught == null ? event.getPlayer().getLocation() : caught.getLocation());
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        UUID playerId = event.getEntity().getUniqueId();
        if (caughtToCatcher.containsKey(playerId)) {
            releaseCaughtPlayer(playerId, event.getEntity().getLocation());
        }
        if (catcherToCaught.containsKey(playerId)) {
            UUID caughtId = catcherToCaught.get(playerId);
            Player caught = Bukkit.getPlayer(caughtId);
            releaseCaughtPlayer(caughtId, caught == null ? event.getEntity().getLocation() : caught.getLocation());
        }
    }

    /**
     * Central teardown. cleanupBucketItems must run before containerBucketLocations is cleared,
     * because it reads that map to find the container.
     */
    private void releaseCaughtPlayer(UUID caughtId, Location releaseLocation) {
        GameMode originalGameMode = originalGameModes.remove(caughtId);
        cleanupBucketItems(caughtId);
        caughtToCatcher.remove(caughtId);
        frozenAt.remove(caughtId);
        mathAnswers.remove(caughtId);
        containerReleaseLocations.remove(caughtId);
        containerBucketLocations.remove(caughtId);
        // Forgets every dropped bucket item linked to this captive.
        droppedBuckets.entrySet().removeIf(entry -> entry.getValue().equals(caughtId));

        BukkitTask task = freezeTasks.remove(caughtId);
        if (task != null) task.cancel();

        // Must precede the next line, which keeps cooldown entries only for players who are still
        // catchers.
        catcherToCaught.entrySet().removeIf(entry -> entry.getValue().equals(caughtId));
        releaseInputBlockedUntil.entrySet().removeIf(entry -> !catcherToCaught.containsKey(entry.getKey()));

        Player caught = Bukkit.getPlayer(caughtId);
        // Maps are cleared either way, but the player's state is restored only when they are
        // online and a location was supplied.
        if (caught != null && releaseLocation != null) {
            caught.setSpectatorTarget(null);
            caught.setGameMode(originalGameMode == null ? GameMode.SURVIVAL : originalGameMode);
            // The location is run through the safety search again, even when it was already
            // adjusted.
            caught.teleport(findSafeReleaseLocation(releaseLocation));
        }
    }

    private Location getStoredReleaseLocation(UUID caughtId, Location fallback) {
        Location containerRelease = containerReleaseLocations.get(caughtId);
        if (containerRelease != null) return containerRelease;
        return frozenAt.getOrDefault(caughtId, fallback);
    }

    /**
     * Only block-state holders are recorded. The release spot is computed now, beside the
     * container block.
     */
    private void rememberContainerRelease(Inventory inventory, UUID caughtId) {
        if (inventory.getHolder() instanceof BlockState blockState) {
            Location blockLocation = blockState.getLocation();
            containerBucketLocations.put(caughtId, blockLocation.clone());
            containerReleaseLocations.put(caughtId, findSafeReleaseLocationNearBlock(blockLocation.getBlock()));
        }
    }

    /**
     * Resets every bucket tagged with this captive in online players' inventories, armor, and
     * cursors, in item entities in all worlds, and in the recorded container.
     */
    private void cleanupBucketItems(UUID caughtId) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            for (ItemStack item : player.getInventory().getContents()) {
                if (caughtId.equals(getCaughtId(item))) {
                    resetBucketItem(item);
                }
            }
            for (ItemStack item : player.getInventory().getArmorContents()) {
                if (caughtId.equals(getCaughtId(item))) {
                    resetBucketItem(item);
                }
            }
            if (caughtId.equals(getCaughtId(player.getItemOnCursor()))) {
                resetBucketItem(player.getItemOnCursor());
            }
            // Resends the inventory to the client so the reset buckets show at once.
            player.updateInventory();
        }

        for (World world : Bukkit.getWorlds()) {
            for (Item item : world.getEntitiesByClass(Item.class)) {
                ItemStack stack = item.getItemStack();
                if (caughtId.equals(getCaughtId(stack))) {
                    resetBucketItem(stack);
                    // Writes the changed stack back to the item entity.
                    item.setItemStack(stack);
                    droppedBuckets.remove(item.getUniqueId());
                }
            }
        }

        Location containerLocation = containerBucketLocations.get(caughtId);
        // Skipped when no container was recorded or its world is gone.
        if (containerLocation != null && containerLocation.getWorld() != null) {
            BlockState state = containerLocation.getBlock().getState();
            if (state instanceof InventoryHolder holder) {
                Inventory inventory = holder.getInventory();
                for (int slot = 0; slot < inventory.getSize(); slot++) {
                    ItemStack stack = inventory.getItem(slot);
                    if (caughtId.equals(getCaughtId(stack))) {
                        resetBucketItem(stack);
                        // Writes each changed stack back into its slot.
                        inventory.setItem(slot, stack);
                    }
                }
            }
        }
    }

    /**
     * Tries the block-centred spaces to the north, south, east, west, and above, in that order.
     * Otherwise it searches outward from the point above the block.
     */
    private Location findSafeReleaseLocationNearBlock(Block block) {
        BlockFace[] faces = {
                BlockFace.NORTH,
                BlockFace.SOUTH,
                BlockFace.EAST,
                BlockFace.WEST,
                BlockFace.UP
        };
        for (BlockFace face : faces) {
            Location location = block.getRelative(face).getLocation().add(0.5, 0, 0.5);
            if (isSafeForPlayer(location)) {
                return location;
            }
        }
        return findSafeReleaseLocation(block.getLocation().add(0.5, 1, 0.5));
    }

    /**
     * The block adjacent to the clicked face, centred; clicking the top face of the block at (10,
     * 64, -3) gives (10.5, 65, -2.5).
     */
    private Location findSafeReleaseLocation(Block clickedBlock, BlockFace face, Location fallback) {
        Location preferred = clickedBlock.getRelative(face).getLocation().add(0.5, 0, 0.5);
        preferred.setYaw(fallback.getYaw());
        preferred.setPitch(fallback.getPitch());
        return findSafeReleaseLocation(preferred);
    }

    /**
     * Returns a null or world-less input unchanged. It tries the centred point, then rings of
     * radius 1 to 12, then the top of the column. If none of these is safe it returns the centred
     * point anyway.
     */
    private Location findSafeReleaseLocation(Location preferred) {
        if (preferred == null || preferred.getWorld() == null) {
            return preferred;
        }

        Location centered = preferred.clone();
        centered.setX(centered.getBlockX() + 0.5);
        centered.setZ(centered.getBlockZ() + 0.5);

        if (isSafeForPlayer(centered)) {
            return centered;
        }

        for (int radius = 1; radius <= 12; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Only the perimeter of each square is tested, because the inside was covered
                    // by smaller radii; radius 2 gives 25 - 9 = 16 columns.
                    if (Math.abs(x) != radius && Math.abs(z) != radius) {
                        continue;
                    }
                    // Each column is tried from 3 blocks above down to 3 below, so higher spots
                    // win.
                    for (int y = 3; y >= -3; y--) {
                        Location candidate = centered.clone().add(x, y, z);
                        candidate.setX(candidate.getBlockX() + 0.5);
                        candidate.setZ(candidate.getBlockZ() + 0.5);
                        if (isSafeForPlayer(candidate)) {
                            return candidate;
                        }
                    }
                }
            }
        }

        World world = centered.getWorld();
        // One above the highest block in the same column.
        int safeY = world.getHighestBlockYAt(centered) + 1;
        Location surface = new Location(world, centered.getBlockX() + 0.5, safeY, centered.getBlockZ() + 0.5, centered.getYaw(), centered.getPitch());
        return isSafeForPlayer(surface) ? surface : centered;
    }

    /**
     * Safe means the feet and head blocks are passable, the ground is solid, and none of the three
     * blocks is on the dangerous list.
     */
    private boolean isSafeForPlayer(Location location) {
        Block feet = location.getBlock();
        Block head = feet.getRelative(BlockFace.UP);
        Block ground = feet.getRelative(BlockFace.DOWN);

        return feet.isPassable()
                && head.isPassable()
                && ground.getType().isSolid()
                && !isDangerous(feet.getType())
                && !isDangerous(head.getType())
                && !isDangerous(ground.getType());
    }

    private boolean isDangerous(Material material) {
        return material == Material.LAVA
                || material == Material.FIRE
                || material == Material.SOUL_FIRE
                || material == Material.CACTUS
                || material == Material.MAGMA_BLOCK;
    }

    /**
     * Returns {problem text, answer text}, with each of the four forms picked with equal chance.
     * Every answer is an exact integer.
     */
    private String[] generateMathProblem() {
        Random random = new Random();
        return switch (random.nextInt(4)) {
            case 0 -> {
                // For example, a=7, b=8, c=20, d=5 gives "(7 x 8) - 20 + 5" with answer 41.
                int a = random.nextInt(18) + 7;
                int b = random.nextInt(13) + 8;
                int c = random.nextInt(40) + 20;
                int d = random.nextInt(16) + 5;
                yield new String[]{"(" + a + " x " + b + ") - " + c + " + " + d, String.valueOf(a * b - c + d)};
            }
            case 1 -> {
                // Built backwards from the answer so the division is exact: answer 4, multiplier
                // 3, addend -5 gives left 7 and "(7 - -5) / 3", which is 4.
                int answer = random.nextInt(31) - 15;
                int multiplier = random.nextInt(7) + 3;
                int addend = random.nextInt(50) - 25;
                int left = answer * multiplier + addend;
                yield new String[]{"(" + left + " - " + addend + ") / " + multiplier, String.valueOf(answer)};
            }
            case 2 -> {
                // For example, coefficient 3, answer -2, addend 5 gives "3x + 5 = -1" with answer
                // "-2".
                int coefficient = random.nextInt(5) + 2;
                int answer = random.nextInt(31) - 15;
                int addend = random.nextInt(41) - 20;
                yield new String[]{coefficient + "x + " + addend + " = " + (coefficient * answer + addend), String.valueOf(answer)};
            }
            default -> {
                // The square root is always a whole number: root 10, offset -3, multiplier 4 gives
                // "(sqrt(100) + -3) x 4" with answer 28.
                int root = random.nextInt(10) + 7;
                int offset = random.nextInt(31) - 15;
                int multiplier = random.nextInt(5) + 2;
                int answer = (root + offset) * multiplier;
                yield new String[]{"(sqrt(" + (root * root) + ") + " + offset + ") x " + multiplier, String.valueOf(answer)};
            }
        };
    }

    /**
     * The PUFFERFISH_BUCKET type plus the UUID tag is what isBucketItem recognises. If no meta is
     * available, the bucket is left untagged.
     */
    private ItemStack createBucketItem(String playerName, UUID caughtId) {
        ItemStack bucket = new ItemStack(Material.PUFFERFISH_BUCKET);
        ItemMeta meta = bucket.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.AQUA + playerName + " Bucket");
            meta.setLore(List.of(
                    ChatColor.GRAY + "Contains: " + ChatColor.WHITE + playerName,
                    ChatColor.YELLOW + "Right-click to release.",
                    ChatColor.RED + "They can escape by solving the chat problem."
            ));
            meta.getPersistentDataContainer().set(caughtUuidKey, PersistentDataType.STRING, caughtId.toString());
            bucket.setItemMeta(meta);
        }
        return bucket;
    }

    /**
     * Requires both the pufferfish bucket type and the UUID tag.
     */
    private boolean isBucketItem(ItemStack item) {
        if (item == null || item.getType() != Material.PUFFERFISH_BUCKET) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(caughtUuidKey, PersistentDataType.STRING);
    }

    /**
     * Returns null for items that are not capture buckets and for tags that do not parse as a
     * UUID.
     */
    private UUID getCaughtId(ItemStack item) {
        if (!isBucketItem(item)) {
            return null;
        }
        String rawUuid = item.getItemMeta().getPersistentDataContainer().get(caughtUuidKey, PersistentDataType.STRING);
        if (rawUuid == null) {
            return null;
        }
        try {
            return UUID.fromString(rawUuid);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Changes the stack in place to an empty bucket. The type is set before meta is read, so the
     * name, lore, and tag are cleared on meta for the new type.
     */
    private void resetBucketItem(ItemStack item) {
        if (item == null) {
            return;
        }
        item.setType(Material.BUCKET);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.setDisplayName(null);
        meta.setLore(null);
        meta.getPersistentDataContainer().remove(caughtUuidKey);
        item.setItemMeta(meta);
    }

    /**
     * The record's equals and hashCode make it a map key. Component order matters: the damaged
     * player comes first and the attacker second.
     */
    private record CatchBlock(UUID blockedCatcher, UUID protectedPlayer) {
    }
}
