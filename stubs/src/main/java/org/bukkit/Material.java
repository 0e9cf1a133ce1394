// Stand-in for Bukkit's org.bukkit.Material: the item kinds the plugin, its menu and the console use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR,
    AMETHYST_SHARD, ANVIL, APPLE, ARROW, BARRIER, BEACON, BELL, BLACK_STAINED_GLASS_PANE, BOOK,
    BOOKSHELF, BOW, BREAD, BUCKET, CAKE, CAMPFIRE, CHEST, CHEST_MINECART, CLOCK, COBBLESTONE, COMPARATOR, COMPASS,
    COOKED_BEEF, CRAFTING_TABLE, DIAMOND, DIAMOND_AXE, DIAMOND_CHESTPLATE, DIAMOND_HELMET,
    DIAMOND_PICKAXE, DIAMOND_SWORD, DIRT, ELYTRA, EMERALD, ENCHANTED_BOOK, ENDER_CHEST, ENDER_EYE,
    ENDER_PEARL, EXPERIENCE_BOTTLE, FEATHER, FILLED_MAP, FIREWORK_ROCKET, FURNACE, GOLD_INGOT,
    GOLDEN_APPLE, GRASS_BLOCK, GRAY_DYE, GRAY_STAINED_GLASS_PANE, GREEN_DYE, HOPPER, IRON_AXE,
    IRON_BOOTS, IRON_CHESTPLATE, IRON_HELMET, IRON_INGOT, IRON_LEGGINGS, IRON_PICKAXE, IRON_SWORD,
    LAVA_BUCKET, LEATHER_BOOTS, LEATHER_HELMET, LIGHT_BLUE_DYE, LIME_DYE, MAP, NAME_TAG, NETHER_STAR,
    OAK_BOAT, OAK_DOOR, OAK_LOG, OAK_PLANKS, OAK_SAPLING, OAK_SIGN, ORANGE_DYE, PAPER, PLAYER_HEAD,
    PURPLE_DYE, RED_BED, RED_DYE, SHIELD, SNOWBALL, SPECTRAL_ARROW, SPYGLASS, STONE, STONE_AXE,
    STONE_PICKAXE, STONE_SWORD, TORCH, TOTEM_OF_UNDYING, WATER_BUCKET, WHITE_BANNER, WHITE_BED,
    WOODEN_AXE, WOODEN_PICKAXE, WOODEN_SWORD, WRITABLE_BOOK, YELLOW_DYE;

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }

    /** Ogni materiale qui elencato, fuorché l'aria, è un oggetto. */
    public boolean isItem() { return !isAir(); }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public int getMaxStackSize() {
        String n = name();
        if (isAir()) return 0;
        if (n.endsWith("_SWORD") || n.endsWith("_AXE") || n.endsWith("_PICKAXE") || n.endsWith("_BED")
                || n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS")
                || n.endsWith("_BOOTS") || n.endsWith("_BUCKET") || n.endsWith("_BOAT")
                || this == BOW || this == ELYTRA || this == SHIELD || this == SPYGLASS || this == CAKE
                || this == TOTEM_OF_UNDYING || this == WRITABLE_BOOK || this == ENCHANTED_BOOK) return 1;
        if (n.endsWith("_SIGN") || n.endsWith("_BANNER") || this == ENDER_PEARL || this == SNOWBALL
                || this == BUCKET) return 16;
        return 64;
    }

    /** "minecraft:nether_star", "nether star", "NETHER_STAR"... null se sconosciuto. */
    public static Material matchMaterial(String nome) {
        // Null gives null here, where Bukkit throws an IllegalArgumentException. Here the text is
        // trimmed and each run of spaces or hyphens becomes one underscore; Bukkit turns
        // whitespace runs into underscores and then deletes the other non-word characters.
        if (nome == null) return null;
        String n = nome.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        n = n.replaceAll("[\\s-]+", "_");
        try { return valueOf(n); } catch (IllegalArgumentException e) { return null; }
    }
}
