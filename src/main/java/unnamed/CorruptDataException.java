package unnamed;

/**
 * An exception that's thrown when compressed data is corrupt.
 */
public class CorruptDataException extends org.tukaani.xz.XZIOException {
    private static final long serialVersionUID = 3L;

    /**
     * Uses a fixed message when no detail is supplied.
     */
    public CorruptDataException() {
        super("Compressed data is corrupt");
    }

    public CorruptDataException(final String s) {
        super(s);
    }
}
