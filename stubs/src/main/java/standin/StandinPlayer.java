// Stand-in for the host server, written for this project.
package standin;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** One online session of a player; a new object for each join, like the real server's entity. */
class StandinPlayer implements Player {

    final StandinServer server;
    final Profile profile;
    private final InetSocketAddress address;
    private final StandinPlayerInventory inventory = new StandinPlayerInventory(this);
    private volatile StandinView openView;
    volatile Player killer;

    StandinPlayer(StandinServer server, Profile profile, InetSocketAddress address) {
        this.server = server;
        this.profile = profile;
        this.address = address;
    }

    @Override public String getName() { return profile.name; }
    @Override public UUID getUniqueId() { return profile.uuid; }
    @Override public boolean isOnline() { return server.getPlayer(profile.uuid) == this; }
    @Override public boolean isOp() { return profile.op; }
    @Override public boolean hasPermission(String name) { return server.hasPermission(profile.permissions, profile.op, name); }
    @Override public boolean hasMetadata(String key) { return profile.metadata.contains(key); }
    @Override public void sendMessage(String message) { server.printTo(getName(), message); }
    @Override public InetSocketAddress getAddress() { return address; }
    @Override public World getWorld() { return server.world; }
    @Override public Location getLocation() { return new Location(server.world, profile.x, profile.y, profile.z); }
    @Override public Player getKiller() { return killer; }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[" + getName() + " hears " + sound.name() + "]");
    }

    @Override public PlayerInventory getInventory() { return inventory; }

    /** The open top inventory, or null. */
    StandinView openView() { return openView; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        server.requireMainThread("InventoryOpenEvent");
        // Reopening, even the same inventory, closes the current window first, as on the real server.
        closeInventory();
        StandinView view = new StandinView(this, (StandinInventory) inventory);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        openView = view;
        server.print("[" + getName() + " opens \"" + StandinServer.strip(view.top.title) + "\"]");
        return view;
    }

    @Override
    public void closeInventory() {
        server.requireMainThread("InventoryCloseEvent");
        StandinView view = openView;
        if (view == null) return;
        // The window is gone before the handlers run, so a handler that opens another one starts clean.
        openView = null;
        server.print("[" + getName() + " closes]");
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }
}
