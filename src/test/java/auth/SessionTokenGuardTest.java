/*
 * Starts a LocalServer in web system mode with SESSID as its session cookie name and fetches one
 * static page with different cookie and Authorization pairs. Within session s1, a token is
 * accepted once and refused when reused. A new token is then accepted, and a request with the
 * cookie but no token is refused. The token already spent in s1 is still accepted in session s2,
 * so spent tokens are tracked per session. The previous systemtype value is restored in finally,
 * after the server stops.
 */
package auth;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.elvonia.core.CoreApplication;

import app.HttpProbe;
import app.LocalServer;
import app.bootstrap.BootstrapManager;
import app.config.AppConfig;
import app.handler.StaticFileHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A local server that tracks a session cookie refuses an authorization token used twice. */
@RunWith(RobolectricTestRunner.class)
public class SessionTokenGuardTest {

    @Test
    public void refusesAReusedTokenOfTheSameSession() throws Exception {
        CoreApplication.setDatabaseVersion(10);
        BootstrapManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        AppConfig config = AppConfig.getInstance();
        String root = config.getValue("documentroot");
        File page = new File(root + "/sites/session/page.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<p>ok</p>".getBytes(StandardCharsets.UTF_8));
        String systemType = config.getValue("systemtype");
        config.putValue("systemtype", "web");
        // With port 0 and getPort read after start, the test does not need a fixed port.
        LocalServer server = new LocalServer(null, 0, root, "", "SESSID");
        server.addHandler(new StaticFileHandler());
        server.start();
        try {
            int port = server.getPort();
            String cookie = "Cookie: SESSID=s1";
            assertEquals(200, HttpProbe.send(port, "GET", "/sites/session/page.html", null, cookie, "Authorization: t1").status);
            assertEquals(403, HttpProbe.send(port, "GET", "/sites/session/page.html", null, cookie, "Authorization: t1").status);
            assertEquals(200, HttpProbe.send(port, "GET", "/sites/session/page.html", null, cookie, "Authorization: t2").status);
            assertEquals(403, HttpProbe.send(port, "GET", "/sites/session/page.html", null, cookie).status);
            assertEquals(200, HttpProbe.send(port, "GET", "/sites/session/page.html", null, "Cookie: SESSID=s2", "Authorization: t1").status);
        } finally {
            server.stop();
            config.putValue("systemtype", systemType);
        }
    }
}
