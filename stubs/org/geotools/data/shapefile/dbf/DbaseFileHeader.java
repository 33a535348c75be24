/*
 * Stand-in for GeoTools' org.geotools.data.shapefile.dbf.DbaseFileHeader: the record count and
 * the field descriptors of a dBase (.dbf) file.
 */
package org.geotools.data.shapefile.dbf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DbaseFileHeader {

	int numRecords;
	int headerLength;
	int recordLength;
	List<String> names = new ArrayList<String>();
	List<Character> types = new ArrayList<Character>();
	List<Integer> lengths = new ArrayList<Integer>();
	List<Integer> decimals = new ArrayList<Integer>();

	/**
	 * This stub reads the header from a whole-file buffer in its constructor, whereas GeoTools
	 * builds an empty header and fills it through readHeader.
	 */
	DbaseFileHeader(ByteBuffer buffer) {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		numRecords = buffer.getInt(4);
		headerLength = buffer.getShort(8) & 0xFFFF;
		recordLength = buffer.getShort(10) & 0xFFFF;
		for (int pos = 32; pos + 32 <= headerLength && buffer.get(pos) != 0x0D; pos += 32) {
			byte[] name = new byte[11];
			buffer.position(pos);
			buffer.get(name);
			int nameLength = 0;
			while (nameLength < 11 && name[nameLength] != 0) {
				nameLength++;
			}
			names.add(new String(name, 0, nameLength, StandardCharsets.ISO_8859_1).trim());
			types.add((char) buffer.get(pos + 11));
			lengths.add(buffer.get(pos + 16) & 0xFF);
			decimals.add(buffer.get(pos + 17) & 0xFF);
		}
	}

	public int getNumRecords() {
		return numRecords;
	}

	public int getNumFields() {
		return names.size();
	}

	public String getFieldName(int field) {
		return names.get(field);
	}
}
