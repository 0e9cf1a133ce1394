package it.f66.atheris;

import static it.f66.atheris.Lang.c;
import static it.f66.atheris.Lang.colori;
import static it.f66.atheris.Lang.di;
import static it.f66.atheris.Lang.t;

import io.papermc.paper.event.player.PlayerPickItemEvent;

import java.util.Map;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * La stella che apre il menu. E' un oggetto: lo ripristiniamo, lo
 * proteggiamo e blocchiamo i modi per liberarsene (lanciarla, tramoggiarla,
 * spostarla...).
 */
final class Stella implements Listener {

    private final Atheris plugin;
    private final NamespacedKey chiave;

    Stella(Atheris plugin) {
        this.plugin = plugin;
        // Stars are recognised only by this key. Renaming it turns existing stars into ordinary
        // nether stars that nothing here removes or protects.
        this.chiave = new NamespacedKey(plugin, "stella");
    }

    /** E' la stella? */
    boolean e(ItemStack item) {
        // Checking hasItemMeta first means a plain nether star never gets meta read or created.
        if (item == null || item.getType() != Material.NETHER_STAR
                || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(chiave);
    }

    int casella() {
        return plugin.cfg.casellaStella;
    }

    /**
     * Crea l'oggetto Stella. {@code luccicare} decide se farla brillare.
     */
    ItemStack nuova(Player p, boolean luccicare) {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta mm = item.getItemMeta();
        mm.displayName(c(p, "star.name").decoration(TextDecoration.ITALIC, false));
        mm.lore(t(p, plugin.bedrock(p) ? "star.lore-bedrock" : "star.lore-java")
                .lines()
                .map(l -> colori("&7" + l).decoration(TextDecoration.ITALIC, false))
                .toList());
        mm.getPersistentDataContainer().set(chiave, PersistentDataType.STRING, di(p));
        if (luccicare) mm.setEnchantmentGlintOverride(true);
        // Stack size 1, so sistema's amount check only ever expects 1.
        mm.setMaxStackSize(1);
        item.setItemMeta(mm);
        return item;
    }

    // ---- Il giocatore vuole la stella? ---------------------------------

    /** La stella c'è? Vale la scelta del giocatore, altrimenti il default per client. */
    boolean accesa(Player p) {
        Dati.G g = plugin.dati.di(p.getUniqueId());
        // A null value means no choice was made, so the client default applies.
        if (g.stella != null) return g.stella;                  // lo ha scelto
        return plugin.bedrock(p) ? plugin.cfg.stellaBedrock     // default per client
                                 : plugin.cfg.stellaJava;
    }

    // ---- Tenerla al suo posto ------------------------------------------

    /**
     * Rimette la stella nella sua casella, cancella ogni altra stella
     * (vecchie...) e sposta nell'inventario quello che c'era
     * nella casella della stella (a terra se non entra).
     */
    void sistema(Player p) {
        PlayerInventory inv = p.getInventory();
        boolean accesa = accesa(p);
        boolean daVedere = plugin.richieste.daVedere(p);
        int casella = casella();

        // Only inventory slots are scanned here. The cursor is cleared only by togli.
        for (int i = 0; i < inv.getSize(); i++) {
            boolean laSua = i == casella;
            // Se va tolta, via da tutto l'inventario.
            // Se resta, via dal resto dell'inventario: nella casella ci resta lei.
            if (laSua && accesa) continue;
            if (e(inv.getItem(i))) inv.setItem(i, null);
        }

        if (!accesa) return;

        ItemStack messo = inv.getItem(casella);
        if (e(messo)) {
            // Giusta e integra? Teniamola. Altrimenti (quantità sbagliata,
            // lingua cambiata, il brillato non corrisponde) la rifacciamo.
            ItemMeta mm = messo.getItemMeta();
            boolean brilla = mm.hasEnchantmentGlintOverride()
                    && mm.getEnchantmentGlintOverride();
            // The value stored under the key is the language from di(p), so a language change
            // fails this check and rebuilds the star.
            if (brilla != daVedere || messo.getAmount() != 1
                    || !di(p).equals(linguaDi(messo)))
                inv.setItem(casella, nuova(p, daVedere));
            return;
        }

        // Mettiamo la nuova e cacciamo fuori chi c'era.
        inv.setItem(casella, nuova(p, daVedere));
        if (messo != null && !messo.getType().isAir()) {
            // Meglio l'inventario che il pavimento. Quello che non entra,
            // allora sì, a terra.
            Map<Integer, ItemStack> avanzo = inv.addItem(messo);
            for (ItemStack rifiutato : avanzo.values())
                p.getWorld().dropItemNaturally(p.getLocation(), rifiutato);
            if (!avanzo.isEmpty())
                p.sendMessage(c(p, "star.slot-dropped", "slot", plugin.cfg.casellaStella + 1));
        }
    }

    /**
     * A missing string value reads as "?".
     */
    private String linguaDi(ItemStack item) {
        return item.getItemMeta().getPersistentDataContainer()
                .getOrDefault(chiave, PersistentDataType.STRING, "?");
    }

    /** La stella togliamola proprio dall'inventario, non solo dalla casella. */
    void togli(Player p) {
        PlayerInventory inv = p.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            if (e(inv.getItem(i))) inv.setItem(i, null);
        }
        if (e(p.getItemOnCursor())) p.setItemOnCursor(null);
    }

