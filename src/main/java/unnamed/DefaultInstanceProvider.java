package unnamed;

public interface DefaultInstanceProvider {
  /**
   * Implementations return the default instance of their type.
   */
  s47 getDefaultInstanceForType();
}
