/*
 * Runs the visual and audio effects of a teleport in two phases: a charge, animated every tick at
 * the departure and at the destination, then a jump that bursts particles and plays sounds at both
 * ends. carica starts a per-tick task and stores one Carica per player UUID in attive. salta,
 * annullato, fermaTutti and the task itself all end a charge through ferma, which cancels the task
 * and removes the floating text. The destination comes from a supplier read on each tick, so it
 * can move during the charge or become uncomputable. The particle switches send every theme other
 * than portal and stars to the nautilus style.
 */
package it.f66.atheris;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.scheduler.BukkitTask;

/**
 * Effetti di carica e salto del teletrasporto: particelle e suoni alla
 * partenza e sul punto di arrivo. Tre temi: "nautilus" (spirale dorata),
 * "portal" (viola) e "stars" (scintille).
 */
final class Effetti {

    /**
     * Only these names pass temaDi, so the theme switches below receive one of these three values.
     */
    static final List<String> TEMI = List.of("nautilus", "portal", "stars");

    /** La singola carica in corso. */
    private final class Carica {
        final Player player;
        /**
         * Re-read on every tick and again on cancellation; if the supplier throws, dove turns that
         * into no destination.
         */
        final Supplier<Location> arrivo;
        /**
         * Length in ticks, never below 10 (see carica).
         */
        final int durata; // ticks
        final String tema;
        /**
         * Handed back unchanged by annullato; nothing in this class reads it.
         */
        final String riprova;
        /**
         * Ticks run so far, starting at 0 and incremented once per task run, also past durata.
         */
        int tick;
        BukkitTask task;
        /**
         * Spawned lazily on the first tick when the destination is loaded; ferma removes it.
         */
        TextDisplay scritta; // sopra il punto di arrivo
        Carica(Player player, Supplier<Location> arrivo, int durata,
               String tema, String riprova) {
            this.player = player;
            this.arrivo = arrivo;
            this.durata = durata;
            this.tema = tema;
            this.riprova = riprova;
        }
    }

    private final Atheris plugin;
    /**
     * Holds at most one charge per player UUID; entries are added in carica and removed only in
     * ferma, which also cancels the task.
     */
    private final Map<UUID, Carica> attive = new HashMap<>();

    Effetti(Atheris plugin) {
        this.plugin = plugin;
    }

    /** Tema in uso per questo giocatore (il suo, se valido, altrimenti quello di default). */
    String temaDi(Player player) {
        // A null or unknown stored theme falls back to the configured theme, and then to nautilus;
        // a configured value outside TEMI also ends at nautilus.
        String t = plugin.dati.di(player.getUniqueId()).effetto;
        if (t != null && TEMI.contains(t)) {
            return t;
        }
        return TEMI.contains(plugin.cfg.temaEffetto) ? plugin.cfg.temaEffetto : "nautilus";
    }

    boolean inCarica(Player player) {
        // True from carica until ferma removes the entry, including after the safety timeout.
        return attive.containsKey(player.getUniqueId());
    }

