// Stand-in for Geyser's org.geysermc.geyser.api.GeyserApi: the running Geyser's Bedrock players, their connections and forms.
package org.geysermc.geyser.api;

import java.util.UUID;

import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.geyser.api.connection.GeyserConnection;

public interface GeyserApi {
    /** Quella del plugin Geyser-Spigot acceso; senza, un errore. */
    static GeyserApi api() { return controfigura.geyser.Geyser.api(); }

    boolean isBedrockPlayer(UUID uuid);

    /** La connessione Bedrock del giocatore online, o null. */
    GeyserConnection connectionByUuid(UUID uuid);

    /** Costruisce il form e lo manda al giocatore Bedrock; falso se non lo è. */
    boolean sendForm(UUID uuid, FormBuilder<?, ?, ?> form);
}
