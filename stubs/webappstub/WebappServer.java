// Stand-in for the webapp server that com.webapp.core.AppConfig points at: a small server on
// 127.0.0.1 for runs and tests. The app reaches it when the setting AppConfig.PACKAGE_JSON_KEY
// holds http://127.0.0.1:<port>/package.json.
package webappstub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * GET /<name>.zip answers the folder root/<name> zipped, its files at the top of the zip and each
 * sub-folder's entry before its files, as zip tools write them; an unknown name gets 404.
 */
public final class WebappServer extends NanoHTTPD {
    private final File root;

    public WebappServer(File root) throws IOException {
        super("127.0.0.1", 0);
        this.root = root;
        start(SOCKET_READ_TIMEOUT, true);
    }

    public String packageJsonUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/package.json";
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        File dir = new File(root, uri.substring(1).replaceAll("\\.zip$", ""));
        if (!uri.endsWith(".zip") || !dir.isDirectory()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        try {
            byte[] zip = zip(dir.toPath());
            return newFixedLengthResponse(Response.Status.OK, "application/zip", new ByteArrayInputStream(zip), zip.length);
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    private static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.filter(path -> !path.equals(dir))::iterator) {
                String name = dir.relativize(file).toString().replace(File.separatorChar, '/');
                boolean folder = Files.isDirectory(file);
                out.putNextEntry(new ZipEntry(folder ? name + "/" : name));
                if (!folder) out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
