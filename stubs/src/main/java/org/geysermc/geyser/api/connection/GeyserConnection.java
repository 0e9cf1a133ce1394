// Stand-in for Geyser's org.geysermc.geyser.api.connection.GeyserConnection: one Bedrock player's connection.
package org.geysermc.geyser.api.connection;

import org.geysermc.api.util.InputMode;

public interface GeyserConnection {
    /** Chiude il form aperto, se c'è. */
    void closeForm();

    boolean hasFormOpen();

    InputMode inputMode();
}