    /** Shift + clic sulla stella fa una scorciatoia: solo su Java e se abilitate. */
    private boolean rapido(Player p) {
        return plugin.cfg.rapidi && p.isSneaking() && !plugin.bedrock(p);
    }

    // ---- Usare la stella ------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onUsa(PlayerInteractEvent e) {
        // PHYSICAL covers stepping on plates and similar, not clicks.
        if (e.getAction() == Action.PHYSICAL) return;
        if (!e(e.getItem())) return;
        e.setCancelled(true);
        if (rapido(e.getPlayer())) {
            // Destro o sinistro scelgono la scorciatoia.
            boolean destro = e.getAction() == Action.RIGHT_CLICK_AIR
                    || e.getAction() == Action.RIGHT_CLICK_BLOCK;
            plugin.rapidi.scorciatoia(e.getPlayer(), destro);
            return;
        }
        // Il destro apre il menu; su Bedrock qualunque clic.
        if (e.getAction() == Action.RIGHT_CLICK_AIR
                || e.getAction() == Action.RIGHT_CLICK_BLOCK
                || plugin.bedrock(e.getPlayer())) {
            plugin.apriMenu(e.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onUsaSuEntitaAt(PlayerInteractAtEntityEvent e) {
        onUsaSuEntita(e);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onUsaSuEntita(PlayerInteractEntityEvent e) {
        // PlayerInteractAtEntityEvent has its own handler list and reaches this method through
        // onUsaSuEntitaAt. Only the plain one opens the menu, so a single click never opens it twice.
        if (e instanceof PlayerInteractAtEntityEvent) {
            // Variante "At": la blocchiamo soltanto, senza aprire il menu.
            if (e(e.getPlayer().getInventory().getItem(e.getHand()))) {
                e.setCancelled(true);
            }
        } else {
            // Clic su un'entità con la stella: scorciatoia o menu.
            if (e(e.getPlayer().getInventory().getItem(e.getHand()))) {
                e.setCancelled(true);
                if (rapido(e.getPlayer())) plugin.rapidi.scorciatoia(e.getPlayer(), true);
                else plugin.apriMenu(e.getPlayer());
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onColpo(EntityDamageByEntityEvent e) {
        // Hitting an entity with the star is the left-click shortcut and deals no damage.
        if (e.getDamager() instanceof Player p && rapido(p)
                && e(p.getInventory().getItemInMainHand())) {
            e.setCancelled(true);
            plugin.rapidi.scorciatoia(p, false);
        }
    }

    // ---- Bedrock: selezionare la casella della stella apre il menu ------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onScelta(PlayerItemHeldEvent e) {
        Player p = e.getPlayer();
        if (e.getNewSlot() != casella() || !plugin.bedrock(p)
                || !e(p.getInventory().getItem(casella()))) return;
        // Only players for whom moduli.touch is true get the menu on selection.
        if (plugin.moduli == null || !plugin.moduli.touch(p)) return;

        int tornaQui = e.getPreviousSlot();
        // Next tick, so the slot change has gone through first. The slot is reset only if the
        // player is still on the star, which leaves any later selection alone.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!p.isOnline()) return;
            // Ancora sulla stella: torniamo alla casella di prima.
            if (p.getInventory().getHeldItemSlot() == casella())
                p.getInventory().setHeldItemSlot(tornaQui);
            plugin.apriMenu(p);
        });
    }

    // ---- Lasciarla non si può -------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onClic(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;

        boolean coinvolta = e(e.getCurrentItem()) || e(e.getCursor());
        // Tasto numero, mano secondaria o scambio con la hotbar possono spostare la stella.
        if (e.getClick() == ClickType.NUMBER_KEY && e.getHotbarButton() >= 0)
            coinvolta |= e(p.getInventory().getItem(e.getHotbarButton()));
        if (e.getClick() == ClickType.SWAP_OFFHAND)
            coinvolta |= e(p.getInventory().getItemInOffHand());
        if (e.getAction() == InventoryAction.HOTBAR_SWAP && e.getHotbarButton() >= 0)
            coinvolta |= e(p.getInventory().getItem(e.getHotbarButton()));
        if (!coinvolta) return;

        e.setCancelled(true);

        // Clic sinistro o destro sulla stella nel proprio inventario: al tick
        // dopo chiudiamo l'inventario e apriamo il menu.
        if (e(e.getCurrentItem()) && e.getClickedInventory() != null
                && e.getClickedInventory().getType() == InventoryType.PLAYER
                && (e.getClick() == ClickType.LEFT || e.getClick() == ClickType.RIGHT)) {
            // Closing the inventory is deferred to the next tick rather than done inside the click
            // event.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (p.isOnline()) {
                    p.closeInventory();
                    plugin.apriMenu(p);
                }
            });
        }
    }

    // ---- Tasto centrale: la stella non si prende ------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPrendi(PlayerPickItemEvent e) {
        int slot = e.getTargetSlot();
        // Only hotbar slots 0–8 are checked.
        if (slot >= 0 && slot < 9 && e(e.getPlayer().getInventory().getItem(slot)))
            e.setCancelled(true);
    }

    // ---- Trascinarla tra le caselle (tasto sinistro tenuto premuto) ----

    @EventHandler(priority = EventPriority.LOWEST)
    public void onTrascina(InventoryDragEvent e) {
        // getOldCursor() is the stack being dragged.
        if (e(e.getOldCursor())) e.setCancelled(true);
    }

    // ---- Buttarla, no ---------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onButta(PlayerDropItemEvent e) {
        if (e(e.getItemDrop().getItemStack())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onScambia(PlayerSwapHandItemsEvent e) {
        if (e(e.getMainHandItem()) || e(e.getOffHandItem()))
            e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onMorte(PlayerDeathEvent e) {
        // Alla morte la stella non cade e non si tiene: al respawn la rimette sistema().
        e.getDrops().removeIf(this::e);
        e.getItemsToKeep().removeIf(this::e);
    }

    // ---- Tornare in gioco -----------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRinasce(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        // Meglio aspettare un attimo: subito dopo, l'inventario e il client
        // potrebbero non esser pronti.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline()) sistema(p);
        }, 2L);
    }

    // ---- Chiudere un'interfaccia -----

    // Via le stelle finite in un contenitore, poi al tick dopo la
    // rimettiamo al suo posto.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChiude(InventoryCloseEvent e) {
        // CRAFTING is the view of the player's own inventory. Only stars left in other containers
        // are cleared here.
        if (e.getInventory().getType() != InventoryType.CRAFTING
                && e.getInventory().getType() != InventoryType.PLAYER) {
            ItemStack[] cont = e.getInventory().getContents();
            for (int i = 0; i < cont.length; i++) {
                if (e(cont[i]))
                    e.getInventory().setItem(i, null);
            }
        }

        if (e.getPlayer() instanceof Player p)
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Dead players are skipped; respawn calls sistema for them.
                if (p.isOnline() && !p.isDead()) sistema(p);
            });
    }

    // ---- Se spawna a terra, spariscela ----------------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCade(ItemSpawnEvent e) {
        // This catches any star item entity, whatever its source.
        if (e(e.getEntity().getItemStack())) e.setCancelled(true);
    }

    // ---- E le tramogge, proprio no --------------------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onTramoggia(InventoryMoveItemEvent e) {
        // Stops hoppers and other containers from moving a star.
        if (e(e.getItem())) e.setCancelled(true);
    }
}
