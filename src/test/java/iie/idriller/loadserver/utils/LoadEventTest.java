/*
 * Unit tests of client-side helpers. In the first, a LoadEvent batch encoded with the record
 * schema is decoded with the array schema, and DataUtil turns it into string rows that put each
 * value at its field's index. In the second, getNewRangMap merges the ranges of interval fields.
 */
package iie.idriller.loadserver.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import iie.idriller.loadserver.client.message.LoadEvent;
import iie.idriller.loadserver.constant.ServerConstant;
import iie.idriller.loadserver.server.prototype.Field;
import iie.idriller.loadserver.server.prototype.Partition;
import iie.idriller.loadserver.server.prototype.PartitionTypeEnum;
import iie.idriller.loadserver.server.prototype.TableInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LoadEventTest {

	@Test
	public void aBatchReadsBackIntoRecordsAtTheFieldIndexes() {
		// column 1 is disabled: the records keep its slot as null
		ArrayList<Field> fields = new ArrayList<Field>(Arrays.asList(new Field("id", "INT", 0, true),
				new Field("body", "STRING", 2, true), new Field("pic", "BINARY", 3, true)));
		TableInfo table = new TableInfo();
		table.setFields(fields);
		// Rows get four slots although only three fields are listed, so the disabled column 1 also
		// gets a slot.
		table.set_fieldTotalCount(4);
		// Covers every byte value from 0 to 255, so the ISO-8859-1 round trip is checked for each
		// byte.
		byte[] binary = new byte[256];
		for (int i = 0; i < binary.length; i++) {
			binary[i] = (byte) i;
		}
		LoadEvent event = new LoadEvent(AvroUtil.getRecordSchema(fields, "t"));
		event.addBatch(Arrays.<Object>asList(7, "text", ByteBuffer.wrap(binary)));
		event.addBatch(Arrays.<Object>asList(8, null, null));
		event.build();

		List<List<Object>> values = AvroUtil.deserialize(event.getBody(), AvroUtil.getArraySchema(fields, "t"));
		assertEquals(2, values.size());
		String[] first = DataUtil.objectList2StringArray(values.get(0), table);
		// \N marks a null value, which the disabled column 1 takes.
		assertEquals(Arrays.asList("7", "\\N", "text"), Arrays.asList(first).subList(0, 3));
		assertArrayEquals(binary, first[3].getBytes(ServerConstant.CHARSET_ISO_8859_1));
		// Nulls sent in the batch come back as \N as well.
		assertArrayEquals(new String[] { "8", "\\N", "\\N", "\\N" },
				DataUtil.objectList2StringArray(values.get(1), table));
	}

	@Test
	public void rangesOfIntervalFieldsMergeToTheOuterBounds() {
		ArrayList<Partition> partitions = new ArrayList<Partition>(Arrays.asList(
				new Partition(new Field("ts", "TIMESTAMP", 1, true), PartitionTypeEnum.INTERVAL, 3600),
				new Partition(new Field("id", "INT", 0, true), PartitionTypeEnum.HASH, 4)));
		Map<String, List<String>> a = new HashMap<String, List<String>>();
		a.put("1", Arrays.asList("100", "900"));
		Map<String, List<String>> b = new HashMap<String, List<String>>();
		b.put("1", Arrays.asList("50", "200"));
		Map<String, List<String>> c = new HashMap<String, List<String>>();
		// Empty bounds, as in c, are left out of the merge.
		c.put("1", Arrays.asList("", ""));
		// The merge keeps the smallest low bound, 50 from b, and the largest high bound, 900 from
		// a.
		Map<String, List<String>> merged = DataUtil.getNewRangMap(Arrays.asList(a, b, c), partitions);
		assertEquals(1, merged.size());
		assertEquals(Arrays.asList("50", "900"), merged.get("1"));
	}
}
