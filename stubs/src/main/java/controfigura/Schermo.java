// Part of the stand-in server (in place of a game client's screen): prints what each player receives - chat with
// numbered buttons, action bar, chests, dialogs, sounds - and once a second what each world received.
package controfigura;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public final class Schermo {
    private final Server server;
    /** I bottoni della chat di ciascuno, numerati da 1 in poi. */
    private final Map<UUID, List<ClickEvent>> bottoni = new ConcurrentHashMap<>();
    /** I suoni sentiti da ciascuno dall'ultimo riepilogo. */
    private final Map<Player, Map<String, Integer>> suoni = new ConcurrentHashMap<>();

    Schermo(Server server) { this.server = server; }

    // ---- Chat e barra ----

    public void chat(Player p, Component c) {
        StringBuilder sb = new StringBuilder();
        List<ClickEvent> suoi = bottoni.computeIfAbsent(p.getUniqueId(), k -> new ArrayList<>());
        synchronized (suoi) { conBottoni(c, sb, suoi, false); }
        server.scrivi(p, sb.toString());
    }

    /** Il testo del componente; ogni parte cliccabile ha davanti il suo numero, come "[3]". */
    private static void conBottoni(Component c, StringBuilder sb, List<ClickEvent> suoi, boolean dentro) {
        // A click event inside an already clickable part gets no number and can't be pressed here,
        // whereas in the game a child's own click event overrides its parent's for that child's
        // text.
        boolean nuovo = !dentro && c.clickEvent() != null;
        if (nuovo) {
            suoi.add(c.clickEvent());
            sb.append('[').append(suoi.size()).append(']');
        }
        sb.append(c instanceof TextComponent t ? t.content() : Server.testo(c.children(List.of())));
        for (Component figlio : c.children()) conBottoni(figlio, sb, suoi, dentro || nuovo);
    }

    /** Il bottone n (da 1) della chat del giocatore, o null. */
    public ClickEvent bottone(Player p, int n) {
        List<ClickEvent> suoi = bottoni.getOrDefault(p.getUniqueId(), List.of());
        synchronized (suoi) { return n >= 1 && n <= suoi.size() ? suoi.get(n - 1) : null; }
    }

    public void barra(Player p, Component c) {
        String t = Server.testo(c);
        server.scrivi(p, t.isEmpty() ? "action bar cleared" : "action bar: " + t);
    }

    public void suono(Player p, Sound s) { suoni.computeIfAbsent(p, k -> new ConcurrentHashMap<>()).merge(s.name(), 1, Integer::sum); }

    /** Una volta al secondo: le particelle e i suoni di ogni mondo, e i suoni di ogni giocatore. */
    void riepilogo() {
        for (World w : server.mondi()) {
            Map<String, Integer> m = w.riepilogo();
            if (!m.isEmpty()) server.scrivi(w.getName() + ": " + elenco(m));
        }
        for (Player p : new ArrayList<>(suoni.keySet())) {
            Map<String, Integer> m = new TreeMap<>(suoni.remove(p));
            if (!m.isEmpty()) server.scrivi(p, "sounds: " + elenco(m));
        }
    }

    private static String elenco(Map<String, Integer> m) {
        StringBuilder sb = new StringBuilder();
        m.forEach((k, n) -> sb.append(sb.length() == 0 ? "" : ", ").append(k).append(" x").append(n));
        return sb.toString();
    }

    // ---- Oggetti e finestre ----

    static String oggetto(ItemStack o) {
        if (o == null || o.isEmpty()) return "-";
        StringBuilder sb = new StringBuilder(o.getType().name());
        if (o.getAmount() != 1) sb.append(" x").append(o.getAmount());
        ItemMeta m = o.getItemMeta();
        if (m != null && m.hasDisplayName()) sb.append(" \"").append(Server.testo(m.displayName())).append('"');
        if (m != null && m.hasLore()) {
            List<String> righe = new ArrayList<>();
            for (Component r : m.lore()) righe.add(Server.testo(r));
            sb.append(" (").append(String.join(" / ", righe)).append(')');
        }
        if (m != null && m.hasEnchantmentGlintOverride() && m.getEnchantmentGlintOverride()) sb.append(" *glint*");
        return sb.toString();
    }

    public void cassa(Player p, Inventory inv) {
        StringBuilder sb = new StringBuilder("chest \"" + Server.testo(inv.title()) + "\" (" + inv.getSize() + " slots)");
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack o = inv.getItem(i);
            if (o != null) sb.append("\n  ").append(i).append(": ").append(oggetto(o));
        }
        server.scrivi(p, sb.toString());
    }

    public void inventario(Player p) {
        PlayerInventory inv = p.getInventory();
        StringBuilder sb = new StringBuilder("inventory: holding slot " + inv.getHeldItemSlot()
                + ", cursor " + oggetto(p.getItemOnCursor()) + ", window " + p.getOpenInventory().getType());
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack o = inv.getItem(i);
            if (o == null) continue;
            String dove = i < 9 ? "hotbar " + i : i < 36 ? "slot " + i : i == PlayerInventory.OFF_HAND ? "off hand" : "armour " + i;
            sb.append("\n  ").append(dove).append(": ").append(oggetto(o));
        }
        server.scrivi(p, sb.toString());
    }

    // ---- Dialoghi ----

    /** I bottoni di un dialogo nell'ordine in cui si premono (1, 2, ...), e quello d'uscita a parte. */
    static List<ActionButton> bottoni(Dialog d) {
        // A confirmation dialog gives an empty list here, and uscita gives it no exit button,
        // although the game shows its yes and no buttons; dialog lists and server-link dialogs
        // also get no buttons.
        return d.type() instanceof DialogType.MultiAction m ? m.actions()
                : d.type() instanceof DialogType.Notice n ? List.of(n.action()) : List.of();
    }

    static ActionButton uscita(Dialog d) {
        return d.type() instanceof DialogType.MultiAction m ? m.exitAction()
                : d.type() instanceof DialogType.Notice n ? n.action() : null;
    }

    public void dialogo(Player p, Dialog d) {
        StringBuilder sb = new StringBuilder("dialog \"" + Server.testo(d.base().title()) + "\"");
        // Only plain-message bodies are printed and, below, only text inputs are numbered; the
        // game also shows item bodies and boolean, single-option and number-range inputs, which
        // are skipped here.
        for (DialogBody b : d.base().body())
            if (b instanceof DialogBody.PlainMessage m)
                for (String r : Server.testo(m.contents()).split("\n", -1)) sb.append("\n  | ").append(r);
        int i = 0;
        for (DialogInput in : d.base().inputs())
            if (in instanceof DialogInput.Text t)
                sb.append("\n  input ").append(++i).append(" (").append(t.key()).append("): ").append(Server.testo(t.label()));
        i = 0;
        for (ActionButton b : bottoni(d)) sb.append("\n  [").append(++i).append("] ").append(etichetta(b));
        ActionButton u = uscita(d);
        if (u != null && d.type() instanceof DialogType.MultiAction) sb.append("\n  [exit] ").append(etichetta(u));
        server.scrivi(p, sb.toString());
    }

    private static String etichetta(ActionButton b) {
        return Server.testo(b.label()) + (b.tooltip() == null ? "" : "  (" + Server.testo(b.tooltip()) + ")");
    }
}
