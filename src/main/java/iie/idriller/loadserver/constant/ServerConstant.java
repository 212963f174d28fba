package iie.idriller.loadserver.constant;

import java.nio.charset.Charset;

/**
 * Charsets shared by the server; Charset objects, so getBytes needs no checked exception.
 */
public class ServerConstant
{
	public final static Charset CHARSET_UTF_8 = Charset.forName("UTF-8");

	/**
	 * Maps each char 0-255 to one byte, so binary values survive a round trip through a String.
	 */
	public final static Charset CHARSET_ISO_8859_1 = Charset.forName("ISO-8859-1");
}
