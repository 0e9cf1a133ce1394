// Stand-in for Cumulus's org.geysermc.cumulus.util.FormImage: the image of a form button.
package org.geysermc.cumulus.util;

public record FormImage(Type type, String data) {
    public enum Type { PATH }
}
