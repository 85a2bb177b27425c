/*
 * Extends Timed with a getter returning the item's timestamp as a long.
 */
package ua.quamedex.app.search2;

public interface TimedItem
	extends Timed
{
	public long getTimestamp();
}
