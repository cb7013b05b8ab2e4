// Stand-in for a LAN receipt printer (a device): it listens on TCP, by default on 127.0.0.1:9100,
// and appends each connection's bytes to a file, printing one line per connection.
// Run: java stubs/lan-printer/LanPrinter.java FILE [PORT] [ADDRESS]   (PORT 0: any free port)
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LanPrinter {
    public static void main(String[] args) throws Exception {
        String file = args[0];
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9100;
        InetAddress address = InetAddress.getByName(args.length > 2 ? args[2] : "127.0.0.1");
        try (ServerSocket server = new ServerSocket(port, 50, address)) {
            System.out.println("listening on " + address.getHostAddress() + ":" + server.getLocalPort());
            while (true) {
                try (Socket client = server.accept();
                     InputStream in = client.getInputStream();
                     OutputStream out = new FileOutputStream(file, true)) {
                    long total = in.transferTo(out);
                    System.out.println("received " + total + " bytes");
                }
            }
        }
    }
}
