/*
 * Thrift struct that carries a bloom filter's bit count, hash seeds and packed bit bytes over any
 * Thrift protocol. write always emits bitSize, emits the other two fields only when they are
 * non-null, and then writes a stop marker. read takes fields by id and wire type until the stop
 * marker and skips anything else, so unknown fields are tolerated. The _Fields enum and the
 * generic get and set methods let callers address members by Thrift id.
 */
package iie.idriller.loadserver.server.indexmanager.bloomfilter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift struct of a stored bloom filter:
 * struct FilterDesc { 1: i32 bitSize, 2: list&lt;i32&gt; seeds, 3: binary bitBuffer }.
 */
public class FilterDesc implements TBase<FilterDesc, FilterDesc._Fields> {
	private static final long serialVersionUID = 1L;
	private static final TStruct STRUCT_DESC = new TStruct("FilterDesc");
	private static final TField BIT_SIZE_FIELD_DESC = new TField("bitSize", TType.I32, (short) 1);
	private static final TField SEEDS_FIELD_DESC = new TField("seeds", TType.LIST, (short) 2);
	private static final TField BIT_BUFFER_FIELD_DESC = new TField("bitBuffer", TType.STRING, (short) 3);

	public int bitSize;
	public List<Integer> seeds;
	public ByteBuffer bitBuffer;

	public enum _Fields implements TFieldIdEnum {
		BIT_SIZE((short) 1, "bitSize"), SEEDS((short) 2, "seeds"), BIT_BUFFER((short) 3, "bitBuffer");

		private final short id;
		private final String name;

		_Fields(short id, String name) {
			this.id = id;
			this.name = name;
		}

		public short getThriftFieldId() {
			return id;
		}

		public String getFieldName() {
			return name;
		}
	}

	public void write(TProtocol oprot) throws TException {
		oprot.writeStructBegin(STRUCT_DESC);
		oprot.writeFieldBegin(BIT_SIZE_FIELD_DESC);
		oprot.writeI32(bitSize);
		oprot.writeFieldEnd();
		// A null seeds list is left off the wire rather than written as empty. read never resets a
		// member that is absent, so a reused instance keeps its old seeds.
		if (seeds != null) {
			oprot.writeFieldBegin(SEEDS_FIELD_DESC);
			oprot.writeListBegin(new TList(TType.I32, seeds.size()));
			for (Integer seed : seeds) {
				oprot.writeI32(seed);
			}
			oprot.writeListEnd();
			oprot.writeFieldEnd();
		}
		if (bitBuffer != null) {
			oprot.writeFieldBegin(BIT_BUFFER_FIELD_DESC);
			oprot.writeBinary(bitBuffer);
			oprot.writeFieldEnd();
		}
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}

	public void read(TProtocol iprot) throws TException {
		iprot.readStructBegin();
		while (true) {
			TField field = iprot.readFieldBegin();
			if (field.type == TType.STOP) {
				break;
			}
			// A member is filled only when both the id and the wire type match. An expected id
			// arriving with another type falls through to skip and leaves the member unchanged.
			if (field.id == 1 && field.type == TType.I32) {
				bitSize = iprot.readI32();
			} else if (field.id == 2 && field.type == TType.LIST) {
				TList list = iprot.readListBegin();
				seeds = new ArrayList<Integer>(list.size);
				for (int i = 0; i < list.size; i++) {
					seeds.add(iprot.readI32());
				}
				iprot.readListEnd();
			} else if (field.id == 3 && field.type == TType.STRING) {
				bitBuffer = iprot.readBinary();
			} else {
				// Skipping consumes the whole value of an unknown field, so the next
				// readFieldBegin starts on a field header.
				TProtocolUtil.skip(iprot, field.type);
			}
			iprot.readFieldEnd();
		}
		iprot.readStructEnd();
	}

	/**
	 * Linear scan over the three constants; an id with no constant gives null.
	 */
	public _Fields fieldForId(int fieldId) {
		for (_Fields field : _Fields.values()) {
			if (field.id == fieldId) {
				return field;
			}
		}
		return null;
	}

	/**
	 * getFieldValue boxes bitSize, so BIT_SIZE counts as set even when it is 0.
	 */
	public boolean isSet(_Fields field) {
		return getFieldValue(field) != null;
	}

	public Object getFieldValue(_Fields field) {
		switch (field) {
		case BIT_SIZE:
			return bitSize;
		case SEEDS:
			return seeds;
		// default covers BIT_BUFFER, the only remaining constant.
		default:
			return bitBuffer;
		}
	}

	@SuppressWarnings("unchecked")
	public void setFieldValue(_Fields field, Object value) {
		switch (field) {
		case BIT_SIZE:
			bitSize = (Integer) value;
			break;
		case SEEDS:
			seeds = (List<Integer>) value;
			break;
		default:
			bitBuffer = (ByteBuffer) value;
		}
	}

	/**
	 * The seeds list is copied, but ByteBuffer.duplicate only gives a new position and limit over
	 * the same bytes, so changing the copy's bytes changes the original's.
	 */
	public FilterDesc deepCopy() {
		FilterDesc copy = new FilterDesc();
		copy.bitSize = bitSize;
		copy.seeds = seeds == null ? null : new ArrayList<Integer>(seeds);
		copy.bitBuffer = bitBuffer == null ? null : bitBuffer.duplicate();
		return copy;
	}

	public void clear() {
		bitSize = 0;
		seeds = null;
		bitBuffer = null;
	}

	/**
	 * Orders by bitSize alone, so filters that differ only in seeds or bits compare as equal.
	 */
	public int compareTo(FilterDesc other) {
		return Integer.compare(bitSize, other.bitSize);
	}
}
