// Stand-in for Bukkit's org.bukkit.configuration.InvalidConfigurationException.
package org.bukkit.configuration;

/**
 * Only the message-and-cause constructor exists here, while Bukkit also has ones with no argument,
 * just a message or just a cause.
 */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String messaggio, Throwable causa) { super(messaggio, causa); }
}
