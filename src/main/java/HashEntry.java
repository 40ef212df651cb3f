/**
 * Hash entry used by {@link IntKeyMap}.
 */
class HashEntry {
  /**
   * Keys are compared exactly, and entries in the same bucket are chained through next.
   */
  int key;
  Object value;
  HashEntry next;
}
