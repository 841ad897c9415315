package scratch;

import static org.junit.Assert.*;

import com.github.wtekiela.opensub4j.impl.OpenSubtitlesClientImpl;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.*;
import org.cybergarage.upnp.*;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.junit.Test;

public class ScratchTest {
    @Test
    public void subs() throws Exception {
        File f = File.createTempFile("My Movie ", ".srt");
        Files.writeString(f.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nhi\n");
        opensubtitles.OpenSubtitlesServer s = new opensubtitles.OpenSubtitlesServer();
        s.addSubtitle("eng", f);
        s.start(5000, true);
        OpenSubtitlesClientImpl c = new OpenSubtitlesClientImpl(new URL(s.getUrl()));
        c.login("", "", "en", "x");
        List<SubtitleInfo> r = c.searchSubtitles("eng", null, null, null, null, "my movie", null, null);
        System.out.println(r);
        assertEquals(1, r.size());
        assertEquals(0, c.searchSubtitles("fre", null, null, null, null, "my movie", null, null).size());
        s.stop();
    }

    @Test
    public void upnp() throws Exception {
        System.setProperty("upnp.ssdp.address", "127.0.0.1:41900");
        renderer.DlnaRenderer r = new renderer.DlnaRenderer("Maker", "TV");
        r.startRenderer();
        ControlPoint cp = new ControlPoint();
        BlockingQueue<Device> q = new LinkedBlockingQueue<>();
        cp.addDeviceChangeListener(new DeviceChangeListener() {
            public void deviceAdded(Device d) { q.add(d); }
            public void deviceRemoved(Device d) {}
        });
        cp.start(); cp.search();
        Device d = q.poll(5, TimeUnit.SECONDS);
        assertEquals("TV", d.getFriendlyName());
        assertEquals("urn:schemas-upnp-org:device:MediaRenderer:1", d.getDeviceType());
        Service sv = d.getService("urn:schemas-upnp-org:service:AVTransport:1");
        Action a = sv.getAction("SetAVTransportURI");
        a.setArgumentValue("InstanceID", 0);
        a.setArgumentValue("CurrentURI", "http://x/a&b");
        assertTrue(a.postControlAction());
        Action p = sv.getAction("Play");
        p.setArgumentValue("InstanceID", 0); p.setArgumentValue("Speed", 1);
        assertTrue(p.postControlAction());
        assertNull(sv.getAction("Nope"));
        assertEquals("[SetAVTransportURI, Play]", r.actions.toString());
        assertEquals("http://x/a&b", r.currentUri);
        Thread.sleep(300);
        assertNull(q.poll());
        cp.stop(); r.stop();
    }
}
