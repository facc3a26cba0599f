package cn.melneria.r.util;

import java.util.ArrayList;

public class Inetnum {

	long start, end;

	public Inetnum(String inetum) {
		int pos = inetum.indexOf('/');
		String network = inetum.substring(0, pos);
		int maskLen = Integer.parseInt(inetum.substring(pos + 1));
		start = textToNumericFormat(network);
		end = start | (0xFFFFFFFFL >> maskLen);
	}

	public Inetnum(long start) {
		this.start = start;
		this.end = start;
	}

	public int compareTo(Object o) {
		if (o instanceof Inetnum) {
			Inetnum to = (Inetnum) o;
			if (to.start < start)
				return 1;
			if (to.start > end)
				return -1;
			if (to.start >= start && to.start <= end)
				return 0;
		}
		throw new IllegalArgumentException("parameter must be a Inetnum object.");
	}

	public boolean contains(String ip) {
		long ipn = textToNumericFormat(ip);
		return ipn >= start && ipn <= end;
	}

	public static boolean contains(Inetnum[] inetnums, String ip) {
		for (Inetnum inetnum : inetnums) {
			if (inetnum.contains(ip))
				return true;
		}
		return false;
	}

	public static Inetnum[] parse(String config) {
		ArrayList<Inetnum> list = new ArrayList<Inetnum>();
		for (String item : config.split(",")) {
			try {
				Inetnum inetnum = new Inetnum(item);
				list.add(inetnum);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return list.toArray(new Inetnum[list.size()]);
	}

	/**
	 * Convert IPv4 address in its textual presentation form into its numeric binary form.
	 *
	 * @param src
	 *            a String representing an IPv4 address in standard format
	 * @return a long representing the IPv4 address in numeric binary form.
	 *         0 if the IPv4 address is syntactically incorrect.
	 */
	static long textToNumericFormat(String src) {
		final int INADDRSZ = 4;
		if (src.length() == 0)
			return 0;
		if (src.length() > 15)
			src = src.substring(0, src.indexOf('/'));

		byte[] dst = new byte[INADDRSZ];
		char[] srcb = src.toCharArray();
		boolean saw_digit = false;
		int octets = 0;
		int i = 0;
		int cur = 0;
		while (i < srcb.length) {
			char ch = srcb[i++];
			if (Character.isDigit(ch)) {
				int sum = (dst[cur] & 0xff) * 10 + (Character.digit(ch, 10) & 0xff);
				if (sum > 255)
					return 0;
				dst[cur] = (byte)(sum & 0xff);

				if (!saw_digit) {
					if (++octets > INADDRSZ)
						return 0;
					saw_digit = true;
				}
			} else if (ch == '.' && saw_digit) {
				if (octets == INADDRSZ)
					return 0;
				cur++;
				dst[cur] = 0;
				saw_digit = false;
			} else {
				return 0;
			}
		}
		if (octets < INADDRSZ)
			return 0;

		long result = 0;
		result = ((long)dst[3] & 0xffL);
		result |= ((long)dst[2] << 8 & 0xff00L);
		result |= ((long)dst[1] << 16 & 0xff0000L);
		result |= ((long)dst[0] << 24 & 0xff000000L);

		return result;
	}

}
