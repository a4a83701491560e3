// Stand-in for the host server, written for this project.
package standin;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** The player's 36 slots; every item added to them is printed. */
class StandinPlayerInventory extends StandinInventory implements PlayerInventory {

    private final StandinPlayer player;

    StandinPlayerInventory(StandinPlayer player) {
        super(36, "Inventory");
        this.player = player;
    }

    @Override
    void added(ItemStack item) {
        player.server.printReceived(player.getName(), item);
    }
}
