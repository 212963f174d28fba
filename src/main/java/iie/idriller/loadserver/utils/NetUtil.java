package iie.idriller.loadserver.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Host facts. RC file names start with getLocalIp: the four IPv4 octets as three digits each,
 * e.g. 10.1.2.30 gives "010001002030", so the name carries no '.' or '_'.
 */
public class NetUtil {

    public static String getHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }

    public static String getIpStr() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }

    public static String getLocalIp() throws UnknownHostException {
        StringBuilder sb = new StringBuilder();
        for (String octet : getIpStr().split("\\.")) {
            sb.append(String.format("%03d", Integer.parseInt(octet)));
        }
        return sb.toString();
    }

    /**
     * The inverse of getLocalIp: "010001002030" gives "10.1.2.30". Text of another form is
     * returned unchanged.
     */
    public static String getIPFromStr(String str) {
        if (str == null || !str.matches("\\d{12}")) {
            return str;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 3) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(Integer.parseInt(str.substring(i, i + 3)));
        }
        return sb.toString();
    }
}
