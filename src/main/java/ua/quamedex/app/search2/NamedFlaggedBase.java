/*
 * Abstract base that adds an immutable label and passes the explicit flag up to BaseHolder.
 */
package ua.quamedex.app.search2;

public abstract class NamedFlaggedBase extends BaseHolder {
    public final String label;

    public NamedFlaggedBase(String label, boolean isExplicit) {
        super(isExplicit);
        this.label = label;
    }
}
