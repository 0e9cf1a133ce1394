package it.f66.atheris;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Le richieste di teletrasporto: annuncio, pannello, risposte, annullamento e anti-spam. */
class RichiesteTest extends BancoEss {

    static final String PANNELLO = "Player1: dialog \"Request\"";
    /** Niente silenzio e un tetto alto: le richieste ripetute arrivano tutte. */
    static final String LIBERO = "requests:\n  anti-spam:\n    quiet-seconds: 0\n    max-tpa: 20\n";

    /** Lavoro 13: il pannello si apre da sé solo a chi è fermo, non ferito da poco, senza finestre aperte e non a terra. */
    @Test
    void pannelloSiApreDaSolo() {
        file("plugins/Atheris/config.yml", LIBERO);
        avvia();
        entra("Player1");
        entra("Player2", "essentials.tpa");
        String tpa = "say Player2 /tpa Player1";
        // fermo e senza niente aperto: subito
        contiene(fai(tpa), PANNELLO, "Player2 asks to teleport to you.");
        fai("close Player1");

        // camminando no; fermo da still-seconds sì, a un giro successivo
        manca(fai("move Player1 1 0 0", tpa, "wait 20", "move Player1 1 0 0", "wait 30"), PANNELLO);
        contiene(fai("wait 20"), PANNELLO);
        fai("close Player1");

        // appena ferito no, finché non passano combat-seconds (10 s)
        manca(fai("hurt Player1", tpa, "wait 150"), PANNELLO);
        contiene(fai("wait 60"), PANNELLO);
        fai("close Player1");

        // con una cassa aperta no; chiusa, al giro dopo sì
        giocatore("Player1").openInventory(Bukkit.createInventory(null, 27, Component.text("Baule")));
        manca(fai(tpa, "wait 60"), PANNELLO);
        contiene(fai("close Player1", "wait 10"), PANNELLO);
        fai("close Player1");

        // a terra (Assedio) mai
        giocatore("Player1").getPersistentDataContainer()
                .set(NamespacedKey.fromString("assedio:a-terra"), PersistentDataType.BOOLEAN, true);
        manca(fai(tpa, "wait 100"), PANNELLO);
    }

    /** Lavoro 13: la riga in chat coi bottoni, la stella che brilla, il pannello e le risposte. */
    @Test
    void richiestaInChatEPannello() {
        file("plugins/Atheris/config.yml", LIBERO);
        avvia();
        entra("Player1", "essentials.tpaccept", "essentials.tpdeny");
        entra("Player2", "essentials.tpa", "essentials.tpahere");
        fai("move Player1 1 0 0");
        String out = fai("say Player2 /tpa Player1");
        contiene(out, "Player1: ❗ Player2 wants to teleport to you. [1][Yes] [2][No] [3][Open]");
        manca(out, PANNELLO);
        contiene(fai("inv Player1"), "*glint*");
        // [Yes] in chat esegue /tpaccept
        contiene(link(out, "Player1", "Yes"), "Player1: Teleport request accepted.", "Player1: ✔ Accepted.");

        // risposta data altrove (/tpaccept scritto a mano): il pannello aperto si chiude
        fai("wait 100", "move Player1 1 0 0");
        out = fai("say Player2 /tpahere Player1");
        contiene(link(out, "Player1", "Open"), PANNELLO, "Player2 asks you to teleport to them.");
        contiene(fai("say Player1 /tpaccept"), "Player1: dialog closed", "Player1: Teleport request accepted.");

        // dal pannello, un tpahere accettato chiude il pannello e lo conferma in chat
        fai("wait 100", "move Player1 1 0 0");
        link(fai("say Player2 /tpahere Player1"), "Player1", "Open");
        out = fai("button Player1 1");
        contiene(out, "Player1: dialog closed", "Player1: Teleport request accepted.", "Player1: ✔ Accepted.");
        manca(out, "Player1: dialog \"Menu\"");

        // dal pannello, «No» esegue /tpdeny e lo conferma lì, senza chat
        fai("wait 100", "move Player1 1 0 0");
        contiene(link(fai("say Player2 /tpa Player1"), "Player1", "Open"), PANNELLO, "[1] ✔ Yes", "[2] No");
        out = fai("button Player1 2");
        contiene(out, "Player1: Teleport request denied.", "Player2: Player1 denied your teleport request.",
                "Player1: dialog \"Menu\"", "Declined.");
        manca(out, "Player1: ✔");
        manca(fai("close Player1", "inv Player1"), "*glint*");
    }

