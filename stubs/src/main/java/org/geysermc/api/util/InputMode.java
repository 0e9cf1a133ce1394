// Stand-in for Geyser's org.geysermc.api.util.InputMode: how a Bedrock player plays.
package org.geysermc.api.util;

public enum InputMode {
    KEYBOARD_MOUSE,
    TOUCH
}
