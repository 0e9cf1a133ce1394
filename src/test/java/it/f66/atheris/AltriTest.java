package it.f66.atheris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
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
        assertFalse(t.contains("Player1: dialog"), t);
        contiene(fai("say Player1 /login segreta", "say Player1 /atheris", "wait 5"), "Successful login!",
                "Player1: dialog \"Welcome\"");
    }

    @Test
    void motiviEStatoDegliAltri() {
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
        avvia(Finto.opzioni(cartella, "MMS", "Dio:dio", "Backrooms", "Assedio").toArray(String[]::new));
        Finto mms = Finto.di("MMS"), dio = Finto.di("Dio"), back = Finto.di("Backrooms");
        dio.stato.put("cult", "Sole");
        dio.stato.put("in-backrooms", false);
        back.stato.put("in-backrooms", true);
        Finto.di("Assedio").limbo = true;
        mms.motivi.put("dio prega", "Senza campo");
        dio.motivi.put("dio", "Il dio dorme");
        fai("join Player1", "wait 60", "say Player1 /atheris", "wait 5", "button Player1 2", "wait 5");
        Player p = giocatore("Player1");
        p.getPersistentDataContainer().set(NamespacedKey.fromString("assedio:a-terra"), PersistentDataType.BOOLEAN, true);
        // il motivo di MMS viene prima di quello di Dio; lo stato di Backrooms e di Assedio apre le voci
        String t = fai("say Player1 /atheris", "wait 5", "click Player1 10", "wait 5");
        contiene(t, "10: GRAY_DYE \"📵 Prega Sole\" (Senza campo)", "11: GRAY_DYE \"📵 Sotto\" (Il dio dorme)",
                "12: GRAY_DYE \"📵 Rialzati\"");
        mms.motivi.clear();
        dio.motivi.clear();
        back.motivi.put("dio su", "Buio");
        assertEquals("Buio", atheris().altri.perche(p, "dio su"));
        assertEquals(List.of("Prega Sole", "Sotto", "Rialzati"), MenuTest.testi(atheris().menu.pagina(p, "p")));
        Finto.di("Assedio").limbo = false;
        p.getPersistentDataContainer().remove(NamespacedKey.fromString("assedio:a-terra"));
        assertEquals(List.of("Prega Sole"), MenuTest.testi(atheris().menu.pagina(p, "p")));
    }
}
