package it.f66.atheris;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Le "cassette": ogni voce e un oggetto, con la spiegazione subito
 * sotto, scritta intera (a capo se serve); ci si passa sopra per
 * leggerla, si clicca per usarla. Nel registro si cambia pagina con le
 * freccette.
 */
final class Cassa implements Listener {

    /** I posti buoni: le righe dalla seconda alla quinta, senza la prima
     *  e l'ultima colonna. */
    private static final int[] POSTI;

    static {
        // Entry slots are rows 1 to 4 and columns 1 to 7 of the 9-wide grid, so slot = row * 9 +
        // column. Row 1, column 1 is slot 10, and row 4, column 7 is slot 43. That gives 28 slots
        // per page.
        List<Integer> v = new ArrayList<>();
        for (int r = 1; r <= 4; r++) {
            for (int c = 1; c <= 7; c++) {
                v.add(r * 9 + c);
            }
        }
        POSTI = v.stream().mapToInt(Integer::intValue).toArray();
    }

    private final Atheris plugin;

    /** La pagina di ciascuno. */
    private final Map<UUID, Integer> pagine = new HashMap<>();
    /** L'ultimo menu di ciascuno: se il titolo cambia si torna alla
     *  prima pagina. */
    private final Map<UUID, Schermata> ultima = new HashMap<>();

    Cassa(Atheris plugin) {
        this.plugin = plugin;
    }

    /** Apre uno schermo. */
    void mostra(Player p, Schermata s, int giro) {
        // put returns the screen shown before. A menu with the same title counts as the same list
        // and keeps its page, and any other title starts again at page 0.
        Schermata prima = ultima.put(p.getUniqueId(), s);
        boolean stessoRegistro = prima != null && Objects.equals(prima.titolo, s.titolo);
        if (!stessoRegistro) {
            pagine.remove(p.getUniqueId());   // si entra sempre in pagina 1
        }
        // Last page index, zero-based. With 0 entries, (-1) / 28 truncates to 0. With 28 entries
        // it is 0, and with 29 entries it is 1.
        int ultimaPagina = Math.max(0, (s.voci.size() - 1) / POSTI.length);
        // Clamps a remembered page that no longer exists because the list got shorter.
        int pagina = Math.min(pagine.getOrDefault(p.getUniqueId(), 0), ultimaPagina);

        // The holder is created first because createInventory needs it. Its inv field is filled
        // right after, and nothing reads it before then.
        Holder h = new Holder();
        h.giro = giro;
        Component titolo = Lang.colori(s.titolo);
        Inventory b = Bukkit.createInventory(h, 54, titolo);
        h.inv = b;
        Vista v = plugin.vista;

        if (s.tipo == Schermata.Tipo.MENU) {
            // Lo schermo principale: ha sempre la sua "pagina info" (il
            // libro) e la spiegazione della cassa aperta.
            String spiegaTitolo = s.spiegazione != null ? s.spiegazione : s.testo;
            metti(h, 4, oggetto(Material.BOOK, "&e" + Lang.t(p, "ui.page-info"),
                            spiegaTitolo, false),
                    pl -> v.spiega(pl, Lang.nudo(s.titolo),
                            spiegaTitolo != null ? spiegaTitolo : Lang.t(pl, "ui.page-info-none")));
            if (s.testo != null && !s.testo.isBlank() && !s.testo.equals(spiegaTitolo)) {
                // Ogni pagina ha la sua spiegazione: titolo su una riga,
                // il testo intero sotto.
                String titoloPagina = s.testo.split("\n", 2)[0];
                // Cuts the title to 37 characters plus "...", so it is never longer than 40.
                if (titoloPagina.length() > 40) {
                    titoloPagina = titoloPagina.substring(0, 37) + "...";
                }
                metti(h, 5, oggetto(Material.PAPER, "&e" + Lang.nudo(titoloPagina),
                                s.testo, false),
                        pl -> v.spiega(pl, Lang.nudo(s.titolo), s.testo));
            }
            // First entry of this page, for example 28 on page 1.
            int off = pagina * POSTI.length;
            for (int i = 0; i < POSTI.length && off + i < s.voci.size(); i++) {
                Schermata.Voce vo = s.voci.get(off + i);
                metti(h, POSTI[i], oggetto(vo), pl -> v.premi(pl, vo));
            }
            // Both arrow actions use the page number from when the screen was drawn, not the value
            // stored when the click happens.
            if (pagina > 0) {
                metti(h, 48, oggetto(Material.ARROW, "&f" + Lang.t(p, "ui.prev-page"),
                        null, false), pl -> {
                    pagine.put(pl.getUniqueId(), pagina - 1);
                    v.ridisegna(pl);
                });
            }
            // The next arrow appears only if entries remain past this page. With exactly 28
            // entries there is no next arrow.
            if (off + POSTI.length < s.voci.size()) {
                metti(h, 50, oggetto(Material.ARROW, "&f" + Lang.t(p, "ui.next-page"),
                        null, false), pl -> {
                    pagine.put(pl.getUniqueId(), pagina + 1);
                    v.ridisegna(pl);
                });
            }
            if (!s.radice) {
                metti(h, 45, oggetto(Material.SPECTRAL_ARROW, "&f← " + Lang.t(p, "ui.back"),
                        null, false), v::indietro);
            }
            metti(h, 49, oggetto(Material.BARRIER, "&c" + Lang.t(p, "ui.close"),
                    null, false), v::chiudi);
        } else {
            // Una pagina di contenuto: il titolo della pagina con la sua
            // spiegazione (sotto all'oggetto), e le voci accanto, al
            // centro.
            String spiegaPag = s.testo != null ? s.testo : "";
            String titoloPag = spiegaPag.split("\n", 2)[0];
            if (titoloPag.length() > 40) {
                titoloPag = titoloPag.substring(0, 37) + "...";
            }
            metti(h, 13, oggetto(Material.PAPER, "&e" + Lang.nudo(titoloPag.isEmpty()
                            ? s.titolo : titoloPag),
                            spiegaPag, false),
                    pl -> v.spiega(pl, Lang.nudo(s.titolo),
                            spiegaPag.isEmpty() ? Lang.t(pl, "ui.page-info-none") : spiegaPag));
            // The entries go in row 3 (slots 27 to 35), centred on slot 31. With more than 7
            // entries, only the first 7 are shown.
            int[] centro = s.voci.size() <= 1 ? new int[]{31}
                    : s.voci.size() == 2 ? new int[]{29, 33}
                    : s.voci.size() == 3 ? new int[]{29, 31, 33}
                    : new int[]{28, 29, 30, 31, 32, 33, 34};
            for (int i = 0; i < s.voci.size() && i < centro.length; i++) {
                Schermata.Voce vo = s.voci.get(i);
                metti(h, centro[i], oggetto(vo), pl -> v.premi(pl, vo));
            }
            if (!s.senzaIndietro) {
                metti(h, 45, oggetto(Material.SPECTRAL_ARROW, "&f← " + Lang.t(p, "ui.back"),
                        null, false), v::indietro);
            }
        }
        p.openInventory(b);
    }

