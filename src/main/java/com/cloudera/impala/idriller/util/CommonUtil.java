package com.cloudera.impala.idriller.util;

import java.util.UUID;

public class CommonUtil {

	/**
	 * 16 hex digits taken from a random UUID.
	 */
	public static String getShortUUID() {
		return Long.toHexString(UUID.randomUUID().getMostSignificantBits());
	}
}
