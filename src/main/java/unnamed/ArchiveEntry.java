package unnamed;

/**
 * Represents an entry of an archive.
 */
public interface ArchiveEntry {

    /**
     * Gets the name of the entry.
     *
     * @return The name of this entry.
     */
    String getName();

    /**
     * Gets extra data associated with this entry.
     *
     * @return The extra data of this entry.
     */
    byte[] getExtras();
}
