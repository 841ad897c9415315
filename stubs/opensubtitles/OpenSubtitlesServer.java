// Stand-in for the OpenSubtitles XML-RPC server, which is not reachable here: runs on 127.0.0.1,
// answers LogIn and SearchSubtitles over the subtitle files it is given (by keyword and language) and
// serves each hit zipped at its ZipDownloadLink. XML-RPC is read and written by the served xmlrpc-common.
package opensubtitles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.parser.XmlRpcRequestParser;
import org.apache.xmlrpc.serializer.DefaultXMLWriterFactory;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.apache.xmlrpc.util.SAXParsers;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import fi.iki.elonen.NanoHTTPD;

public class OpenSubtitlesServer extends NanoHTTPD {
    private final List<File> files = new ArrayList<>();
    private final List<String> languages = new ArrayList<>();
    private final XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
    private final TypeFactoryImpl typeFactory = new TypeFactoryImpl(new XmlRpcClient());

    public OpenSubtitlesServer() {
        super("127.0.0.1", 0);
    }

    /** Offers a subtitle file under an OpenSubtitles language id such as "eng". */
    public void addSubtitle(String languageId, File file) {
        languages.add(languageId);
        files.add(file);
    }

    /** The XML-RPC address, for the app's OpenSubtitles server setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/xml-rpc";
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            if (session.getUri().startsWith("/zip/")) {
                return zip(files.get(Integer.parseInt(session.getUri().substring(5))));
            }
            Map<String, String> body = new HashMap<>();
            session.parseBody(body);
            XmlRpcRequestParser request = new XmlRpcRequestParser(config, typeFactory);
            XMLReader reader = SAXParsers.newXMLReader();
            reader.setContentHandler(request);
            reader.parse(new InputSource(new StringReader(body.get("postData"))));
            Map<String, Object> result = new HashMap<>();
            result.put("status", "200 OK");
            result.put("seconds", 0.0);
            // LogIn gives this fixed token for any user name, password or user agent; the
            // OpenSubtitles service issues one per session.
            if (request.getMethodName().equals("LogIn")) {
                result.put("token", "stand-in");
            } else if (request.getMethodName().equals("SearchSubtitles")) {
                List<Object> hits = new ArrayList<>();
                // The token in the first parameter is not checked, so a search works without
                // LogIn.
                for (Object query : (Object[]) request.getParams().get(1)) hits.addAll(search((Map<?, ?>) query));
                result.put("data", hits.toArray());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new XmlRpcWriter(config, new DefaultXMLWriterFactory().getXmlWriter(config, out), typeFactory).write(config, result);
            return newFixedLengthResponse(Response.Status.OK, "text/xml", out.toString("UTF-8"));
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    /** Files whose name holds every word of the query, in one of the asked languages ("all" or none: any). */
    private List<Object> search(Map<?, ?> query) {
        String lang = String.valueOf(query.get("sublanguageid"));
        List<String> wanted = Arrays.asList(lang.split(","));
        String keyword = query.get("query") == null ? "" : query.get("query").toString().toLowerCase(Locale.ROOT);
        List<Object> hits = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            String name = files.get(i).getName();
            boolean match = lang.isEmpty() || lang.equals("null") || wanted.contains("all") || wanted.contains(languages.get(i));
            // Keys such as moviehash and imdbid are ignored, so a query with no query text matches
            // every file in the asked languages, as the empty word is in every name.
            for (String word : keyword.split("\\s+")) match &= name.toLowerCase(Locale.ROOT).contains(word);
            if (!match) continue;
            String link = "http://127.0.0.1:" + getListeningPort() + "/zip/" + i;
            Map<String, Object> hit = new HashMap<>();
            hit.put("IDSubtitle", String.valueOf(i + 1));
            hit.put("IDSubtitleFile", String.valueOf(i + 1));
            hit.put("SubFileName", name);
            hit.put("SubFormat", name.substring(name.lastIndexOf('.') + 1));
            hit.put("SubLanguageID", languages.get(i));
            hit.put("LanguageName", languages.get(i));
            hit.put("SubDownloadsCnt", "0");
            hit.put("SubEncoding", "UTF-8");
            // SubDownloadLink serves the same zip, where the service's link gives the file
            // gzipped.
            hit.put("SubDownloadLink", link);
            hit.put("ZipDownloadLink", link);
            hits.add(hit);
        }
        return hits;
    }

    private static Response zip(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(file.getName()));
            zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
        }
        return newFixedLengthResponse(Response.Status.OK, "application/zip",
                new java.io.ByteArrayInputStream(out.toByteArray()), out.size());
    }
}
