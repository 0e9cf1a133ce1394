/*
 * Manages friendships, pending friend requests and favorites, all kept in the per-player records
 * from plugin.dati (the amici, chiedono and preferiti collections). chiedi checks the request and
 * either completes a mutual request at once or adds the sender to the recipient's chiedono. arriva
 * turns each pending entry into an interactive request through plugin.richieste, whose yes and no
 * callbacks finish or refuse it, and entra replays stored entries when a player joins. Refusals
 * set a cooldown held only in memory in pausa, and every change to stored data is followed by
 * plugin.dati.cambiato().
 */
package it.f66.atheris;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Amicizie, richieste di amicizia e preferiti. */
final class Amici {

    private final Atheris plugin;
    /** Pausa dopo un rifiuto, prima di poter chiedere di nuovo. */
    private final Map<String, Long> pausa = new HashMap<>();
    /**
     * Five minutes (5 × 60,000 = 300,000 ms). On a refusal, r.no stores the current time plus this
     * value in pausa under the key "sender>recipient", and chiedi refuses a new request until that
     * time has passed.
     */
    private static final long PAUSA_MS = 5 * 60_000L;
    /** Tetto alle richieste in attesa. */
    private static final int MAX_IN_ATTESA = 20;

    Amici(Atheris plugin) {
        this.plugin = plugin;
    }

    /**
     * An exact online name is tried first, then the stored name lookup, so this can return null
     * for a name never seen.
     */
    private UUID id(String nome) {
        Player online = Bukkit.getPlayerExact(nome);
        return online != null ? online.getUniqueId() : plugin.dati.idDi(nome);
    }

    /** Chiedere l'amicizia: se la controparte aveva già chiesto a te, è fatta sul momento. */
    void chiedi(Player dal, String nome) {
        UUID a = id(nome);
        // An unknown name and asking yourself both get the same "none-ever" message.
        if (a == null || a.equals(dal.getUniqueId())) {
            plugin.vista.nonPuoi(dal, Lang.t(dal, "players.none-ever", "name", nome));
            return;
        }
        Dati.G chi = plugin.dati.di(dal.getUniqueId());
        if (chi.amici.contains(a)) {
            plugin.vista.nonPuoi(dal, Lang.t(dal, "friends.already", "player", nome));
            return;
        }
        Dati.G lei = plugin.dati.di(a);
        // chi.chiedono holds the players who asked dal, so if a already asked, removing that entry
        // turns this call into an acceptance and closes the request open on dal's screen.
        if (chi.chiedono.remove(a)) {
            diventano(dal.getUniqueId(), a);
            plugin.richieste.chiudi(dal, "friend", nome);
            plugin.vista.fatto(dal, Lang.t(dal, "friends.now", "player", nome));
            return;
        }
        if (lei.chiedono.contains(dal.getUniqueId())) {
            plugin.vista.nonPuoi(dal, Lang.t(dal, "friends.already-asked", "player", nome));
            return;
        }
        // Same key format as r.no writes: sender UUID, ">", recipient UUID.
        Long attesa = pausa.get(dal.getUniqueId() + ">" + a);
        if (attesa != null && attesa > System.currentTimeMillis()) {
            plugin.vista.nonPuoi(dal, Lang.t(dal, "friends.wait", "minutes",
                    Math.max(1, (attesa - System.currentTimeMillis() + 59_999) / 60_000)));
            return;
        }
        Player ad = Bukkit.getPlayer(a);
        // The request is stored only while the recipient has fewer than 20 pending, and the
        // Essentials ignore check runs here only for an online recipient; for an offline one it
        // runs in arriva when they join.
        if (lei.chiedono.size() < MAX_IN_ATTESA
                && (ad == null || plugin.ess == null || !plugin.ess.ignora(a, dal.getUniqueId()))) {
            lei.chiedono.add(dal.getUniqueId());
            plugin.dati.cambiato();
            if (ad != null) arriva(ad, dal.getUniqueId());
        }
        // Anche se la richiesta non parte, chi chiede vede il messaggio di invio
        plugin.vista.fatto(dal, Lang.t(dal,
                ad != null ? "friends.sent" : "friends.sent-offline", "player", nome));
    }

