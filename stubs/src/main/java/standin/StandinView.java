// Stand-in for the host server, written for this project.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Raw slots number the top inventory first, then the player's own 36 slots.
 */
class StandinView implements InventoryView {

    final StandinInventory top;
    private final StandinPlayer player;

    StandinView(StandinPlayer player, StandinInventory top) {
        this.player = player;
        this.top = top;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return player.getInventory(); }
    @Override public HumanEntity getPlayer() { return player; }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        if (rawSlot < top.getSize()) return top;
        if (rawSlot < top.getSize() + 36) return getBottomInventory();
        return null;
    }
}
