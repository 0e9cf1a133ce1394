/*
 * Builds Cfg straight from YAML text, with no server running. Checks how it clamps out-of-range
 * values and turns seconds and minutes into milliseconds or ticks.
 */
package it.f66.atheris;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Le regole di Cfg: i valori fuori misura della config sono riportati nei limiti. */
class CfgTest {

    /**
     * loadFromString rejects malformed YAML with an exception, hence the throws clause.
     */
    private static Cfg cfg(String testo) throws Exception {
        YamlConfiguration c = new YamlConfiguration();
        c.loadFromString(testo);
        return new Cfg(c);
    }

    @Test
    void valoriFuoriMisuraRiportatiNeiLimiti() throws Exception {
        // Every value here is zero or negative, to reach the lower bound of each setting.
        Cfg c = cfg("""
                star: {slot: 0}
                sounds: {volume: -1}
                quick: {max: 0, anti-spam: {pause-seconds: -4, click-filter-seconds: -1, kick-after: 0}}
                players: {list-max: 0, max-favorites: -3}
                teleport: {quick-cancel-seconds: -2, effects: {min-delay-seconds: -1.5, max-at-once: 0}}
                requests:
                  anti-spam: {quiet-seconds: -5, window-minutes: 0, max-tpa: 0, after-no-seconds: -1}
                """);
        // Slot 0 gives the same index as slot 1 does below.
        assertEquals(0, c.casellaStella);
        assertEquals(0.0, c.volume);
        // Counts such as quick.max, kick-after and max-tpa are raised to 1, while times and the
        // volume stop at 0.
        assertEquals(1, c.maxRapidi);
        assertEquals(0, c.rapidiPausaMs);
        assertEquals(0, c.rapidiFiltroMs);
        assertEquals(1, c.rapidiCacciata);
        assertEquals(1, c.maxElenco);
        assertEquals(1, c.maxPreferiti);
        assertEquals(0, c.annullaSecondi);
        assertEquals(0.0, c.anticipo);
        assertEquals(1, c.maxEffetti);
        assertEquals(0, c.spamSilenzioMs);
        // La finestra è di almeno un minuto
        assertEquals(60_000L, c.spamFinestraMs);
        assertEquals(1, c.spamMaxTpa);
        assertEquals(0, c.spamDopoNoMs);

        // Valori normali e alti; la casella si conta da 1 nella config, da 0 nell'inventario
        Cfg prima = cfg("star: {slot: 1}\nsounds: {volume: 0.5}\nquick: {max: 28}");
        assertEquals(0, prima.casellaStella);
        assertEquals(0.5, prima.volume);
        assertEquals(28, prima.maxRapidi);

        Cfg alta = cfg("""
                star: {slot: 12}
                sounds: {volume: 5}
                quick: {max: 99, anti-spam: {pause-seconds: 10}}
                requests:
                  still-seconds: 2.5
                  combat-seconds: 10
                  anti-spam: {quiet-seconds: 3, window-minutes: 5}
                """);
        // Slot 12 is lowered to the last hotbar place, index 8; the volume is capped at 2.0 and
        // quick.max at 28.
        assertEquals(8, alta.casellaStella);
        assertEquals(2.0, alta.volume);
        assertEquals(28, alta.maxRapidi);
        assertEquals(10_000L, alta.rapidiPausaMs);
        // Seconds become ticks at 20 per second: 2.5 s gives 50, and 10 s on the next line gives
        // 200.
        assertEquals(50, alta.fermoTick);
        assertEquals(200, alta.lottaTick);
        assertEquals(3_000L, alta.spamSilenzioMs);
        // Minutes become milliseconds: 5 minutes give 300 000.
        assertEquals(300_000L, alta.spamFinestraMs);
    }
}
