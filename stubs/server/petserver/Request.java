// Stand-in for the app's backend: the parsed parameters of one API request (replacement server for tests and the start command).
package petserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The fields of a form or multipart POST; file parts are stored by the server and kept here as their URLs. */
public class Request {
    private final Map<String, String> params = new HashMap<>();
    private final Map<String, List<String>> files = new HashMap<>();

    /** The parameter's value, "" if it was not sent. */
    public String get(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    /** The URL under which the (first) uploaded file of that field is served, null if none came. */
    public String file(String name) {
        List<String> urls = files.get(name);
        return urls == null ? null : urls.get(0);
    }

    /** The URLs of all files uploaded under that field name, in the order sent; empty if none came. */
    public List<String> files(String name) {
        List<String> urls = files.get(name);
        return urls == null ? Collections.<String>emptyList() : urls;
    }

    static Request parse(HttpExchange ex, PetServer server) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Request r = new Request();
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            r.multipart(body, find(type, "boundary=\"?([^\";]+)"), server);
        } else {
            r.form(new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    private void form(String body) throws IOException {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private void multipart(byte[] body, String boundary, PetServer server) {
        String s = new String(body, StandardCharsets.ISO_8859_1); // one char per byte: indices are byte offsets
        String delimiter = "--" + boundary;
        int pos = s.indexOf(delimiter);
        while (pos >= 0 && !s.startsWith("--", pos + delimiter.length())) {
            int start = pos + delimiter.length();
            int headEnd = s.indexOf("\r\n\r\n", start);
            int next = headEnd < 0 ? -1 : s.indexOf("\r\n" + delimiter, headEnd);
            if (next < 0) break;
            String head = s.substring(start, headEnd);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
            String name = find(head, ";\\s*name=\"([^\"]*)\"");
            String filename = find(head, ";\\s*filename=\"([^\"]*)\"");
            if (filename == null) {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                if (!files.containsKey(name)) files.put(name, new ArrayList<String>());
                files.get(name).add(server.store(content, filename, find(head, "(?im)^content-type:\\s*([^;\\s]+)")));
            }
            pos = next + 2;
        }
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
