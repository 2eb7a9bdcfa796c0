package Bamboo;

import Common.CDatabase;

import Site.SiteWorker;

import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.connect.SocketConnection;

public class Bamboo_2 {

    // shown in every page's footer
    public static boolean networkOnline;

    // the database ready, then the HTTP server on the system property port (default 8080)
    public static void main(String[] args) throws Exception {
        networkOnline = hasNetwork();
        CDatabase.createTables();
        int port = Integer.getInteger("port", 8080);
        new SocketConnection(new ContainerServer(new SiteWorker())).connect(new InetSocketAddress(port));
        System.out.println("Open http://localhost:" + port + "/registrationorders/");
    }

    // whether a network interface other than loopback is up
    private static boolean hasNetwork() throws SocketException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.isUp() && !ni.isLoopback())
                return true;
        }
        return false;
    }
}
