// Part of the stand-in server (in place of players' game clients): the console's words, each doing what a
// player's action does on a real server, with the events that action fires.
package controfigura;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerPickItemEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class Console {
    private final Server s;

    Console(Server s) { this.s = s; }

    void esegui(String riga) {
        String r = riga.trim();
        if (r.isEmpty() || r.startsWith("#")) return;
        String[] w = r.split("\\s+");
        try {
            switch (w[0]) {
                case "join" -> s.entra(w[1], new HashSet<>(Arrays.asList(w).subList(2, w.length)));
                case "quit" -> s.esce(g(w[1]));
                case "op" -> { s.op(Player.uuidDi(w[1]), true); s.scrivi("[Server] Made " + w[1] + " a server operator"); }
                case "perm" -> {
                    boolean si = w.length < 4 || !w[3].equalsIgnoreCase("false");
                    s.permesso(Player.uuidDi(w[1]), w[2], si);
                    s.scrivi("[Server] " + w[1] + (si ? " now has " : " no longer has ") + w[2]);
                }
                case "say" -> g(w[1]).chat(resto(r, 2));
                case "click" -> clic(g(w[1]), Integer.parseInt(w[2]), Arrays.copyOfRange(w, 3, w.length));
                case "drag" -> trascina(g(w[1]), Integer.parseInt(w[2]));
                case "button" -> bottone(g(w[1]), w[2], resto(r, 3));
                case "link" -> link(g(w[1]), Integer.parseInt(w[2]));
                case "use" -> usa(g(w[1]), new HashSet<>(Arrays.asList(w).subList(2, w.length)));
                case "hit" -> colpisci(g(w[1]), s.bersaglio(g(w[1]).getWorld()));
                case "hold" -> tieni(g(w[1]), Integer.parseInt(w[2]));
                case "pick" -> prendi(g(w[1]), Integer.parseInt(w[2]));
                case "swap" -> scambia(g(w[1]));
                case "drop" -> butta(g(w[1]));
                case "move" -> muovi(g(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                case "world" -> g(w[1]).teleport(s.mondo(w[2], true).getSpawnLocation(), TeleportCause.COMMAND);
                case "hurt" -> ferisci(g(w[1]), w.length > 3 && w[2].equals("by") ? g(w[3]) : null);
                case "die" -> muori(g(w[1]));
                case "respawn" -> rinasci(g(w[1]));
                case "close" -> chiudi(g(w[1]));
                case "inv" -> s.schermo().inventario(g(w[1]));
                case "give" -> dai(g(w[1]), w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1);
                case "tab" -> completa(g(w[1]), resto(riga.stripLeading(), 2)); // lo spazio in fondo conta
                case "lang" -> { Player p = g(w[1]); p.cambiaLingua(new Locale(w[2].split("_")[0], w[2].replaceFirst("^[^_]*_?", ""))); s.scrivi(p, "client language: " + p.locale()); }
                case "gamemode" -> { Player p = g(w[1]); p.setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT))); s.scrivi(p, "game mode: " + p.getGameMode()); }
                case "chest" -> g(w[1]).openInventory(Bukkit.createInventory(null, 27, Component.text("Chest")));
                case "wait" -> s.aspetta(Integer.parseInt(w[1]));
                case "stop" -> s.ferma();
                default -> {
                    Consumer<String> extra = s.parolaExtra(w[0]);
                    if (extra != null) extra.accept(resto(r, 1));
                    else s.esegui(s.console, r.startsWith("/") ? r.substring(1) : r);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            s.scrivi("? " + r + ": missing words (see README)");
        } catch (IllegalArgumentException | IllegalStateException e) {
            s.scrivi("? " + r + ": " + e.getMessage());
        }
    }

    private static String resto(String riga, int parole) {
        String[] w = riga.split("\\s+", parole + 1);
        return w.length > parole ? w[parole] : "";
    }

    private Player g(String nome) {
        Player p = s.giocatore(nome, true);
        if (p == null) throw new IllegalArgumentException(nome + " is not online");
        return p;
    }

    // ---- Finestre ----

    /** Le caselle: prima quelle della finestra aperta, poi l'inventario del giocatore (0-8 la barra). */
    private record Casella(InventoryView vista, Inventory inv, int grezza, int indice) {}

    private Casella casella(Player p, int slot) {
        InventoryView v = p.getOpenInventory();
        Inventory sopra = v.getTopInventory();
        int sotto = sopra.getType() == InventoryType.CRAFTING ? 0 : sopra.getSize();
        if (slot < 0 || slot >= sotto + p.getInventory().getSize()) throw new IllegalArgumentException("no slot " + slot);
        return slot < sotto ? new Casella(v, sopra, slot, slot) : new Casella(v, p.getInventory(), slot, slot - sotto);
    }

    private void clic(Player p, int slot, String[] modo) {
        Casella c = casella(p, slot);
        ClickType tipo = ClickType.LEFT;
        int tasto = -1;
        for (int i = 0; i < modo.length; i++) {
            switch (modo[i]) {
                case "right" -> tipo = ClickType.RIGHT;
                case "shift" -> tipo = ClickType.SHIFT_LEFT;
                case "double" -> tipo = ClickType.DOUBLE_CLICK;
                case "offhand" -> { tipo = ClickType.SWAP_OFFHAND; tasto = PlayerInventory.OFF_HAND; }
                case "number" -> { tipo = ClickType.NUMBER_KEY; tasto = Integer.parseInt(modo[++i]); }
                default -> throw new IllegalArgumentException("unknown click " + modo[i]);
            }
        }
        if (tipo == ClickType.NUMBER_KEY && (tasto < 0 || tasto > 8)) throw new IllegalArgumentException("number 0-8");
        ItemStack qui = c.inv().getItem(c.indice()), cursore = vero(p.getItemOnCursor());
        PlayerInventory pi = p.getInventory();
        InventoryAction azione = switch (tipo) {
            case LEFT -> cursore == null ? (qui == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_ALL)
                    : qui == null || qui.isSimilar(cursore) ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
            case RIGHT -> cursore == null ? (qui == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_HALF)
                    : qui == null || qui.isSimilar(cursore) ? InventoryAction.PLACE_ONE : InventoryAction.SWAP_WITH_CURSOR;
            case SHIFT_LEFT -> qui == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            case DOUBLE_CLICK -> cursore == null ? InventoryAction.NOTHING : InventoryAction.COLLECT_TO_CURSOR;
            default -> qui == null && pi.getItem(tasto) == null ? InventoryAction.NOTHING : InventoryAction.HOTBAR_SWAP;
        };
        var e = new InventoryClickEvent(c.vista(), c.inv(), c.grezza(), c.indice(), tipo, azione, tasto);
        if (!e.callEvent()) { s.scrivi(p, "click " + slot + " " + tipo + " cancelled"); return; }
        Inventory inv = c.inv();
        int i = c.indice();
        switch (azione) {
            case PICKUP_ALL -> { p.setItemOnCursor(qui); inv.setItem(i, null); }
            case PICKUP_HALF -> {
                int n = (qui.getAmount() + 1) / 2;
                ItemStack presa = qui.clone(); presa.setAmount(n);
                qui.setAmount(qui.getAmount() - n);
                p.setItemOnCursor(presa); inv.setItem(i, qui);
            }
            case PLACE_ALL, PLACE_ONE -> p.setItemOnCursor(posa(inv, i, cursore, azione == InventoryAction.PLACE_ONE ? 1 : cursore.getAmount()));
            case SWAP_WITH_CURSOR -> { inv.setItem(i, cursore); p.setItemOnCursor(qui); }
            case MOVE_TO_OTHER_INVENTORY -> {
                // With only the player's own inventory open, a shift-click moves nothing here,
                // whereas in the game it moves the stack between the hotbar and the main inventory
                // or onto armour.
                Inventory verso = inv != pi ? pi : c.vista().getType() == InventoryType.CRAFTING ? null : c.vista().getTopInventory();
                if (verso != null) inv.setItem(i, verso.addItem(qui).values().stream().findFirst().orElse(null));
            }
            case COLLECT_TO_CURSOR -> {
                for (Inventory da : List.of(c.vista().getTopInventory(), pi))
                    for (int k = 0; k < da.getSize() && cursore.getAmount() < cursore.getMaxStackSize(); k++) {
                        ItemStack o = da.getItem(k);
                        if (o == null || !o.isSimilar(cursore)) continue;
                        int n = Math.min(o.getAmount(), cursore.getMaxStackSize() - cursore.getAmount());
                        cursore.setAmount(cursore.getAmount() + n);
                        o.setAmount(o.getAmount() - n);
                        da.setItem(k, o);
                    }
                p.setItemOnCursor(cursore);
            }
            case HOTBAR_SWAP -> { ItemStack x = pi.getItem(tasto); pi.setItem(tasto, qui); inv.setItem(i, x); }
            default -> {}
        }
        s.scrivi(p, "click " + slot + " " + tipo + ": " + azione);
    }

    private static ItemStack vero(ItemStack o) { return o == null || o.isEmpty() ? null : o; }

    /** Posa fino a n oggetti del cursore nella casella; torna ciò che resta sul cursore. */
    private static ItemStack posa(Inventory inv, int i, ItemStack cursore, int n) {
        ItemStack qui = inv.getItem(i);
        int gia = qui == null ? 0 : qui.getAmount();
        int messi = Math.min(n, cursore.getMaxStackSize() - gia);
        if (messi <= 0) return cursore;
        ItemStack nuovo = cursore.clone(); nuovo.setAmount(gia + messi);
        inv.setItem(i, nuovo);
        cursore.setAmount(cursore.getAmount() - messi);
        return cursore.getAmount() > 0 ? cursore : null;
    }

    private void trascina(Player p, int slot) {
        ItemStack cursore = vero(p.getItemOnCursor());
        if (cursore == null) throw new IllegalArgumentException("the cursor is empty");
        Casella c = casella(p, slot);
        if (!new InventoryDragEvent(c.vista(), cursore).callEvent()) { s.scrivi(p, "drag " + slot + " cancelled"); return; }
        p.setItemOnCursor(posa(c.inv(), c.indice(), cursore, cursore.getAmount()));
        s.scrivi(p, "drag " + slot + ": placed");
    }

    private void chiudi(Player p) {
        Dialog d = p.dialogo();
        if (d != null) {
            if (!d.base().canCloseWithEscape()) { s.scrivi(p, "this dialog can't be closed with Escape"); return; }
            p.closeDialog();
            ActionButton u = Schermo.uscita(d);
            if (u != null) premi(p, d, u, List.of());
        } else if (p.getOpenInventory().getType() != InventoryType.CRAFTING) {
            p.closeInventory(InventoryCloseEvent.Reason.PLAYER);
        } else if (!s.chiudiAltro(p)) {
            new InventoryCloseEvent(p.getOpenInventory()).callEvent();
            s.scrivi(p, "closed the own inventory");
        }
    }

    // ---- Dialoghi e bottoni della chat ----

    private void bottone(Player p, String quale, String valori) {
        Dialog d = p.dialogo();
        if (d == null) throw new IllegalStateException(p.getName() + " has no dialog open");
        ActionButton b;
        if (quale.equals("exit")) b = Schermo.uscita(d);
        else {
            List<ActionButton> tutti = Schermo.bottoni(d);
            int n = Integer.parseInt(quale);
            b = n >= 1 && n <= tutti.size() ? tutti.get(n - 1) : null;
        }
        if (b == null) throw new IllegalArgumentException("no button " + quale);
        // Only CLOSE shuts the dialog here; with WAIT_FOR_RESPONSE the game client replaces the
        // dialog with a waiting screen, which this console does not do, so the dialog stays open.
        if (d.base().afterAction() == DialogBase.DialogAfterAction.CLOSE) p.closeDialog();
        premi(p, d, b, valori.isEmpty() ? List.of() : Arrays.asList(valori.split("\\|", -1)));
    }

    private void premi(Player p, Dialog d, ActionButton b, List<String> valori) {
        Map<String, String> campi = new HashMap<>();
        List<DialogInput> in = d.base().inputs();
        for (int i = 0; i < in.size(); i++) campi.put(in.get(i).key(), i < valori.size() ? valori.get(i) : "");
        s.scrivi(p, "pressed " + Server.testo(b.label()));
        if (b.action() instanceof DialogAction.CustomClick cc && !Richiami.esegui(cc.id(), new DialogResponseView(campi), p))
            s.scrivi(p, "the button no longer works (used up or expired)");
    }

    private void link(Player p, int n) {
        ClickEvent ce = s.schermo().bottone(p, n);
        if (ce == null) throw new IllegalArgumentException("no chat button " + n);
        String id = Richiami.id(ce);
        if (id != null) {
            if (!Richiami.esegui(id, null, p)) s.scrivi(p, "chat button " + n + " no longer works (used up or expired)");
            return;
        }
        String valore = ce.payload() instanceof ClickEvent.Payload.Text t ? t.value() : String.valueOf(ce.payload());
        switch (ce.action()) {
            case RUN_COMMAND -> p.chat(valore.startsWith("/") ? valore : "/" + valore);
            default -> s.scrivi(p, "chat button " + n + ": " + ce.action() + " " + valore);
        }
    }

    // ---- Mani e mondo ----

    private void usa(Player p, Set<String> segni) {
        boolean prima = p.isSneaking();
        if (segni.contains("sneak")) p.setSneaking(true);
        try {
            boolean sinistro = segni.contains("left");
            if (segni.contains("entity")) {
                Entity e = s.bersaglio(p.getWorld());
                if (sinistro) { colpisci(p, e); return; }
                boolean a = new PlayerInteractAtEntityEvent(p, EquipmentSlot.HAND).callEvent();
                s.scrivi(p, "used " + Server.oggetto(p.getInventory().getItemInMainHand()) + " at " + e.getName() + (a ? "" : " (cancelled)"));
                boolean ok = new PlayerInteractEntityEvent(p, EquipmentSlot.HAND).callEvent();
                s.scrivi(p, "used " + Server.oggetto(p.getInventory().getItemInMainHand()) + " on " + e.getName() + (ok ? "" : " (cancelled)"));
            } else {
                ItemStack mano = vero(p.getInventory().getItemInMainHand());
                // A right click into air fires this event here even with an empty main hand; on a
                // real server an empty hand clicking air sends no packet, so no event fires.
                var e = new PlayerInteractEvent(p, sinistro ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR, mano);
                boolean ok = e.callEvent();
                s.scrivi(p, (sinistro ? "left" : "right") + "-clicked with " + Server.oggetto(mano) + (ok ? "" : " (cancelled)"));
            }
        } finally {
            p.setSneaking(prima);
        }
    }

    /** Il client chiede i completamenti della riga di comando (con o senza "/"). */
    private void completa(Player p, String riga) {
        String[] w = (riga.startsWith("/") ? riga.substring(1) : riga).split(" ", -1);
        Command c = s.getCommandMap().getCommand(w[0]);
        List<String> r = c == null || w.length < 2 ? List.of() : c.tabComplete(p, w[0], Arrays.copyOfRange(w, 1, w.length));
        s.scrivi(p, "completions: " + (r.isEmpty() ? "(none)" : String.join(", ", r)));
    }

    private void colpisci(Player p, Entity e) {
        boolean ok = new EntityDamageByEntityEvent(p, e).callEvent();
        s.scrivi(p, "hit " + e.getName() + " with " + Server.oggetto(p.getInventory().getItemInMainHand()) + (ok ? "" : " (cancelled)"));
    }

    private void tieni(Player p, int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("hotbar slot 0-8");
        if (new PlayerItemHeldEvent(p, p.getInventory().getHeldItemSlot(), slot).callEvent()) p.getInventory().setHeldItemSlot(slot);
        s.scrivi(p, "holding slot " + p.getInventory().getHeldItemSlot() + ": " + Server.oggetto(p.getInventory().getItemInMainHand()));
    }

    /** Tasto centrale sull'oggetto della casella data: va nella barra (dove già è, o in una casella libera, o in mano). */
    private void prendi(Player p, int da) {
        PlayerInventory pi = p.getInventory();
        if (da < 0 || da >= 36 || pi.getItem(da) == null) throw new IllegalArgumentException("nothing in slot " + da);
        int verso = da < 9 ? da : pi.getItem(pi.getHeldItemSlot()) == null ? pi.getHeldItemSlot() : -1;
        for (int i = 0; i < 9 && verso < 0; i++) if (pi.getItem(i) == null) verso = i;
        if (verso < 0) verso = pi.getHeldItemSlot();
        var e = new PlayerPickItemEvent(p, verso, da);
        if (!e.callEvent()) { s.scrivi(p, "pick " + da + " cancelled"); return; }
        ItemStack x = pi.getItem(e.getTargetSlot());
        pi.setItem(e.getTargetSlot(), pi.getItem(e.getSourceSlot()));
        pi.setItem(e.getSourceSlot(), x);
        pi.setHeldItemSlot(e.getTargetSlot());
        s.scrivi(p, "picked into slot " + e.getTargetSlot() + ": " + Server.oggetto(pi.getItemInMainHand()));
    }

    private void scambia(Player p) {
        PlayerInventory pi = p.getInventory();
        var e = new PlayerSwapHandItemsEvent(p, pi.getItemInOffHand(), pi.getItemInMainHand());
        if (!e.callEvent()) { s.scrivi(p, "swap cancelled"); return; }
        pi.setItemInMainHand(e.getMainHandItem());
        pi.setItemInOffHand(e.getOffHandItem());
        s.scrivi(p, "swapped hands: main " + Server.oggetto(pi.getItemInMainHand()) + ", off " + Server.oggetto(pi.getItemInOffHand()));
    }

    /**
     * Drops the whole held stack at once, like Ctrl+Q in the game, and never a single item as the
     * Q key alone does.
     */
    private void butta(Player p) {
        ItemStack mano = vero(p.getInventory().getItemInMainHand());
        if (mano == null) throw new IllegalStateException(p.getName() + " holds nothing");
        p.getInventory().setItemInMainHand(null);
        Item it = new Item(p.getLocation(), mano);
        if (!new PlayerDropItemEvent(p, it).callEvent()) {
            p.getInventory().setItemInMainHand(mano);
            it.remove();
            s.scrivi(p, "drop cancelled");
            return;
        }
        s.scrivi(p, "dropped " + Server.oggetto(mano));
        p.getWorld().posa(it);
    }

    private void muovi(Player p, double dx, double dy, double dz) {
        Location da = p.getLocation();
        var e = new PlayerMoveEvent(p, da, da.clone().add(dx, dy, dz));
        if (!e.callEvent()) { s.scrivi(p, "move cancelled"); return; }
        p.sposta(e.getTo());
        s.scrivi(p, "moved to " + e.getTo());
    }

    private void ferisci(Player p, Player da) {
        var e = da == null ? new EntityDamageEvent(p) : new EntityDamageByEntityEvent(da, p);
        s.scrivi(p, "hurt" + (da == null ? "" : " by " + da.getName()) + (e.callEvent() ? "" : " (cancelled)"));
    }

    private void muori(Player p) {
        if (p.isDead()) throw new IllegalStateException(p.getName() + " is already dead");
        p.closeInventory(InventoryCloseEvent.Reason.DEATH);
        p.closeDialog(); // la schermata della morte prende il posto del dialogo
        p.morto(true);
        PlayerInventory pi = p.getInventory();
        List<ItemStack> cadono = new java.util.ArrayList<>();
        for (ItemStack o : pi.getContents()) if (o != null) cadono.add(o);
        var e = new PlayerDeathEvent(p, cadono);
        e.callEvent();
        pi.clear();
        for (ItemStack o : e.getItemsToKeep()) pi.addItem(o);
        s.scrivi("[Server] " + p.getName() + " died");
        for (ItemStack o : e.getDrops()) p.getWorld().dropItemNaturally(p.getLocation(), o);
    }

    private void rinasci(Player p) {
        if (!p.isDead()) throw new IllegalStateException(p.getName() + " is not dead");
        p.morto(false);
        var e = new PlayerRespawnEvent(p, p.getWorld().getSpawnLocation());
        e.callEvent();
        p.sposta(e.getRespawnLocation());
        s.scrivi(p, "respawned at " + e.getRespawnLocation());
    }

    private void dai(Player p, String nome, int quanti) {
        Material m = Material.matchMaterial(nome);
        if (m == null || m.isAir()) throw new IllegalArgumentException("unknown material " + nome);
        ItemStack o = new ItemStack(m, quanti);
        PlayerInventory pi = p.getInventory();
        if (pi.getItemInMainHand().isEmpty()) pi.setItemInMainHand(o);
        else for (ItemStack resto : pi.addItem(o).values()) p.getWorld().dropItemNaturally(p.getLocation(), resto);
        s.scrivi(p, "got " + Server.oggetto(o));
    }
}
