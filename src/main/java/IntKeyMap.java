/**
 * Minimal map keyed by {@code int}.
 */
public class IntKeyMap {

  private HashEntry[] buckets;

  /** Returns the value mapped to {@code key}, or null when absent. */
  public Object get(int key) {
    HashEntry[] entries = buckets;
    // Masking the sign bit keeps the bucket index non-negative for negative keys.
    HashEntry entry = entries[(key & Integer.MAX_VALUE) % entries.length];
    while (entry != null) {
      if (entry.key == key) {
        return entry.value;
      }
      entry = entry.next;
    }

    return null;
  }
}
