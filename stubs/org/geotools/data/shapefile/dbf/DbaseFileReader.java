/*
 * Stand-in for GeoTools' org.geotools.data.shapefile.dbf.DbaseFileReader: reads the rows of a
 * dBase (.dbf) file. Character fields are read as trimmed strings, numeric fields as numbers:
 * a Long when the field has no decimals, a Double otherwise; a blank number is null.
 */
package org.geotools.data.shapefile.dbf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

public class DbaseFileReader {

	private final ByteBuffer buffer;
	private final DbaseFileHeader header;
	private int nextRecord = 0;
	private final FileChannel channel;

	public DbaseFileReader(FileChannel channel, boolean useMemoryMappedBuffer) throws IOException {
		this.channel = channel;
		buffer = ByteBuffer.allocate((int) channel.size());
		while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
		}
		header = new DbaseFileHeader(buffer);
	}

	/** Closes the file. */
	public void close() throws IOException {
		channel.close();
	}

	public DbaseFileHeader getHeader() {
		return header;
	}

	public Row readRow() throws IOException {
		if (nextRecord >= header.numRecords) {
			throw new IOException("no more records");
		}
		int pos = header.headerLength + nextRecord++ * header.recordLength + 1; // after the deletion flag
		Object[] values = new Object[header.getNumFields()];
		for (int i = 0; i < values.length; i++) {
			int length = header.lengths.get(i);
			byte[] bytes = new byte[length];
			buffer.position(pos);
			buffer.get(bytes);
			pos += length;
			String text = new String(bytes, StandardCharsets.ISO_8859_1).trim();
			char type = header.types.get(i);
			if (type == 'N' || type == 'F') {
				if (text.length() == 0) {
					values[i] = null;
				} else if (header.decimals.get(i) == 0) {
					values[i] = Long.valueOf(text);
				} else {
					values[i] = Double.valueOf(text);
				}
			} else {
				values[i] = text;
			}
		}
		return new Row(values);
	}

	/** One record of the file. */
	public static class Row {

		private final Object[] values;

		Row(Object[] values) {
			this.values = values;
		}

		public Object read(int field) {
			return values[field];
		}
	}
}
