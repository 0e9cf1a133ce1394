/*
 * Checks how Atheris reacts to other plugins started with it. Under AuthMe, a request's chat
 * notice still arrives before login, but no dialog opens until the player logs in. With MMS, Dio,
 * Backrooms and Assedio, the reasons and states those plugins report gray out menu entries or make
 * conditional ones appear.
 */
package it.f66.atheris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Gli altri plugin: il login di AuthMe, i motivi e lo stato di MMS, Dio, Backrooms e Assedio. */
class AltriTest extends Banco {

    @Test
    void ilMenuAspettaIlLogin() {
        avvia("--with", "AuthMe");
        // prima del login né il menu né il pannello della richiesta
        String t = fai("join Player1", "join Player2", "op Player2", "wait 60", "say Player1 /atheris", "wait 5",
                "say Player2 /tpa Player1", "wait 30");
        contiene(t, "Player1: ❗ Player2 wants to teleport to you.");
        // The whole output is scanned, so neither the menu asked for with /atheris nor the request
        // panel may have opened for Player1.
        assertFalse(t.contains("Player1: dialog"), t);
        contiene(fai("say Player1 /login segreta", "say Player1 /atheris", "wait 5"), "Successful login!",
                "Player1: dialog \"Welcome\"");
    }

    @Test
    void motiviEStatoDegliAltri() {
        // Written before avvia so this page is loaded at start: the first entry has no condition,
        // the second needs in-backrooms or in-limbo, the third needs downed.
        file("plugins/Atheris/menu.yml", """
                menu-version: 99
                main: [p]
                pages:
                  p:
                    title: P
                    entries:
                      - {text: "Prega {cult}", command: dio prega}
                      - {text: Sotto, command: dio sotto, when: [in-backrooms, in-limbo]}
                      - {text: Rialzati, command: dio su, when: downed}
                """);
        avvia("--with", "MMS", "--with", "Dio", "--with", "Backrooms", "--with", "Assedio");
        fai("dio state Player1 cult Sole", "dio state Player1 in-backrooms false", "backrooms state Player1 in-backrooms true",
                "mms reason Player1 \"dio prega\" Senza campo", "dio reason Player1 dio Il dio dorme");
        // Button 2 on the Welcome intro dismisses it for good, so the later /atheris opens the
        // menu straight away.
        fai("join Player1", "wait 60", "say Player1 /atheris", "wait 5", "button Player1 2", "wait 5",
                "assedio limbo Player1 on", "assedio down Player1");
        Player p = giocatore("Player1");
        // il motivo di MMS viene prima di quello di Dio; lo stato di Backrooms e di Assedio apre le voci
        String t = fai("say Player1 /atheris", "wait 5", "click Player1 10", "wait 5");
        // Dio's reason is set on plain "dio" yet shows on "dio sotto"; on "dio prega" the MMS
        // reason is shown instead.
        contiene(t, "10: GRAY_DYE \"📵 Prega Sole\" (Senza campo)", "11: GRAY_DYE \"📵 Sotto\" (Il dio dorme)",
                "12: GRAY_DYE \"📵 Rialzati\"");
        // Giving a reason command no text clears that plugin's reason.
        fai("mms reason Player1 \"dio prega\"", "dio reason Player1 dio", "backrooms reason Player1 \"dio su\" Buio");
        assertEquals("Buio", atheris().altri.perche(p, "dio su"));
        assertEquals(List.of("Prega Sole", "Sotto", "Rialzati"), MenuTest.testi(atheris().menu.pagina(p, "p")));
        fai("assedio limbo Player1 off", "assedio up Player1");
        assertEquals(List.of("Prega Sole"), MenuTest.testi(atheris().menu.pagina(p, "p")));
    }
}
