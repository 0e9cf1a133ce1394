package it.f66.atheris;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.junit.jupiter.api.Test;

/** Lavoro 15: gli effetti del teletrasporto, col tema predefinito e un altro, e niente per chi non si vede. */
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

        // un altro tema scelto nelle impostazioni (stelle): altre particelle
        fai("say Player1 /atheris", "click Player1 12", "wait 1", "click Player1 15", "wait 1", "close Player1");
        contiene(aCasa(), "END_ROD");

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
