package unnamed;

/**
 * The time of the last widget tap that LyraWidgetBroadcastReceiver let through, kept for the whole
 * process so that every receiver instance drops taps that come too soon after it.
 */
public final class BroadcastThrottle {
  private static long lastBroadcastTime;

  private BroadcastThrottle() {}

  public static long getLastBroadcastTime() {
    return lastBroadcastTime;
  }

  public static void setLastBroadcastTime(long time) {
    lastBroadcastTime = time;
  }
}
