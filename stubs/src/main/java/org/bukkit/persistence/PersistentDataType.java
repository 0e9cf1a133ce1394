// Stand-in for Bukkit's org.bukkit.persistence.PersistentDataType: the kinds of value kept in persistent data.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Byte, Boolean> BOOLEAN = new PersistentDataType<>(Boolean.class);

    private final Class<C> tipo;

    private PersistentDataType(Class<C> tipo) { this.tipo = tipo; }

    public Class<C> getComplexType() { return tipo; }
}
