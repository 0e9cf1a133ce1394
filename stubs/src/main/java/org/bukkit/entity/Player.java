// Stand-in for Bukkit's org.bukkit.entity.Player: a connected player, whose every received thing is printed on the console.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

import controfigura.Server;

public class Player extends HumanEntity implements CommandSender, InventoryHolder {
    private final String nome;
    private volatile Locale lingua;
    private volatile boolean online = true;
    private boolean morto, accovacciato;
    private GameMode modo = GameMode.SURVIVAL;
    private final PlayerInventory inventario = new PlayerInventory(this);
    private final InventoryView propria;
    private InventoryView finestra;
    private ItemStack cursore;
    private final PersistentDataContainer dati = new PersistentDataContainer();
    private final Map<String, List<MetadataValue>> metadati = new HashMap<>();
    private final Set<UUID> nascosti = new HashSet<>();
    private volatile Dialog dialogo;

    public Player(String nome, Locale lingua, Location dove) {
        super(dove, uuidDi(nome));
        this.nome = nome;
        this.lingua = lingua;
        propria = new InventoryView(new Inventory(InventoryType.CRAFTING, 5, this, Component.text("Crafting")), inventario, this);
    }

    /** Come in modalità offline: l'uuid viene dal nome. */
    public static UUID uuidDi(String nome) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + nome).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return nome; }
    public Locale locale() { return lingua; }
    /** Per il server: il client cambia lingua. */
    public void cambiaLingua(Locale l) { lingua = l; }

    public boolean isOnline() { return online; }
    /** Per il server: entra o esce. */
    public void online(boolean si) { online = si; }
    public boolean isDead() { return morto; }
    /** Per il server: muore o rinasce. */
    public void morto(boolean si) { morto = si; }
    public boolean isSneaking() { return accovacciato; }
    public void setSneaking(boolean s) { accovacciato = s; }
    public GameMode getGameMode() { return modo; }
    /**
     * No PlayerGameModeChangeEvent is called, unlike Bukkit, where handlers can cancel the change.
     */
    public void setGameMode(GameMode m) { modo = m; }
    /** In questo mondo non ci sono veicoli né elitre. */
    public boolean isInsideVehicle() { return false; }
    public boolean isGliding() { return false; }

    // ---- Permessi (li tiene il server, per uuid) ----
    @Override public boolean hasPermission(String nodo) { return Server.get().permesso(getUniqueId(), nodo); }

    // ---- Inventario e finestre ----
    @Override public PlayerInventory getInventory() { return inventario; }
    public ItemStack getItemOnCursor() { return cursore == null ? new ItemStack(org.bukkit.Material.AIR) : cursore.clone(); }
    public void setItemOnCursor(ItemStack o) { cursore = o == null || o.isEmpty() ? null : o.clone(); }
    public InventoryView getOpenInventory() { return finestra != null ? finestra : propria; }

    public InventoryView openInventory(Inventory inv) {
        if (finestra != null) chiudiFinestra();
        InventoryView v = new InventoryView(inv, inventario, this);
        if (!new InventoryOpenEvent(v).callEvent()) return null;
        finestra = v;
        Server.get().schermo().cassa(this, inv);
        return v;
    }

    public void closeInventory() { closeInventory(InventoryCloseEvent.Reason.PLUGIN); }

    /**
     * The reason is ignored and never reaches the close event, while Paper passes it on through
     * getReason.
     */
    public void closeInventory(InventoryCloseEvent.Reason motivo) {
        if (finestra != null) chiudiFinestra();
    }

    private void chiudiFinestra() {
        InventoryView v = finestra;
        new InventoryCloseEvent(v).callEvent();
        if (finestra == v) finestra = null;
        if (cursore != null) {
            for (ItemStack resto : inventario.addItem(cursore).values()) getWorld().dropItemNaturally(getLocation(), resto);
            cursore = null;
        }
        Server.get().scrivi(this, "window closed");
    }

    // ---- Quello che riceve ----
    @Override public void sendMessage(Component c) { Server.get().schermo().chat(this, c); }
    @Override public void sendActionBar(Component c) { Server.get().schermo().barra(this, c); }
    /**
     * Place, volume and pitch are ignored; only the sound is shown, while Bukkit plays it at that
     * place with that volume and pitch.
     */
    public void playSound(Location dove, Sound s, float volume, float tono) { Server.get().schermo().suono(this, s); }

    @Override
    public void showDialog(DialogLike d) {
        dialogo = (Dialog) d;
        Server.get().schermo().dialogo(this, dialogo);
    }

    @Override
    public void closeDialog() {
        if (dialogo == null) return;
        dialogo = null;
        Server.get().scrivi(this, "dialog closed");
    }

    /** Il dialogo aperto, o null. */
    public Dialog dialogo() { return dialogo; }

    public void kick(Component motivo) { Server.get().caccia(this, motivo); }

    // ---- Parlare ----
    /** Come se lo scrivesse: "/..." è un comando, il resto va in chat a tutti. */
    public void chat(String testo) {
        if (testo.startsWith("/")) {
            var e = new PlayerCommandPreprocessEvent(this, testo);
            if (e.callEvent()) Server.get().esegui(this, e.getMessage().substring(1));
            return;
        }
        Set<Audience> chi = new LinkedHashSet<>(Server.get().online());
        var e = new AsyncChatEvent(this, Component.text(testo), chi);
        if (!e.callEvent()) return;
        // The line is always built as the name in angle brackets plus the event's message, so a
        // chat format that a handler sets is not applied, unlike Paper, which renders through the
        // event's renderer.
        Component riga = Component.text("<" + nome + "> ").append(e.message());
        for (Audience a : e.viewers()) a.sendMessage(riga);
    }

    // ---- Muoversi ----
    public boolean teleport(Location dove, TeleportCause causa) {
        // The cause is not passed on to the event, while Bukkit's PlayerTeleportEvent carries it.
        var e = new PlayerTeleportEvent(this, getLocation(), dove.clone());
        if (!e.callEvent()) return false;
        World prima = getWorld();
        super.teleport(e.getTo());
        Server.get().scrivi(this, "teleported to " + posizione);
        if (prima != getWorld()) closeDialog(); // il client cambia schermata col mondo
        if (prima != getWorld()) new PlayerChangedWorldEvent(this).callEvent();
        return true;
    }

    /** Per il server: si sposta a piedi (l'evento l'ha già chiamato il server). */
    public void sposta(Location dove) { super.teleport(dove); }

    // ---- Dati appesi ----
    public PersistentDataContainer getPersistentDataContainer() { return dati; }
    public List<MetadataValue> getMetadata(String chiave) { return new ArrayList<>(metadati.getOrDefault(chiave, List.of())); }
    /** Un valore per plugin: quello nuovo prende il posto del vecchio dello stesso plugin. */
    public void setMetadata(String chiave, MetadataValue v) {
        List<MetadataValue> l = metadati.computeIfAbsent(chiave, k -> new ArrayList<>());
        l.removeIf(x -> x.getOwningPlugin() == v.getOwningPlugin());
        l.add(v);
    }

    // ---- Vedersi ----
    public boolean canSee(Player altro) { return !nascosti.contains(altro.getUniqueId()); }
    /**
     * The plugin argument is ignored, so one showPlayer from any plugin undoes all hiding, while
     * Bukkit keeps a player hidden until every plugin that hid them shows them again.
     */
    public void hidePlayer(Plugin p, Player altro) { nascosti.add(altro.getUniqueId()); }
    public void showPlayer(Plugin p, Player altro) { nascosti.remove(altro.getUniqueId()); }

    @Override public String toString() { return "Player{" + nome + "}"; }
}
