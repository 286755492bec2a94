/*
 * Base checked exception whose message-taking constructors pass the message through
 * Preconditions.checkNotEmpty first, so an empty message throws; the protected no-arg form sets no
 * message.
 */
package unnamed;

import com.google.android.gms.common.internal.Preconditions;

public abstract class MessageException extends Exception {
    protected MessageException() {
    }

    public MessageException(String message) {
        super(Preconditions.checkNotEmpty(message, "Detail message must not be empty"));
    }

    public MessageException(String message, Throwable cause) {
        super(Preconditions.checkNotEmpty(message, "Detail message must not be empty"), cause);
    }
}
