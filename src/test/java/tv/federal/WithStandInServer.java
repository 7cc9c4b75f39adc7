package tv.federal;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.backend.BackendServer;

/** For test classes that run against the backend stand-in: started before their tests, the app pointed at it, stopped after. */
public abstract class WithStandInServer {
    protected static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = BackendServer.start(0);
        // Set after the start, so the app reads the running server's URL. All tests of the class
        // share this one server and its request log.
        System.setProperty("federal.server", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("federal.server");
    }
}