    /** Fa partire l'effetto di carica per il giocatore. */
    void carica(Player player, Supplier<Location> arrivo, double secondi, String riprova) {
        // Ends any previous charge first, without the smoke puff, so that the put below does not
        // leave an old task running without a map entry.
        ferma(player.getUniqueId(), false);
        // Seconds become ticks at 20 per second, rounded, with a floor of 10: 2.5 s gives 50
        // ticks, while 0.2 s would give 4 and becomes 10.
        int durata = Math.max(10, (int) Math.round(secondi * 20));
        Carica c = new Carica(player, arrivo, durata, temaDi(player), riprova);
        attive.put(player.getUniqueId(), c);
        // Decided once for the whole charge: effects enabled, player not hidden, and the map size
        // including this charge within maxEffetti. With maxEffetti 5, a sixth concurrent charge
        // gets the countdown but no particles, hum or floating text.
        boolean stage = plugin.cfg.effetti && !nascosto(player) && attive.size() <= plugin.cfg.maxEffetti;
        if (stage) {
            suona(player.getLocation(), c.tema, "start");
        }
        // Runs every tick starting now (delay 0, period 1) and works on the captured c, not on the
        // map.
        c.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            Player p = c.player;
            // A player who logged off ends the charge silently; ferma cancels this very task.
            if (!p.isOnline()) {
                ferma(p.getUniqueId(), false);
                return;
            }
            // Conto alla rovescia in barra azioni, ogni secondo.
            int left = c.durata - c.tick;
            // Fires on ticks 0, 20, 40 and so on while time remains, and the seconds round up:
            // with durata 50 at tick 20, left is 30 and s is 2.
            if (c.tick % 20 == 0 && left > 0) {
                int s = (left + 19) / 20;
                p.sendActionBar(Lang.c(p, "tp.countdown", "seconds", s));
                // Pitch rises as time runs out: s = 3 gives 1.2, 2 gives 1.4, 1 gives 1.6. It is
                // sent only to this player.
                if (s <= 3) { // ultimi colpi: tic sempre più acuto
                    p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT,
                            (float) plugin.cfg.volume, 1.2f + 0.2f * (3 - s));
                }
            }
            if (stage) {
                // Progress from 0 to 1, capped because tick keeps counting through the grace
                // period after durata.
                double prog = Math.min(1.0, (double) c.tick / c.durata);
                if (c.tick % 2 == 0) {
                    partenza(p.getLocation(), c.tema, prog, c.tick);
                }
                Location al = dove(c);
                // Destination effects run on even ticks only, and only when the supplier yields a
                // location in a loaded chunk.
                if (al != null && al.getWorld() != null && al.isChunkLoaded() && c.tick % 2 == 0) {
                    arrivo(al, c.tema, prog, c.tick);
                    // scritta sopra l'arrivo, creata una volta sola
                    if (c.scritta == null && plugin.cfg.scrittaArrivo) {
                        // Retried on later ticks whenever scritta returns null.
                        c.scritta = scritta(al, p);
                    }
                    if (c.scritta != null && c.scritta.isValid()) {
                        // segue il punto di arrivo, 2.3 blocchi sopra
                        Location top = al.clone().add(0, 2.3, 0);
                        // Moved only within the same world, and only if it drifted more than 0.1
                        // blocks, since 0.01 is a squared distance.
                        if (top.getWorld() == c.scritta.getWorld()
                                && top.distanceSquared(c.scritta.getLocation()) > 0.01) {
                            c.scritta.teleport(top);
                        }
                    }
                    // Combined with the even-tick check, this hums on ticks 0, 30, 60 and so on.
                    if (c.tick % 30 == 0) {
                        suona(al, c.tema, "hum");
                    }
                }
            }
            c.tick++;
            // Rete di sicurezza: dopo durata+40 ticks la carica si ferma da sola.
            if (c.tick > c.durata + 40) {
                ferma(p.getUniqueId(), false);
            }
        }, 0L, 1L);
    }

    /**
     * Scritta sopra la meta: ombreggiata, con sfondo semitrasparente,
     * non visibile attraverso i blocchi.
     */
    private TextDisplay scritta(Location at, Player player) {
        World w = at.getWorld();
        if (w == null) {
            // A null return leaves c.scritta unset, so the caller tries again later.
            return null;
        }
        Location top = at.clone().add(0, 2.3, 0);
        // The consumer configures the entity before it is added to the world.
        return w.spawn(top, TextDisplay.class, td -> {
            // Not persistent, so it is not saved with the chunk.
            td.setPersistent(false);
            td.setBillboard(Display.Billboard.CENTER);
            // testo nella lingua della console
            td.text(Lang.colori(Lang.t(Bukkit.getConsoleSender(),
                    "tp.arriving", "player", player.getName())));
            td.setShadowed(true);
            td.setSeeThrough(false); // invisibile attraverso i blocchi
            // Black background at alpha 90 out of 255.
            td.setBackgroundColor(Color.fromARGB(90, 0, 0, 0));
            td.setViewRange(0.6f); // raggio di visibilità ridotto
        });
    }

    /**
     * Particelle attorno al giocatore in partenza: girano salendo, con un
     * raggio che si stringe col progresso della carica.
     */
    private void partenza(Location base, String tema, double prog, int tick) {
        World w = base.getWorld();
        if (w == null) {
            return;
        }
        // Radius shrinks from 1.1 at the start to 0.4 at full charge; at prog 0.5 it is 0.75.
        double r = 1.1 - prog * 0.7;
        int n = "stars".equals(tema) ? 2 : 3;
        for (int i = 0; i < n; i++) {
            // The n points are evenly spaced around the circle (120 degrees apart for 3) and turn
            // 0.35 radians per tick.
            double a = tick * 0.35 + i * (Math.PI * 2 / n);
            // Height climbs from 0 to just under 2.1 over 30 ticks, then wraps; tick 15 gives
            // 1.05.
            double y = (tick % 30) / 30.0 * 2.1;
            Location pt = base.clone().add(Math.cos(a) * r, y, Math.sin(a) * r);
            switch (tema) {
                case "portal" -> {
                    w.spawnParticle(Particle.DUST, pt, 1, 0, 0, 0, 0,
                            new Particle.DustOptions(i % 2 == 0 ? VIOLA : LILLA, 1.1f));
                    w.spawnParticle(Particle.PORTAL, pt, 2, 0.05, 0.05, 0.05, 0.4);
                }
                case "stars" -> {
                    w.spawnParticle(Particle.END_ROD, pt, 1, 0, 0, 0, 0);
                    if (tick % 6 == 0) {
                        w.spawnParticle(Particle.FIREWORK,
                                base.clone().add(0, 1 + prog, 0), 1, 0.4, 0.6, 0.4, 0.01);
                    }
                }
                default -> { // nautilus: polvere dorata e azzurra
                    w.spawnParticle(Particle.DUST, pt, 1, 0, 0, 0, 0,
                            new Particle.DustOptions(i == 1 ? AZZURRO : ORO, 1.2f));
                    // carica calls this only on even ticks, so the wax sparkle appears on every
                    // second call.
                    if (tick % 4 == 0) {
                        w.spawnParticle(Particle.WAX_ON, pt, 1, 0.05, 0.05, 0.05, 0);
                    }
                }
            }
        }
    }

    /** Il punto di arrivo: l'effetto cresce col progresso della carica. */
    private void arrivo(Location al, String tema, double prog, int tick) {
        World w = al.getWorld();
        // Raised 0.12 blocks so the particles sit just above the block surface.
        Location base = al.clone().add(0, 0.12, 0);
        switch (tema) {
            case "portal" -> { // cerchio che si allarga
                // Ten points 36 degrees apart on a ring whose radius grows from 0.4 to 1.2.
                double r = 0.4 + prog * 0.8;
                for (int i = 0; i < 10; i++) {
                    double a = (i * Math.PI / 5) + tick * 0.12;
                    w.spawnParticle(Particle.DUST,
                            base.clone().add(Math.cos(a) * r, 0, Math.sin(a) * r),
                            1, 0, 0, 0, 0, new Particle.DustOptions(VIOLA, 1.0f));
                }
                if (tick % 4 == 0) {
                    w.spawnParticle(Particle.REVERSE_PORTAL,
                            base.clone().add(0, 0.6, 0), 4, 0.3, 0.5, 0.3, 0.02);
                }
            }
            case "stars" -> { // anello di stelle
                // Six points 60 degrees apart, radius 0.3 to 0.9, with height cycling from 0 to
                // 1.9 every 20 ticks.
                double r = 0.3 + prog * 0.6;
                for (int i = 0; i < 6; i++) {
                    double a = (i * Math.PI / 3) + tick * 0.05;
                    w.spawnParticle(Particle.END_ROD,
                            base.clone().add(Math.cos(a) * r, (tick % 20) / 10.0, Math.sin(a) * r),
                            1, 0, 0.02, 0, 0);
                }
            }
            default -> { // nautilus: assembramento a spirale crescente
                // Point count grows with progress: 6 at the start, 17 at prog 0.5, 28 at full
                // charge.
                int n = 6 + (int) (prog * 22);
                for (int i = 0; i < n; i++) {
                    double a = i * 0.32 + tick * 0.03;
                    // Radius grows exponentially: i = 16 gives about 1.21, and i = 17 gives about
                    // 1.44, which breaks the loop. At most 17 points are ever drawn, so the spiral
                    // stops growing from about halfway through the charge.
                    double r = 0.08 * Math.exp(0.17 * i); // cresce dal centro
                    if (r > 1.4) {
                        break;
                    }
                    w.spawnParticle(Particle.DUST,
                            base.clone().add(Math.cos(a) * r, 0, Math.sin(a) * r),
                            1, 0, 0, 0, 0, new Particle.DustOptions(i % 3 == 0 ? AZZURRO : ORO, 0.9f));
                }
            }
        }
    }

    /**
     * Il salto. Partenza: scoppio e suono. Arrivo: scoppio, suono e quattro
     * ondate di scintille sfalsate nel tempo.
     *
     * @param arrivo il punto di atterraggio; se non valido si usa la
     *               posizione del giocatore
     */
    void salta(Player player, Location partenza, Location arrivo) {
        // The theme is taken from the running charge before ferma removes it, so the jump matches
        // the charge; with no charge, it is computed afresh.
        Carica c = attive.get(player.getUniqueId());
        String tema = c != null ? c.tema : temaDi(player);
        // Ends the charge without the smoke puff and removes the floating text.
        ferma(player.getUniqueId(), false);
        // barra azioni ripulita all'istante del salto
        player.sendActionBar(Component.empty());
        if (!plugin.cfg.effetti || nascosto(player)) {
            return;
        }
        scoppio(partenza, tema, false);
        suona(partenza, tema, "jump");
        // effetti di arrivo un tick dopo
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            // Falls back to the player's current location when the given point is null, has no
            // world or is in an unloaded chunk.
            Location land = arrivo != null && arrivo.getWorld() != null && arrivo.isChunkLoaded()
                    ? arrivo : player.getLocation();
            scoppio(land, tema, true);
            suona(land, tema, "arrive");
            // Waves run 5, 10, 15 and 20 ticks after the arrival task, each at the player's
            // position at that moment, so they follow a player who walks away.
            for (int wave = 1; wave <= 4; wave++) {
                // A per-iteration copy, because the lambda needs an effectively final value.
                final int w = wave;
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (player.isOnline()) {
                        scintille(player.getLocation(), tema, w);
                    }
                }, wave * 5L);
            }
        }, 1L);
    }

    /** Scoppio di particelle nel colore del tema. */
    private void scoppio(Location al, String tema, boolean arrivo) {
        World w = al.getWorld();
        if (w == null) {
            return;
        }
        // Burst centred one block above the point, at about body height.
        Location c = al.clone().add(0, 1.0, 0);
        switch (tema) {
            case "portal" -> {
                w.spawnParticle(Particle.PORTAL, c, 60, 0.4, 0.8, 0.4, 0.8);
                w.spawnParticle(Particle.DUST, c, 30, 0.5, 0.8, 0.5, 0,
                        new Particle.DustOptions(VIOLA, 1.4f));
            }
            case "stars" -> {
                w.spawnParticle(Particle.END_ROD, c, 30, 0.3, 0.9, 0.3, 0.06);
                w.spawnParticle(Particle.FIREWORK, c, 20, 0.4, 0.6, 0.4, 0.08);
            }
            default -> {
                w.spawnParticle(Particle.DUST, c, 40, 0.5, 0.9, 0.5, 0,
                        new Particle.DustOptions(ORO, 1.5f));
                w.spawnParticle(Particle.DUST, c, 20, 0.5, 0.9, 0.5, 0,
                        new Particle.DustOptions(AZZURRO, 1.3f));
                w.spawnParticle(Particle.WAX_ON, c, 15, 0.4, 0.7, 0.4, 0.5);
            }
        }
        if (arrivo) { // piccola nuvola di polvere all'atterraggio
            w.spawnParticle(Particle.CLOUD, al.clone().add(0, 0.1, 0), 12, 0.5, 0.05, 0.5, 0.02);
        }
    }

    /** Una delle ondate di scintille dopo l'atterraggio, più rada a ogni ondata. */
    private void scintille(Location base, String tema, int ondata) {
        World w = base.getWorld();
        if (w == null) {
            return;
        }
        double quota = 1.0;
        double r = 0.5;
        Location c = base.clone().add(0, quota, 0);
        Particle p = switch (tema) {
            case "portal" -> Particle.REVERSE_PORTAL;
            case "stars" -> Particle.END_ROD;
            default -> Particle.WAX_ON;
        };
        // The count thins with each wave: wave 1 gives 7 particles and wave 4 gives 4, spread 0.5
        // horizontally and 0.7 vertically.
        w.spawnParticle(p, c, 8 - ondata, r, 0.7, r, 0.02);
    }

    /**
     * Annulla una carica in corso.
     *
     * @return il valore da riprovare della carica, o null se non ce n'era una
     */
    String annullato(Player player) {
        Carica c = attive.get(player.getUniqueId());
        if (c == null) {
            return null;
        }
        // Read before ferma removes the entry.
        String riprova = c.riprova;
        // Passing true shows the smoke and the extinguish sound of a cancelled charge.
        ferma(player.getUniqueId(), true);
        return riprova;
    }

    private void ferma(UUID id, boolean effetto) {
        // Removing first makes repeated calls harmless; a second call finds nothing and returns.
        Carica c = attive.remove(id);
        if (c == null) {
            return;
        }
        if (c.task != null) {
            c.task.cancel();
        }
        if (c.scritta != null) {
            c.scritta.remove();
        }
        // The cancel puff follows the same effects-enabled and hidden-player rules as the rest,
        // adding smoke at the destination when it can be computed and is loaded.
        if (effetto && plugin.cfg.effetti && c.player.isOnline() && !nascosto(c.player)) {
            Location punto = c.player.getLocation();
            punto.getWorld().spawnParticle(Particle.SMOKE, punto.clone().add(0, 1, 0), 20, 0.4, 0.6, 0.4, 0.01);
            punto.getWorld().playSound(punto, Sound.BLOCK_FIRE_EXTINGUISH, (float) (plugin.cfg.volume * 0.5), 1.4f);
            Location al = dove(c);
            if (al != null && al.getWorld() != null && al.isChunkLoaded()) {
                al.getWorld().spawnParticle(Particle.SMOKE, al.clone().add(0, 0.3, 0), 12, 0.5, 0.1, 0.5, 0.01);
            }
        }
    }

    /**
     * Any runtime exception from the supplier becomes null, and every caller treats null as no
     * destination.
     */
    private static Location dove(Carica c) {
        try {
            return c.arrivo.get();
        } catch (RuntimeException e) { // arrivo non calcolabile
            return null;
        }
    }

    /** Spettatori e giocatori con metadato "vanished": nessun effetto. */
    static boolean nascosto(Player player) {
        if (player.getGameMode() == GameMode.SPECTATOR) {
            return true;
        }
        // Any single true value under the "vanished" key is enough to hide the player.
        for (MetadataValue v : player.getMetadata("vanished")) {
            if (v.asBoolean()) {
                return true;
            }
        }
        return false;
    }

    void fermaTutti() {
        // Iterates over a copy because ferma removes entries from attive during the loop.
        for (UUID id : List.copyOf(attive.keySet())) {
            ferma(id, false);
        }
    }

    /** Suoni per tema e fase, da gestire qui in un punto solo. */
    private void suona(Location at, String tema, String fase) {
        World w = at.getWorld();
        if (w == null) {
            return;
        }
        float vol = (float) plugin.cfg.volume;
        // Key is theme and phase joined by a colon; the phases used here are start, hum, jump and
        // arrive, and an unmatched key plays nothing.
        switch (tema + ":" + fase) {
            case "portal:start" -> w.playSound(at, Sound.BLOCK_PORTAL_TRIGGER, vol * 0.35f, 1.6f);
            case "portal:hum" -> w.playSound(at, Sound.BLOCK_PORTAL_AMBIENT, vol * 0.4f, 1.3f);
            case "portal:jump" -> w.playSound(at, Sound.ENTITY_ENDERMAN_TELEPORT, vol, 0.9f);
            case "portal:arrive" -> w.playSound(at, Sound.ENTITY_ENDERMAN_TELEPORT, vol, 1.2f);
            case "stars:start" -> w.playSound(at, Sound.BLOCK_BEACON_ACTIVATE, vol * 0.5f, 1.8f);
            case "stars:hum" -> w.playSound(at, Sound.BLOCK_AMETHYST_BLOCK_CHIME, vol, 1.6f);
            case "stars:jump" -> w.playSound(at, Sound.ENTITY_FIREWORK_ROCKET_TWINKLE, vol, 1.2f);
            case "stars:arrive" -> w.playSound(at, Sound.ENTITY_PLAYER_LEVELUP, vol * 0.6f, 1.8f);
            case "nautilus:start" -> w.playSound(at, Sound.BLOCK_CONDUIT_ACTIVATE, vol * 0.6f, 1.4f);
            case "nautilus:hum" -> w.playSound(at, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, vol, 1.2f);
            case "nautilus:jump" -> w.playSound(at, Sound.ITEM_TRIDENT_RIPTIDE_1, vol, 1.3f);
            case "nautilus:arrive" -> w.playSound(at, Sound.BLOCK_CONDUIT_DEACTIVATE, vol * 0.7f, 1.8f);
            default -> {
            }
        }
    }

    /**
     * Dust colours shared by the particle methods, as RGB.
     */
    private static final Color ORO = Color.fromRGB(255, 196, 64);
    private static final Color AZZURRO = Color.fromRGB(90, 220, 255);
    private static final Color VIOLA = Color.fromRGB(150, 60, 230);
    private static final Color LILLA = Color.fromRGB(210, 150, 255);
    private static final Color BIANCO = Color.fromRGB(255, 255, 240);
}
