/*
 * Part of the stand-in device: the traffic figures a phone keeps for the app. Robolectric's
 * TrafficStats knows no traffic (-1 for a uid) and /proc/self/net/dev holds none of the app's.
 * Here every byte the app's sockets send or receive (all of them go to the stub servers) is
 * counted: count() sets a SocketImplFactory for the JVM whose sockets are a SocketChannel's,
 * their streams counted. TrafficStats reports the count for the app's uid and in the totals,
 * and in the mobile figures what passed while the active network was mobile (mobile, set by
 * the device's network command).
 */
package com.evleria.device;

import android.net.TrafficStats;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicLong;

@Implements(TrafficStats.class)
public class ShadowDeviceTrafficStats {

	private static final AtomicLong rx = new AtomicLong(), tx = new AtomicLong();
	private static final AtomicLong mobileRx = new AtomicLong(), mobileTx = new AtomicLong();
	/** The active network is mobile. */
	static volatile boolean mobile;

	/** From now on the JVM's sockets are counted. */
	static void count() throws IOException {
		Socket.setSocketImplFactory(new SocketImplFactory() {
			public SocketImpl createSocketImpl() {
				return new Counted();
			}
		});
	}

	private static void add(AtomicLong all, AtomicLong onMobile, int n) {
		all.addAndGet(n);
		if (mobile)
			onMobile.addAndGet(n);
	}

	@Implementation
	protected static long getUidRxBytes(int uid) {
		return uid == Process.myUid() ? rx.get() : TrafficStats.UNSUPPORTED;
	}

	@Implementation
	protected static long getUidTxBytes(int uid) {
		return uid == Process.myUid() ? tx.get() : TrafficStats.UNSUPPORTED;
	}

	@Implementation
	protected static long getTotalRxBytes() {
		// This counts only the payload this JVM's sockets carried; Android's totals count every
		// app's traffic at the device's interfaces, protocol headers included.
		return rx.get();
	}

	@Implementation
	protected static long getTotalTxBytes() {
		return tx.get();
	}

	@Implementation
	protected static long getMobileRxBytes() {
		// This gives the app's bytes while mobile was set; Android reports every app's bytes over
		// the mobile interfaces.
		return mobileRx.get();
	}

	@Implementation
	protected static long getMobileTxBytes() {
		return mobileTx.get();
	}

	/** A client socket: a SocketChannel's socket, what its streams carry counted. */
	static class Counted extends SocketImpl {
		private Socket s;

		@Override
		protected void create(boolean stream) throws IOException {
			if (!stream)
				throw new SocketException("no datagram sockets on the device");
			s = SocketChannel.open().socket();
		}

		@Override
		protected void connect(String host, int port) throws IOException {
			connect(new InetSocketAddress(host, port), 0);
		}

		@Override
		protected void connect(InetAddress host, int port) throws IOException {
			connect(new InetSocketAddress(host, port), 0);
		}

		@Override
		protected void connect(SocketAddress to, int timeout) throws IOException {
			s.connect(to, timeout);
			address = s.getInetAddress();
			port = s.getPort();
			localport = s.getLocalPort();
		}

		@Override
		protected void bind(InetAddress host, int port) throws IOException {
			s.bind(new InetSocketAddress(host, port));
			localport = s.getLocalPort();
		}

		@Override
		protected void listen(int backlog) throws IOException {
			throw new SocketException("a client socket");
		}

		@Override
		protected void accept(SocketImpl si) throws IOException {
			throw new SocketException("a client socket");
		}

		@Override
		protected InputStream getInputStream() throws IOException {
			return new FilterInputStream(s.getInputStream()) {
				@Override
				public int read() throws IOException {
					int b = in.read();
					if (b >= 0)
						add(rx, mobileRx, 1);
					return b;
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					int n = in.read(b, off, len);
					if (n > 0)
						add(rx, mobileRx, n);
					return n;
				}
			};
		}

		@Override
		protected OutputStream getOutputStream() throws IOException {
			return new FilterOutputStream(s.getOutputStream()) {
				@Override
				public void write(int b) throws IOException {
					out.write(b);
					add(tx, mobileTx, 1);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					add(tx, mobileTx, len);
				}
			};
		}

		@Override
		protected int available() throws IOException {
			return s.getInputStream().available();
		}

		@Override
		protected void close() throws IOException {
			if (s != null)
				s.close();
		}

		@Override
		protected void shutdownInput() throws IOException {
			s.shutdownInput();
		}

		@Override
		protected void shutdownOutput() throws IOException {
			s.shutdownOutput();
		}

		@Override
		protected void sendUrgentData(int data) throws IOException {
			s.sendUrgentData(data);
		}

		@Override
		public void setOption(int id, Object value) throws SocketException {
			if (id == SO_TIMEOUT)
				s.setSoTimeout((Integer)value);
			else if (id == TCP_NODELAY)
				s.setTcpNoDelay((Boolean)value);
			else if (id == SO_KEEPALIVE)
				s.setKeepAlive((Boolean)value);
			else if (id == SO_LINGER)
				s.setSoLinger(value instanceof Integer, value instanceof Integer ? (Integer)value : 0);
			else if (id == SO_RCVBUF)
				s.setReceiveBufferSize((Integer)value);
			else if (id == SO_SNDBUF)
				s.setSendBufferSize((Integer)value);
			else if (id == SO_REUSEADDR)
				s.setReuseAddress((Boolean)value);
			else if (id == IP_TOS)
				s.setTrafficClass((Integer)value);
			else if (id == SO_OOBINLINE)
				s.setOOBInline((Boolean)value);
			else
				throw new SocketException("option " + id + " not known");
		}

		@Override
		public Object getOption(int id) throws SocketException {
			if (id == SO_TIMEOUT)
				return s.getSoTimeout();
			if (id == SO_BINDADDR)
				return s.getLocalAddress();
			if (id == TCP_NODELAY)
				return s.getTcpNoDelay();
			if (id == SO_KEEPALIVE)
				return s.getKeepAlive();
			if (id == SO_LINGER)
				return s.getSoLinger();
			if (id == SO_RCVBUF)
				return s.getReceiveBufferSize();
			if (id == SO_SNDBUF)
				return s.getSendBufferSize();
			if (id == SO_REUSEADDR)
				return s.getReuseAddress();
			if (id == IP_TOS)
				return s.getTrafficClass();
			if (id == SO_OOBINLINE)
				return s.getOOBInline();
			throw new SocketException("option " + id + " not known");
		}
	}
}
