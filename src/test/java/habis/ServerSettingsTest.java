package habis;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The server stand-in and the app must meet: same port, and the key/IV read from the app's settings. */
public class ServerSettingsTest {
    @Test
    public void serverSettingsAgreeWithAppSettings() throws Exception {
        Properties server = new Properties();
        FileInputStream in = new FileInputStream(HabisServer.SETTINGS);
        server.load(in);
        in.close();
        File app = new File("src/main/res/values/settings.xml");
        assertEquals(app.getCanonicalFile(), new File(server.getProperty("app.settings")).getCanonicalFile());
        NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(app)
                .getElementsByTagName("string");
        String url = null;
        for (int i = 0; i < strings.getLength(); i++) {
            if ("server_url".equals(((Element) strings.item(i)).getAttribute("name"))) {
                url = strings.item(i).getTextContent().trim();
            }
        }
        URI uri = URI.create(url);
        assertEquals(server.getProperty("host"), uri.getHost());
        assertEquals(Integer.parseInt(server.getProperty("port")), uri.getPort());
    }
}
