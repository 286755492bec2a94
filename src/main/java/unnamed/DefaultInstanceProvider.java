/*
 * Lets callers obtain a protobuf MessageLite default instance without naming its concrete type.
 */
package unnamed;

import com.google.protobuf.MessageLite;

public interface DefaultInstanceProvider {
  MessageLite getDefaultInstanceForType();
}
