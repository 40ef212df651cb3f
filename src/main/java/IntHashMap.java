public class IntHashMap
{
	private HashEntry[] buckets;

	public Object find(int key)
	{
		HashEntry entry;
		// The sign bit is cleared so negative keys still give a valid bucket index.
		int index = (key & Integer.MAX_VALUE) % this.buckets.length;
		for (entry = this.buckets[index]; entry != null; entry = entry.next)
		{
			// Keys are matched by the stored key alone; the first equal entry wins.
			if (entry.key == key)
			{
				return entry.value;
			}
		}
		return null;
	}
}
