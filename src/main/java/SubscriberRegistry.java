import java.util.Vector;

/**
 * A shared list of subscribers with no duplicates. Every change happens under lock.
 */
public class SubscriberRegistry
{
	private final static Object lock = new Object();
	private static Vector entries;
	private static int slotCount = 1;

	private SubscriberRegistry() { }

	public static boolean register(TouchRegion e)
	{
		boolean subscribed = false;

		if (e != null)
		{
			synchronized (lock)
			{
				if (entries == null)
				{
					entries = new Vector();
				}

				if (entries.indexOf(e) < 0)
				{
					entries.addElement(e);
					subscribed = true;
					// The flag arrays are sized to slotCount when the subscriber registers.
					e.pointersInside = new boolean[slotCount];
					if (e.type == 1)
					{
						e.pointersDown = new boolean[slotCount];
					}
				}	
			}
		}
		return subscribed;
	}

	public static int unregister(byte dscrid)
	{
		int num = 0;

		// Takes ids in [-64, 63], or 127. An id of 0 clears every subscriber without resetting
		// their flags.
		if ((dscrid != 0)&&(dscrid < 64)&&(dscrid >= -64)||(dscrid == 0)||(dscrid == 127))
		{
			synchronized (lock)
			{
				if (entries != null)
				{
					if (dscrid != 0)
					{
						int l = entries.size();
						for (int i = 0; i < l; i++)
						{
							TouchRegion e = ((TouchRegion) entries.elementAt(i));
							if (e.group == dscrid)
							{
								entries.removeElementAt(i);
								e.pointersInside = null;
								e.pointersDown = null;
								// Steps back after removing so the element that shifted into slot
								// i is checked too.
								i--;l--;
								num++;
							}
						}
					} 
					else
					{
						entries = null;
					}
				}
			}
		}
		return num;
	}

}
