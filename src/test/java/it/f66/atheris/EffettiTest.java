package it.f66.atheris;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.junit.jupiter.api.Test;

/** Job 15: gli effetti del teletrasporto, coi tre temi, e niente per chi non si vede. */
class EffettiTest extends BancoEss {

    /** Torna a casa dopo un passo; il testo dell'attesa e del salto. */
    String aCasa() {
        return fai("move Player1 5 0 0", "say Player1 /home", "wait 100");
    }

    @Test
    void caricaSaltoETemi() {
        avvia();
        entra("Player1", "essentials.home", "essentials.sethome");
        fai("say Player1 /sethome");
        // Essentials senza attesa: quella minima di config (3 s), con carica, conto alla rovescia e scritta
        String out = aCasa();
        contiene(out, "Player1: Teleportation will commence in 3 seconds.",
                "Player1: action bar: Teleport in 3 s - don't move", "Player1: action bar: Teleport in 1 s",
                "text display", "Player1 is arriving...", "DUST", "WAX_ON", "sound BLOCK_CONDUIT_ACTIVATE",
                "Player1: sounds: BLOCK_NOTE_BLOCK_HAT", "Player1: teleported to world 0.5 64.0 0.5",
                "CLOUD x12", "sound ITEM_TRIDENT_RIPTIDE_1", "sound BLOCK_CONDUIT_DEACTIVATE");
        manca(out, "PORTAL", "END_ROD");

        // i temi scelti nelle impostazioni
        fai("say Player1 /atheris");
        clic("Player1", 12);
        clic("Player1", 14);
        fai("close Player1");
        out = aCasa();
        contiene(out, "PORTAL", "sound BLOCK_PORTAL_TRIGGER", "sound ENTITY_ENDERMAN_TELEPORT", "Player1: teleported");
        manca(out, "WAX_ON", "END_ROD");
        fai("say Player1 /atheris");
        clic("Player1", 12);
        clic("Player1", 15);
        fai("close Player1");
        out = aCasa();
        contiene(out, "END_ROD", "FIREWORK", "sound BLOCK_BEACON_ACTIVATE", "sound ENTITY_FIREWORK_ROCKET_TWINKLE");
        manca(out, "PORTAL", "WAX_ON");

        // spettatori e invisibili: il conto alla rovescia sì, il resto no
        Player p = giocatore("Player1");
        p.setGameMode(GameMode.SPECTATOR);
        out = aCasa();
        contiene(out, "Player1: action bar: Teleport in 3 s", "Player1: teleported");
        manca(out, "world:");
        p.setGameMode(GameMode.SURVIVAL);
        p.setMetadata("vanished", new FixedMetadataValue(atheris(), true));
        out = aCasa();
        contiene(out, "Player1: action bar: Teleport in 3 s", "Player1: teleported");
        manca(out, "world:");
    }

    /** L'attesa minima vale solo quando Essentials non ne ha una sua. */
    @Test
    void attesaDiEssentialsResta() {
        file("plugins/Essentials/config.yml", "teleport-delay: 1\n");
        avvia();
        entra("Player1", "essentials.home", "essentials.sethome");
        fai("say Player1 /sethome");
        contiene(aCasa(), "Player1: Teleportation will commence in 1 second.", "Player1: action bar: Teleport in 1 s");
    }
}
