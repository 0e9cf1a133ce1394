/*
 * Reads the plugin settings once, in the constructor, from a FileConfiguration into final fields.
 * Most numbers are clamped into fixed ranges. Durations are turned into ticks at 20 per second or
 * into milliseconds.
 */
package it.f66.atheris;

import org.bukkit.configuration.file.FileConfiguration;

/** Le impostazioni, lette una volta per tutte dalla configurazione. */
final class Cfg {

    final String lingua;
    final String stileJava;
    final boolean stellaJava;
    final boolean stellaBedrock;
    /** La casella (0-8) della stella Atheris. */
    final int casellaStella;
    final int fermoTick;
    final int lottaTick;
    final int maxElenco;
    final int maxPreferiti;
    final int annullaSecondi;
    final boolean effetti;
    final boolean scrittaArrivo;
    final String temaEffetto;
    final double anticipo;
    final int maxEffetti;
    final double volume;
    final long spamSilenzioMs;
    final long spamFinestraMs;
    final long spamDopoNoMs;
    final int spamMaxTpa;
    // I rapidi
    final boolean rapidi;
    final int maxRapidi;
    final int rapidiCacciata;
    final long rapidiPausaMs;
    final long rapidiFiltroMs;

    Cfg(FileConfiguration c) {
        lingua = c.getString("language");
        stileJava = c.getString("java-style");
        stellaJava = c.getBoolean("star.java-default");
        stellaBedrock = c.getBoolean("star.bedrock-default");
        // The configured slot counts from 1, so subtract 1 and then clamp to the hotbar range 0-8:
        // star.slot 5 gives 4, 0 gives 0, and 12 gives 8.
        casellaStella = Math.max(0, Math.min(8, c.getInt("star.slot") - 1));
        // Seconds times 20, rounded: 1.5 seconds gives 30 ticks and 0.04 gives 1.
        fermoTick = (int) Math.round(c.getDouble("requests.still-seconds") * 20);
        lottaTick = (int) Math.round(c.getDouble("requests.combat-seconds") * 20);
        maxElenco = Math.max(1, c.getInt("players.list-max"));
        maxPreferiti = Math.max(1, c.getInt("players.max-favorites"));
        annullaSecondi = Math.max(0, c.getInt("teleport.quick-cancel-seconds"));
        effetti = c.getBoolean("teleport.effects.enabled");
        temaEffetto = c.getString("teleport.effects.default");
        anticipo = Math.max(0.0, c.getDouble("teleport.effects.min-delay-seconds"));
        maxEffetti = Math.max(1, c.getInt("teleport.effects.max-at-once"));
        scrittaArrivo = c.getBoolean("teleport.effects.arrival-text");
        // Volume is kept between 0.0 and 2.0, so -1 becomes 0.0 and 3 becomes 2.0.
        volume = Math.max(0.0, Math.min(2.0, c.getDouble("sounds.volume")));
        spamSilenzioMs = Math.max(0, c.getLong("requests.anti-spam.quiet-seconds")) * 1000L;
        spamMaxTpa = Math.max(1, c.getInt("requests.anti-spam.max-tpa"));
        // The window is at least one minute: 0 or a negative value gives 60000 ms, and 2 gives
        // 120000 ms.
        spamFinestraMs = Math.max(1, c.getLong("requests.anti-spam.window-minutes")) * 60_000L;
        spamDopoNoMs = Math.max(0, c.getLong("requests.anti-spam.after-no-seconds")) * 1000L;
        rapidi = c.getBoolean("quick.enabled");
        // The cap of 28 equals the number of item places on one page of the Cassa grid (4 rows of
        // 7).
        maxRapidi = Math.max(1, Math.min(28, c.getInt("quick.max")));
        rapidiPausaMs = Math.max(0, c.getLong("quick.anti-spam.pause-seconds")) * 1000L;
        rapidiFiltroMs = Math.max(0, c.getLong("quick.anti-spam.click-filter-seconds")) * 1000L;
        rapidiCacciata = Math.max(1, c.getInt("quick.anti-spam.kick-after"));
    }
}
