package unnamed;

/**
 * A font kept in GameData's font table; no member of it is used.
 */
public final class Font2 {
}
