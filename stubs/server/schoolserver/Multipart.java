// Stand-in school server for the app's tests and runs (not the real server): a minimal multipart/form-data parser.
package schoolserver;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {

    private static final Pattern NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([^\";\\s]+)");

    final Map<String, List<String>> fields = new LinkedHashMap<>();
    final Map<String, List<byte[]>> files = new LinkedHashMap<>();

    static String boundary(String contentType) {
        Matcher m = Pattern.compile("(?i)boundary=(\"([^\"]+)\"|[^;\\s]+)").matcher(contentType);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    static Multipart parse(byte[] body, String boundary) {
        Multipart mp = new Multipart();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            pos += delim.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break;
            if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') pos += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headerEnd < 0) break;
            String headers = new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8);
            int start = headerEnd + 4;
            byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int end = indexOf(body, next, start);
            if (end < 0) break;
            byte[] content = new byte[end - start];
            System.arraycopy(body, start, content, 0, content.length);
            Matcher n = NAME.matcher(headers);
            if (n.find()) {
                String name = n.group(1);
                if (FILENAME.matcher(headers).find()) {
                    mp.files.computeIfAbsent(name, k -> new ArrayList<>()).add(content);
                } else {
                    Matcher cs = CHARSET.matcher(headers);
                    Charset charset = StandardCharsets.UTF_8;
                    if (cs.find()) {
                        try {
                            charset = Charset.forName(cs.group(1));
                        } catch (RuntimeException e) {
                            charset = StandardCharsets.UTF_8;
                        }
                    }
                    mp.fields.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(content, charset));
                }
            }
            pos = end + 2;
        }
        return mp;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
