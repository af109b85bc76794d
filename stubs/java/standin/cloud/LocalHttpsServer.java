/*
 * Stand-in for the cloud services' HTTPS front ends (api.dropbox.com, www.googleapis.com, ...):
 * one Jetty server on 127.0.0.1:443 holding the stand-in API handlers of this package. Its key and
 * certificate come from the key store named by the system property standin.tls.keystore
 * (tools/test-ca.sh makes it, signed by a test CA, at test time); src/test/resources/hosts points
 * the code's own host names here. Start it only inside the tests' network namespace.
 */
package standin.cloud;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class LocalHttpsServer {
    public static final String KEYSTORE_PROPERTY = "standin.tls.keystore";

    private final Server mServer = new Server();

    public LocalHttpsServer(Handler... handlers) {
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(System.getProperty(KEYSTORE_PROPERTY));
        ssl.setKeyStoreType("PKCS12");
        ssl.setKeyStorePassword("changeit");
        ServerConnector connector = new ServerConnector(mServer, ssl);
        connector.setHost("127.0.0.1");
        connector.setPort(443);
        mServer.addConnector(connector);
        mServer.setHandler(new HandlerList(handlers));
    }

    public LocalHttpsServer start() throws Exception {
        mServer.start();
        return this;
    }

    public void stop() throws Exception {
        mServer.stop();
    }
}
