/* Stand-in for dcm4che 2 (org.dcm4che2), which no reachable registry serves: own code written from JMIL's callers, file part only. */

package org.dcm4che2.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Creates UIDs of the form 2.25.&lt;decimal of a random UUID&gt; (at most 44 characters).
 */
public final class UIDUtils {

	private UIDUtils() {
	}

	public static String createUID() {
		UUID u = UUID.randomUUID();
		byte[] b = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
		return "2.25." + new BigInteger(1, b).toString();
	}
}
