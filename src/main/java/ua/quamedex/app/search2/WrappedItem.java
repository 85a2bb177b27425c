/*
 * Wraps a DisplayItem as a BaseItem and takes its string form from the wrapped item.
 */
package ua.quamedex.app.search2;

public final class WrappedItem extends BaseItem
{
	public final DisplayItem wrapped;

	public WrappedItem(DisplayItem wrapped) {
		this.wrapped = wrapped;
	}

    @Override
    public final String toString() {
        return this.wrapped.toString();
    }
}
