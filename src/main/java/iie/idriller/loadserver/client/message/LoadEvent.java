package iie.idriller.loadserver.client.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;

/**
 * A batch of records of one Avro record schema, encoded as an Avro array: the body of a load
 * request and of a Lucene read answer.
 */
public class LoadEvent {
	private final Schema arraySchema;
	private final GenericData.Array<GenericData.Record> records;
	private byte[] body;

	public LoadEvent(Schema recordSchema) {
		this.arraySchema = Schema.createArray(recordSchema);
		this.records = new GenericData.Array<GenericData.Record>(16, arraySchema);
	}

	/**
	 * values are given in the record schema's field order.
	 */
	public void addBatch(List<Object> values) {
		GenericData.Record record = new GenericData.Record(arraySchema.getElementType());
		for (int i = 0; i < values.size(); i++) {
			record.put(i, values.get(i));
		}
		records.add(record);
	}

	public void build() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
		try {
			new GenericDatumWriter<GenericData.Array<GenericData.Record>>(arraySchema).write(records, encoder);
			encoder.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		body = out.toByteArray();
	}

	public byte[] getBody() {
		return body;
	}
}
