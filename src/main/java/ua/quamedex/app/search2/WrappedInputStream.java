/*
 * An abstract InputStream base that keeps a wrapped stream and an int limit for subclasses.
 * release() marks an inner LeadingZeroSkipStream as finished and then calls its checkEnd(). For
 * any other inner type, release() does nothing.
 */
package ua.quamedex.app.search2;

import java.io.InputStream;

/**
 * Abstract class extends InputStream to create wrapper for input stream
 * 
 *
 */
public abstract class WrappedInputStream extends InputStream {

	
	public final InputStream inner;
	public final int limit;

	public WrappedInputStream(InputStream inner, int limit) {
		this.inner = inner;
		this.limit = limit;
	}

    public final void release() {
        if (inner instanceof LeadingZeroSkipStream) {
        	LeadingZeroSkipStream skip = (LeadingZeroSkipStream) inner;
        	skip.finished = true;
        	skip.checkEnd();
        }
    }
}
