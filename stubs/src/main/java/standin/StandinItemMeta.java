// Stand-in for the host server, written for this project.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** Item meta: display name and lore; heads add an owner, books a title, author and pages. */
public class StandinItemMeta implements ItemMeta {

    private String displayName;
    private List<String> lore;

    /** The meta a fresh item of this material gets; null for AIR, like the real server. */
    public static ItemMeta forMaterial(Material type) {
        return switch (type) {
            case AIR -> null;
            case PLAYER_HEAD -> new Skull();
            case WRITTEN_BOOK, WRITABLE_BOOK -> new Book();
            // Every other material, potions and leather armour included, gets plain meta here; the
            // real server gives such materials their own meta type, such as PotionMeta or
            // LeatherArmorMeta.
            default -> new StandinItemMeta();
        };
    }

    @Override public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }
    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String name) { this.displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override
    public StandinItemMeta clone() {
        try {
            StandinItemMeta copy = (StandinItemMeta) super.clone();
            copy.setLore(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    static final class Skull extends StandinItemMeta implements SkullMeta {
        private OfflinePlayer owner;

        @Override public OfflinePlayer getOwningPlayer() { return owner; }
        @Override public boolean setOwningPlayer(OfflinePlayer owner) { this.owner = owner; return true; }
    }

    static final class Book extends StandinItemMeta implements BookMeta {
        private String title;
        private String author;
        private List<String> pages = new ArrayList<>();

        String getTitle() { return title; }

        // The real server refuses titles longer than 32 characters.
        @Override
        public boolean setTitle(String title) {
            if (title != null && title.length() > 32) return false;
            this.title = title;
            return true;
        }

        @Override public void setAuthor(String author) { this.author = author; }
        @Override public void addPage(String... pages) { this.pages.addAll(List.of(pages)); }
        @Override public List<String> getPages() { return new ArrayList<>(pages); }

        @Override
        public Book clone() {
            Book copy = (Book) super.clone();
            copy.pages = new ArrayList<>(pages);
            return copy;
        }
    }
}
