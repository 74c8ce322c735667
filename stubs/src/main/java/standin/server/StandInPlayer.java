// Stand-in server (host part): an online player; keeps everything it is sent or shown and prints it with its name in front.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final boolean playedBefore;
    private final List<String> received = new ArrayList<>();
    /** What a player has open when no other inventory is open. */
    private final InventoryView crafting = new InventoryView(new Inventory(5, "Crafting"), this);
    private volatile InventoryView view = crafting;
    private volatile Player killer;

    StandInPlayer(StandInServer server, String name, UUID uuid, boolean op, boolean playedBefore) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.op = op;
        this.playedBefore = playedBefore;
    }

    /** Everything this player was sent or shown so far, as printed without the name prefix. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Records what the player sees and prints it as "<name>: <text>". */
    public void show(String text) {
        synchronized (received) {
            received.add(text);
        }
        server.print(name + ": " + text);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    /** An operator has every permission, others those that a plugin.yml gives with default: true. */
    @Override
    public boolean hasPermission(String permission) {
        return op || server.isDefaultPermission(permission);
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(uuid) == this;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public void sendMessage(String message) {
        show(message);
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) show(message);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("[title] " + title + " | " + subtitle);
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    void setKiller(Player killer) {
        this.killer = killer;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    boolean hasInventoryOpen() {
        return view != crafting;
    }

    /** Shows the title and each non-empty slot: material, display name and lore. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        view = new InventoryView(inventory, this);
        show("[inventory] " + inventory.getTitle());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            StringBuilder line = new StringBuilder("[slot " + slot + "] " + item.getType());
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) line.append(' ').append(meta.getDisplayName());
            if (meta != null && meta.getLore() != null) meta.getLore().forEach(lore -> line.append(" | ").append(lore));
            show(line.toString());
        }
        return view;
    }

    @Override
    public void closeInventory() {
        if (view == crafting) return;
        view = crafting;
        show("[inventory closed]");
    }
}