    /** Mi arriva una richiesta. */
    void arriva(Player ad, UUID da) {
        String nome = plugin.dati.nomeDi(da);
        // Se il destinatario ignora il mittente, la richiesta si scarta
        if (plugin.ess != null && plugin.ess.ignora(ad.getUniqueId(), da)) {
            plugin.dati.di(ad.getUniqueId()).chiedono.remove(da);
            plugin.dati.cambiato();
            return;
        }
        // Una settimana per decidere
        Richieste.R r = plugin.richieste.arriva(ad, "friend", nome,
                Map.of("player", nome), 7 * 24 * 3600, true);
        // Accepting removes the pending entry, links both players and tells the sender if they are
        // online.
        r.si = p -> {
            plugin.dati.di(p.getUniqueId()).chiedono.remove(da);
            diventano(p.getUniqueId(), da);
            plugin.vista.fatto(p, Lang.t(p, "friends.now", "player", nome));
            Player mandante = Bukkit.getPlayer(da);
            if (mandante != null) mandante.sendMessage(Lang.c(mandante,
                    "friends.accepted", "player", p.getName()));
        };
        // Refusing removes the pending entry without linking the players.
        r.no = p -> {
            plugin.dati.di(p.getUniqueId()).chiedono.remove(da);
            long adesso = System.currentTimeMillis();
            // Le pause scadute si buttano via quando sono troppe
            if (pausa.size() > 200) pausa.values().removeIf(t -> t < adesso);
            pausa.put(da + ">" + p.getUniqueId(), adesso + PAUSA_MS);
            plugin.dati.cambiato();
            plugin.vista.fatto(p, Lang.t(p, "friends.refused", "player", nome));
        };
    }

    /** All'ingresso ripresento le richieste rimaste in attesa. */
    void entra(Player p) {
        // Iterates over a copy because arriva can remove entries from chiedono during the loop.
        for (UUID da : List.copyOf(plugin.dati.di(p.getUniqueId()).chiedono)) arriva(p, da);
    }

    /**
     * Works in both directions and also clears any request still pending either way between the
     * two players.
     */
    private void diventano(UUID a, UUID b) {
        Dati.G x = plugin.dati.di(a), y = plugin.dati.di(b);
        x.amici.add(b);
        y.amici.add(a);
        x.chiedono.remove(b);
        y.chiedono.remove(a);
        plugin.dati.cambiato();
    }

    void togli(Player chi, UUID amico) {
        plugin.dati.di(chi.getUniqueId()).amici.remove(amico);
        // The friendship is removed from both records, matching diventano.
        plugin.dati.di(amico).amici.remove(chi.getUniqueId());
        plugin.dati.cambiato();
        plugin.vista.fatto(chi, Lang.t(chi, "friends.removed", "player", plugin.dati.nomeDi(amico)));
    }

    void aggiungiPreferito(Player p, String nome) {
        UUID id = id(nome);
        Dati.G g = plugin.dati.di(p.getUniqueId());
        if (id == null) {
            plugin.vista.nonPuoi(p, Lang.t(p, "players.none-ever", "name", nome));
            return;
        }
        // The cap comes from the config and is checked before the id is added.
        if (g.preferiti.size() >= plugin.cfg.maxPreferiti) {
            plugin.vista.nonPuoi(p, Lang.t(p, "favorites.full", "max", plugin.cfg.maxPreferiti));
            return;
        }
        g.preferiti.add(id);
        plugin.dati.cambiato();
        plugin.vista.fatto(p, Lang.t(p, "favorites.added", "player", nome));
    }

    void togliPreferito(Player p, UUID chi) {
        plugin.dati.di(p.getUniqueId()).preferiti.remove(chi);
        plugin.dati.cambiato();
        plugin.vista.fatto(p, Lang.t(p, "favorites.removed", "player", plugin.dati.nomeDi(chi)));
    }
}
