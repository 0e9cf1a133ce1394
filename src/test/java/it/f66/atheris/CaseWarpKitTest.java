package it.f66.atheris;

import org.junit.jupiter.api.Test;

/** Lavori 10, 11, 12: le pagine di case, warp e kit di Essentials. */
class CaseWarpKitTest extends BancoEss {

    /** Apre il menu e la sua prima pagina (Casa, o Warp). */
    String primaPagina(String chi) {
        fai("close " + chi, "say " + chi + " /atheris");
        return clic(chi, 10);
    }

    @Test
    void leCase() {
        avvia();
        entra("Player1", "essentials.home", "essentials.sethome", "essentials.delhome");
        // nessuna casa: si mette dove si sta, senza domande
        contiene(primaPagina("Player1"), "10: COMPASS \"Set home here\"");
        contiene(clic("Player1", 10), "Player1: Home home set.", "| Home saved.");
        // una casa: andarci e spostarla (con conferma)
        fai("move Player1 5 0 0");
        contiene(primaPagina("Player1"), "10: RED_BED \"Go home\"", "11: COMPASS \"Move home here\"", "12: LAVA_BUCKET \"Delete home\"");
        contiene(clic("Player1", 10), "Player1: Teleportation will commence in 3 seconds.");
        contiene(fai("wait 80"), "Player1: teleported to world 0.5 64.0 0.5");
        fai("move Player1 5 0 0");
        primaPagina("Player1");
        contiene(clic("Player1", 11), "| Move your home to where you stand?");
        contiene(fai("button Player1 1"), "Player1: Home home set.", "| Home saved.");
        fai("move Player1 -5 0 0", "say Player1 /home", "wait 80");
        contiene(fai("inv Player1", "say Player1 /sethome base"), "Player1: Home base set.");

        // più case: una voce per casa e «New home» per nome, una parola, chiedendo prima di sovrascrivere
        fai("move Player1 0 0 3");
        contiene(primaPagina("Player1"), "10: RED_BED \"Home\"", "11: RED_BED \"Base\"", "12: COMPASS \"New home\"");
        contiene(clic("Player1", 12), "dialog \"New home\"", "input 1 (c0): Home name");
        contiene(fai("button Player1 1 two words"), "Use a single word, without spaces.");
        contiene(fai("button Player1 1", "button Player1 1 BASE"), "| A home named BASE already exists. Move it here?");
        contiene(fai("button Player1 1"), "Player1: Home base set.", "| Home saved.");
        primaPagina("Player1");
        clic("Player1", 12);
        contiene(fai("button Player1 1 cave"), "Player1: Home cave set.", "| Home saved.");
        // la scheda di una casa: cancellarla con conferma
        primaPagina("Player1");
        contiene(clic("Player1", 11), "chest \"Base\"", "\"Go home\"", "\"Move home here\"", "\"Delete home\"");
        contiene(clic("Player1", 12), "| Delete this home for good?");
        contiene(fai("button Player1 1"), "Player1: Home base has been removed.", "| Home deleted.");
        String out = primaPagina("Player1");
        contiene(out, "\"Cave\"");
        manca(out, "\"Base\"");
    }

    @Test
    void warpEKit() {
        file("plugins/Essentials/config.yml", "per-warp-permission: true\n");
        file("plugins/Atheris/warp-icons.yml", "icons:\n  spawn:\n    icon: NETHER_STAR\n");
        avvia();
        entra("Player1", "op");
        fai("say Player1 /setwarp spawn", "move Player1 9 0 0", "say Player1 /setwarp arena", "say Player1 /setwarp secret");
        entra("Player2", "essentials.warp", "essentials.warps.spawn", "essentials.warps.arena", "essentials.kit",
                "essentials.kits.tools", "essentials.kits.food");
        // solo i warp permessi, in ordine, con le icone; elenco o cassa a scelta
        String out = primaPagina("Player2");
        contiene(out, "chest \"Warps\"", "10: FILLED_MAP \"Arena\"", "11: NETHER_STAR \"Spawn\"", "12: OAK_SIGN \"Show as list\"");
        manca(out, "Secret");
        out = clic("Player2", 12);
        contiene(out, "dialog \"Warps\"", "[1] Arena", "[2] Spawn", "[3] Show as chest");
        contiene(fai("button Player2 3"), "12: OAK_SIGN \"Show as list\"");
        contiene(clic("Player2", 10), "Player2: Teleportation will commence in 3 seconds.");
        contiene(fai("wait 80"), "Player2: teleported to world 9.5 64.0 0.5");

        // i kit: pronti, poi in attesa o usati; la scheda col contenuto, l'attesa e «Take it»
        fai("close Player2", "say Player2 /atheris");
        out = clic("Player2", 11);
        contiene(out, "10: CHEST \"Kit Tools\" (Ready)", "11: CHEST \"Kit Food\" (Ready)");
        out = clic("Player2", 10);
        contiene(out, "dialog \"Kit Tools\"", "This kit holds:", "• 1 × stone pickaxe", "• 16 × torch",
                "Available every 10 min.", "[1] ✔ Take it");
        contiene(fai("button Player2 1"), "Player2: Received kit tools.", "| You received kit Tools.");
        fai("close Player2", "say Player2 /kit food", "say Player2 /atheris");
        out = clic("Player2", 11);
        contiene(out, "10: CHEST \"Kit Tools\" (Ready in 10 min)", "11: CHEST \"Kit Food\" (Already used)");
        contiene(clic("Player2", 11), "• 8 × bread", "Already used");
        contiene(fai("inv Player2"), "STONE_PICKAXE", "TORCH x16", "BREAD x8");
    }
}
