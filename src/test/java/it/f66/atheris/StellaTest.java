/*
 * Drives the simulated server through Banco's command script and checks the menu star kept in
 * hotbar index 8. The star takes that slot from what was there. It cannot be dropped, swapped or
 * moved, even from a chest. It is not dropped on death and comes back on respawn. It glows while a
 * teleport request waits and is rebuilt when the client language changes. Used on an entity, it
 * blocks both use events and opens the welcome dialog only once.
 */
package it.f66.atheris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Lavoro 2: la stella del menu. */
class StellaTest extends Banco {

    @Test
    void stellaArrivaNonSiPerdeBrillaESiRifaInAltraLingua() {
        avvia();
        // The diamond is given before the wait, so the assertions below show the star ending in
        // index 8 and the diamond pushed to index 0.
        fai("join Player1", "join Player2", "op Player2", "hold Player1 8", "give Player1 DIAMOND", "wait 45");
        Player p = giocatore("Player1");
        // Nella casella 9 della config; quello che c'era va nell'inventario
        assertEquals(Material.DIAMOND, p.getInventory().getItem(0).getType());
        contiene(fai("inv Player1"), "hotbar 8: NETHER_STAR \"✦ Menu\"");

        // Each way of taking the star out of slot 8 (drop, hand swap, number-key click, pick) must
        // be reported as cancelled.
        contiene(fai("drop Player1", "swap Player1", "click Player1 8 number 0", "pick Player1 8"),
                "drop cancelled", "swap cancelled", "click 8 NUMBER_KEY cancelled", "pick 8 cancelled");
        // Né in una cassa: col tasto shift o col tasto numerico
        contiene(fai("chest Player1", "click Player1 35 shift", "click Player1 0 number 8", "close Player1"),
                "click 35 SHIFT_LEFT cancelled", "click 0 NUMBER_KEY cancelled");
        // After all those attempts the star must still sit in index 8.
        assertEquals(Material.NETHER_STAR, p.getInventory().getItem(8).getType());

        // The death output lists what falls on the ground: the diamond must be there and the star
        // must not.
        String morte = fai("die Player1");
        contiene(morte, "on the ground", "DIAMOND");
        assertFalse(morte.contains("NETHER_STAR"), morte);
        contiene(fai("respawn Player1", "wait 5", "inv Player1"), "hotbar 8: NETHER_STAR");

        // Brilla finché una richiesta aspetta
        fai("say Player2 /tpa Player1", "wait 40");
        // Player2's tpa request to Player1 is still waiting, so the star must show the enchantment
        // glint.
        contiene(fai("inv Player1"), "*glint*");
        // Pressing dialog button 2 ends the wait, so after it the glint must be gone.
        fai("button Player1 2", "wait 40");
        assertFalse(fai("inv Player1").contains("*glint*"));

        // Il client passa all'italiano: la stella si rifà
        contiene(fai("lang Player1 it_it", "wait 40", "inv Player1"), "hotbar 8: NETHER_STAR \"✦ Menu\" (Clic destro: apre");
    }

    @Test
    void usataSuUnEntitaBloccaEntrambiGliEventiEApreUnaVolta() {
        avvia();
        fai("join Player1", "wait 45", "hold Player1 8");
        // Using the held star on an entity must cancel both the at-entity and the on-entity event.
        String t = fai("use Player1 entity", "wait 5");
        contiene(t, "at Entity (cancelled)", "on Entity (cancelled)");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of "Welcome" dialogs, even when the text ends with one.
        assertEquals(1, t.split("dialog \"Welcome\"", -1).length - 1, t);
        // With bread held instead, the same use goes through; the newline right after "at Entity"
        // rules out a trailing "(cancelled)".
        contiene(fai("close Player1", "hold Player1 0", "give Player1 BREAD", "use Player1 entity"),
                "used BREAD at Entity\n", "used BREAD on Entity");
    }
}
