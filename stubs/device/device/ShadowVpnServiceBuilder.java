package device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's VPN: instead of a tun interface, establish() hands out one end of a
 * connected pair of loopback UDP sockets, which keeps packets whole in both directions; the other
 * end, network(), plays the phone's network stack.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
	private static DatagramChannel network;

	@RealObject
	private VpnService.Builder builder;

	private final List<String> addresses = new ArrayList<>();
	private final List<String> routes = new ArrayList<>();
	private String session;

	/** The phone's end of the last tun handed out. */
	public static DatagramChannel network() {
		return network;
	}

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		// Only recorded: the platform's Builder throws IllegalArgumentException for an invalid
		// address or prefix length, and nothing here applies the list to the descriptor.
		addresses.add(address + "/" + prefixLength);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		routes.add(address + "/" + prefixLength);
		return builder;
	}

	@Implementation
	protected VpnService.Builder setSession(String session) {
		this.session = session;
		return builder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		// Never returns null, whereas the platform's establish() does when the app is not
		// prepared; the descriptor is a loopback UDP socket, not a tun device.
		final DatagramChannel tun = open();
		reset();
		network = open();
		tun.connect(network.getLocalAddress());
		network.connect(tun.getLocalAddress());
		final int fd = fdOf(tun);
		// Robolectric's ParcelFileDescriptor reads descriptor numbers by reflection into java.io,
		// which this JDK refuses, so the number and the closing are the channel's own.
		return new ParcelFileDescriptor(new FileDescriptor()) {
			@Override
			public int getFd() {
				return fd;
			}

			@Override
			public void close() throws IOException {
				tun.close();
			}
		};
	}

	@Resetter
	public static void reset() throws IOException {
		if (network != null) {
			network.close();
			network = null;
		}
	}

	private static DatagramChannel open() throws IOException {
		return DatagramChannel.open(StandardProtocolFamily.INET)
				.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
	}

	/** The descriptor number of the channel's socket, found by its inode in /proc/net/udp. */
	private static int fdOf(DatagramChannel channel) throws IOException {
		String port = String.format(":%04X", ((InetSocketAddress) channel.getLocalAddress()).getPort());
		String socket = null;
		for (String line : Files.readAllLines(Paths.get("/proc/net/udp"))) {
			String[] fields = line.trim().split("\\s+");
			if (fields[1].endsWith(port)) {
				socket = "socket:[" + fields[9] + "]";
			}
		}
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					if (Files.readSymbolicLink(fd).toString().equals(socket)) {
						return Integer.parseInt(fd.getFileName().toString());
					}
				} catch (IOException gone) {
					// closed while listed
				}
			}
		}
		throw new IOException("no descriptor for " + channel);
	}
}
