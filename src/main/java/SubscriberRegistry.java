/*
 * Keeps one lock-guarded global list of TouchRegion objects; register gives each new region
 * pointer arrays of slotCount entries, and unregister removes a group's regions and clears those
 * arrays.
 */
import java.util.Vector;

public class SubscriberRegistry
{
	private final static Object lock = new Object();
	private static Vector entries;
	private static int slotCount = 1;

	private SubscriberRegistry() { }

	public static boolean register(TouchRegion region)
	{
		boolean subscribed = false;

		if (region != null)
		{
			synchronized (lock)
			{
				if (entries == null)
				{
					entries = new Vector();
				}

				if (entries.indexOf(region) < 0)
				{
					entries.addElement(region);
					subscribed = true;
					region.pointersInside = new boolean[slotCount];
					if (region.type == 1)
					{
						region.pointersDown = new boolean[slotCount];
					}
				}	
			}
		}
		return subscribed;
	}

	public static int unregister(byte group)
	{
		int removed = 0;

		// Only groups -64..63 and 127 are handled; any other value returns 0.
		if ((group != 0)&&(group < 64)&&(group >= -64)||(group == 0)||(group == 127))
		{
			synchronized (lock)
			{
				if (entries != null)
				{
					if (group != 0)
					{
						int size = entries.size();
						for (int i = 0; i < size; i++)
						{
							TouchRegion region = ((TouchRegion) entries.elementAt(i));
							if (region.group == group)
							{
								entries.removeElementAt(i);
								region.pointersInside = null;
								region.pointersDown = null;
								// The next element has shifted into slot i, so i and size step
								// back to recheck it.
								i--;size--;
								removed++;
							}
						}
					} 
					else
					{
						// Group 0 discards the whole list without clearing the regions' arrays and
						// returns 0.
						entries = null;
					}
				}
			}
		}
		return removed;
	}

}