    /** Lavoro 14: annullare un teletrasporto mandato, dalla chat, dal menu, dalla schermata e a mano. */
    @Test
    void annullareUnInvio() {
        file("plugins/Atheris/config.yml", LIBERO);
        avvia();
        entra("Player1", "essentials.tpaccept");
        entra("Player2", "essentials.tpa", "essentials.tpacancel");
        String tpa = "say Player2 /tpa Player1";
        // dopo l'invio: bottone in chat e barra; dal menu si annulla e il pannello dell'altro si chiude
        fai("move Player1 1 0 0");
        String out = fai(tpa, "wait 10");
        contiene(out, "Player2: Teleport request sent to Player1. [1][✋ Cancel]",
                "Player2: action bar: Right-click the star to cancel the teleport (5 s)");
        link(out, "Player1", "Open");
        contiene(fai("say Player2 /atheris"), "10: BARRIER \"✋ Cancel request to Player1\" (5 s left)");
        out = clic("Player2", 10);
        contiene(out, "Player2: Cancelled 1 teleport request.", "Player1: Player2 cancelled the teleport request.",
                "Player1: dialog closed", "Teleport request to Player1 cancelled.");

        // la schermata dopo l'invio dal menu: Teletrasporto, «Go to a player», Player1
        fai("close Player2", "say Player2 /atheris");
        clic("Player2", 10);
        clic("Player2", 10);
        out = clic("Player2", 10);
        contiene(out, "Request sent to Player1. Wait for their answer.", "[1] ✋ Cancel (5)");
        contiene(fai("button Player2 1"), "Player2: Cancelled 1 teleport request.");

        // /tpacancel scritto a mano: si toglie l'offerta e la richiesta dallo schermo dell'altro
        fai("close Player2", "move Player1 1 0 0");
        out = fai(tpa);
        link(out, "Player1", "Open");
        contiene(fai("say Player2 /tpacancel"), "Player1: dialog closed");
        contiene(link(out, "Player2", "✋ Cancel"), "Too late: the teleport can no longer be cancelled.");

        // accettato e in attesa: il bottone ferma il salto
        out = fai(tpa, "say Player1 /tpaccept", "wait 20");
        contiene(out, "Player2: Teleportation will commence in 3 seconds.");
        contiene(link(out, "Player2", "✋ Cancel"), "Player2: action bar: Teleport cancelled");
        out = fai("wait 80");
        contiene(out, "Player2: The teleport was cancelled.");
        manca(out, "Player2: teleported");

        // chi si muove durante l'attesa perde il salto e può riprovare
        out = fai(tpa, "say Player1 /tpaccept", "wait 20", "move Player2 2 0 0");
        contiene(out, "Player2: Pending teleportation request cancelled.",
                "Player2: You moved, so the teleport was cancelled. [", "Player2: action bar: You moved: teleport cancelled");
        contiene(link(out, "Player2", "Try again"), "Player1: ❗ Player2 wants to teleport to you.");
    }

    /**
     * Finestre a tempo vero: l'offerta di annullare scade, la stessa notizia dallo stesso mittente
     * tace per quiet-seconds, e dopo un «no» lo stesso mittente aspetta after-no-seconds.
     */
    @Test
    void scadenzaSilenzioEPausaDopoNo() {
        file("plugins/Atheris/config.yml", "requests:\n  anti-spam:\n    quiet-seconds: 1\n    after-no-seconds: 1\n"
                + "    max-tpa: 20\nteleport:\n  quick-cancel-seconds: 1\n");
        avvia();
        entra("Player1", "essentials.tpa", "essentials.tpdeny");
        entra("Player2", "essentials.tpa", "essentials.tpacancel");
        entra("Player3");
        String tpa = "say Player2 /tpa Player1";
        fai("move Player1 1 0 0");
        contiene(fai(tpa), "Player1: ❗ Player2 wants to teleport to you.");
        String out = fai(tpa, "wait 50");
        contiene(out, "Player1: Player2 has requested to teleport to you.");
        manca(out, "Player1: ❗", PANNELLO);
        contiene(fai("say Player1 /atheris"), "10: BELL \"❗ Player2 wants to teleport to you.\"");

        // il «no» ferma solo chi ha chiesto, verso chi ha detto no
        fai("close Player1", "say Player1 /tpdeny");
        out = fai(tpa);
        contiene(out, "Player2: Player1 just said no. Wait 1 s before asking again.");
        manca(out, "Player1: Player2 has requested");
        contiene(fai("say Player1 /tpa Player2"), "Player2: ❗ Player1 wants to teleport to you.");

        String invio = fai("say Player2 /tpa Player3", "wait 10");
        contiene(invio, "Player2: action bar: Right-click the star to cancel the teleport (1 s)");
        dorme(1100);
        contiene(link(invio, "Player2", "✋ Cancel"), "Too late: the teleport can no longer be cancelled.");
        manca(fai("wait 20"), "Right-click the star to cancel");
        contiene(fai(tpa), "Player1: ❗ Player2 wants to teleport to you.");
    }

    /** Al più max-tpa richieste verso la stessa persona nella finestra; lo staff non ha limiti. */
    @Test
    void massimoNellaFinestra() {
        file("plugins/Atheris/config.yml", "requests:\n  anti-spam:\n    max-tpa: 2\n");
        avvia();
        entra("Player1");
        entra("Player2", "essentials.tpa");
        entra("Player3", "op");
        String tpa = "say Player2 /tpa Player1";
        fai(tpa, tpa);
        String out = fai(tpa);
        contiene(out, "Player2: Too many requests to Player1. Wait 300 s.");
        manca(out, "Player1:", "Player2: Request sent");
        // dal menu il rifiuto arriva sulla schermata dopo l'invio
        fai("say Player2 /atheris");
        clic("Player2", 10);
        clic("Player2", 10);
        contiene(clic("Player2", 10), "Player2: dialog \"Can't do that\"", "Too many requests to Player1. Wait 300 s.");
        // /tpaall non passa dall'anti-spam; lo staff non ha limiti
        fai("close Player2", "perm Player2 essentials.tpaall");
        contiene(fai("say Player2 /tpaall"), "Player1: ❗ Player2 wants you to teleport to them.");
        for (int i = 0; i < 3; i++) contiene(fai("say Player3 /tpa Player1"), "Player3: Request sent to Player1.");
    }
}
