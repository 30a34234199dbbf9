/*
 * Serializable hook with two decorate overloads, each taking an IO context and a Writer or
 * OutputStream and returning the same kind.
 */
package unnamed;

import com.fasterxml.jackson.core.io.IOContext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;

public abstract class StreamDecorator
		implements Serializable {

	public abstract Writer decorate(
			IOContext context,
			Writer writer)
			throws IOException;

	public abstract OutputStream decorate(
			IOContext context,
			OutputStream stream)
			throws IOException;

}
