package iie.idriller.loadserver.server.indexmanager.bloomfilter;

import java.util.BitSet;

/**
 * Packs bits high bit first, as NewSimpleBloomFilter does: bit i lives in byte i / 8 under the
 * mask 0x80 >> (i % 8).
 */
public class BitSetConvert {

	public static BitSet byteArray2BitSet(byte[] bytes) {
		BitSet bits = new BitSet(bytes.length * 8);
		for (int i = 0; i < bytes.length * 8; i++) {
			if ((bytes[i >> 3] & (0x80 >> (i & 7))) != 0) {
				bits.set(i);
			}
		}
		return bits;
	}

	public static byte[] bitSet2ByteArray(BitSet bits) {
		byte[] bytes = new byte[(bits.length() + 7) / 8];
		for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
			bytes[i >> 3] |= 0x80 >> (i & 7);
		}
		return bytes;
	}
}
