// Stand-in for the host server, written for this project.
package standin;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A chest-like inventory; its title is what the console prints when a player opens it. */
class StandinInventory implements Inventory {

    final String title;
    private final ItemStack[] items;

    StandinInventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }

    // The inventory keeps its own copy, as the real server does.
    @Override public void setItem(int index, ItemStack item) { items[index] = item == null ? null : item.clone(); }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            int free = firstEmpty();
            if (free < 0) leftover.put(i, add[i]);
            else {
                setItem(free, add[i]);
                added(add[i]);
            }
        }
        return leftover;
    }

    /** Hook for the player's own inventory, which reports what it receives. */
    void added(ItemStack item) {}

    private int firstEmpty() {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null || items[i].getType() == Material.AIR) return i;
        }
        return -1;
    }

    @Override public void clear() { java.util.Arrays.fill(items, null); }
}