    /**
     * The action is optional. A slot without one shows its item, but clicking it does nothing and
     * does not use up the screen's one click.
     */
    private static void metti(Holder h, int posto, ItemStack oggetto, Consumer<Player> azione) {
        h.inv.setItem(posto, oggetto);
        if (azione != null) {
            h.azioni.put(posto, azione);
        }
    }

    private static ItemStack oggetto(Schermata.Voce vo) {
        // Ogni voce ha il suo oggetto; la tinta cambia da sola: verde se
        // va, rosso (solo al posto della carta) se si rifiuta, grigio se
        // non si puo (con il motivo, in rosso, sotto).
        Material cosa = vo.icona;
        // A disabled entry always turns gray, whatever its look would otherwise be.
        if (vo.spenta != null) {
            // Ogni voce spenta e grigia e si vede subito: va o no.
            cosa = Material.GRAY_DYE;
        } else if (vo.aspetto == Schermata.Aspetto.VERDE) {
            cosa = Material.LIME_DYE;
        } else if (vo.aspetto == Schermata.Aspetto.ROSSO && vo.icona == Material.PAPER) {
            cosa = Material.RED_DYE;
        }
        String titolo = (vo.spenta != null ? "&7📵 "
                : vo.aspetto == Schermata.Aspetto.RICHIESTA ? "&e❗ "
                : vo.aspetto == Schermata.Aspetto.ROSSO ? "&c" : "&f") + Lang.nudo(vo.testo);
        return oggetto(cosa, titolo,
                vo.spenta != null ? "&c" + vo.spenta : vo.sotto,
                vo.aspetto == Schermata.Aspetto.RICHIESTA);
    }

    /** Un oggetto del menu: nome e spiegazione (a capo da solo), e una
     *  luce se richiesto. */
    static ItemStack oggetto(Material mat, String titolo, String sotto, boolean luce) {
        // A null, air or non-item material falls back to PAPER, because an air stack has no meta
        // to edit.
        ItemStack it = new ItemStack(mat != null && mat.isItem() && !mat.isAir()
                        ? mat : Material.PAPER);
        ItemMeta m = it.getItemMeta();
        m.displayName(Lang.colori(titolo).decoration(TextDecoration.ITALIC, false));
        if (sotto != null && !sotto.isBlank()) {
            List<Component> riga = new ArrayList<>();
            for (String r : a_capo(sotto, 38)) {
                riga.add(Lang.colori("&7" + r).decoration(TextDecoration.ITALIC, false));
            }
            m.lore(riga);
        }
        if (luce) {
            m.setEnchantmentGlintOverride(true);
        }
        // Hides every attribute and enchantment line, so only the name and the text are shown.
        m.addItemFlags(ItemFlag.values());
        it.setItemMeta(m);
        return it;
    }

    /** Parole a capo, entro la larghezza data; ogni "\n" apre una riga
     *  nuova. */
    static List<String> a_capo(String testo, int larghezza) {
        List<String> righe = new ArrayList<>();
        // split drops trailing empty pieces, but an empty text still gives one empty line.
        for (String par : testo.split("\n")) {
            StringBuilder riga = new StringBuilder();
            for (String parola : par.split(" ")) {
                // Wraps before a word that would overflow the line. With width 38, a 35-character
                // line plus a space plus a 3-letter word is 39, so the word starts a new line. A
                // word longer than the width stays whole on a line of its own.
                if (riga.length() > 0 && riga.length() + 1 + parola.length() > larghezza) {
                    righe.add(riga.toString());
                    riga.setLength(0);
                }
                if (riga.length() > 0) {
                    riga.append(' ');
                }
                riga.append(parola);
            }
            righe.add(riga.toString());
        }
        return righe;
    }

    // ---------------------------------------------------------------
    // Clic e chiusura
    // ---------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClic(InventoryClickEvent e) {
        // The check uses the top inventory, so while a menu is open, clicks in the player's own
        // inventory are cancelled too. This also stops shift-clicking items into the menu.
        if (!(e.getView().getTopInventory().getHolder() instanceof Holder h)) {
            return;
        }
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)
                || e.getClickedInventory() != e.getView().getTopInventory()) {
            return;
        }
        // Niente doppi clic, e ogni scelta vale una sola volta per
        // schermata.
        if (e.getClick() == ClickType.DOUBLE_CLICK || h.usato) {
            return;
        }
        Consumer<Player> azione = h.azioni.get(e.getRawSlot());
        // Only a slot with an action uses up the screen. Clicking an empty slot leaves it usable.
        if (azione != null) {
            h.usato = true;
            // The action runs on the next tick, outside the click event, where opening or closing
            // inventories is allowed. If the giro has changed by then, a newer screen has replaced
            // this one.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Se nel frattempo il giro e cambiato, l'azione non vale
                // piu.
                if (!p.isOnline() || plugin.vista.giro(p) != h.giro) {
                    return;
                }
                azione.accept(p);
            });
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onTrascina(InventoryDragEvent e) {
        if (e.getView().getTopInventory().getHolder() instanceof Holder) {
            // Any drag into or across the menu is cancelled, so items can never be placed in it.
            e.setCancelled(true);
        }
    }

    /**
     * MONITOR only watches the close and never changes the event. The holder's giro lets vista
     * tell which screen was closed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChiude(InventoryCloseEvent e) {
        if (e.getInventory().getHolder() instanceof Holder h && e.getPlayer() instanceof Player p) {
            plugin.vista.chiusoDaFuori(p, h.giro);
        }
    }

    /** Dimentica pagina e ultimo menu di chi esce dal server. */
    void esce(Player p) {
        pagine.remove(p.getUniqueId());
        ultima.remove(p.getUniqueId());
    }

    /** Il contenitore di ciascuna schermata, con le sue azioni e il suo
     *  giro. */
    static final class Holder implements InventoryHolder {
        final Map<Integer, Consumer<Player>> azioni = new HashMap<>();
        Inventory inv;
        int giro;
        /** Un solo colpo per schermata: una scelta fatta si fa una volta
         *  sola. */
        boolean usato;

        @Override
        public Inventory getInventory() {
            return inv;
        }
    }
}
