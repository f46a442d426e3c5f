/*
 * Fills a NetstatTable with local-port-to-uid pairs parsed from /proc/net/tcp6 and then
 * /proc/net/tcp. Each file is read into one reused 64 KiB buffer and split into lines in a reused
 * 1024-char buffer. Each line is parsed at fixed columns: the local port's hex digits after the
 * ':' that ends the local address, and the decimal uid after a space at column 75 (IPv4) or 123
 * (IPv6). All buffers are fields, so an instance serves one caller at a time.
 */
package com.bravidor.mini.vpn.proxy.identify;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;

public class NetstatFetcher {

	private static final int PORT_BUFFER_SIZE = 4;
	private static final int UID_BUFFER_SIZE = 5;

	private static final int MAX_NETSTAT_BUFFER_SIZE = 64 * 1024;
	private static final String TCP6_NETSTAT_FILE_NAME = "/proc/net/tcp6";
	private static final String TCP_NETSTAT_FILE_NAME = "/proc/net/tcp";

	private static final int MAX_LINE_BUFFER_SIZE = 1024;

	private CharBuffer lineBuffer = CharBuffer.allocate(MAX_LINE_BUFFER_SIZE);
	private char[] portBuff = new char[PORT_BUFFER_SIZE];
	private byte[] readBytes = new byte[MAX_NETSTAT_BUFFER_SIZE];
	private char[] uidBuff = new char[UID_BUFFER_SIZE];
	private ByteBuffer readBuffer = ByteBuffer.wrap(readBytes);

	/**
	 * Any exception ends parsing of that file, and the entries already stored remain.
	 */
	private void getTcpLocalPortUIDs(String filePath, NetstatTable netstatTable) {
		RandomAccessFile accessFile = null;
		try {
			readBuffer.clear();
			accessFile = new RandomAccessFile(filePath, "r");
			FileChannel fc = accessFile.getChannel();
			// Ends when the buffer is full, so only the first 64 KiB of a file is parsed.
			while (fc.read(readBuffer) > 0)
				;
			readBuffer.flip();
			parseNetstatFileLocalPorts(readBuffer, filePath, netstatTable);

		} catch (Exception e) {

		} finally {
			if (accessFile != null) {
				try {
					accessFile.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private boolean handleLine(String fileName, NetstatTable netstatTable){
		boolean isValidConnection = false;
		int lineBufferLimit = lineBuffer.limit();

		// Shorter lines cannot reach the uid column and are skipped.
		if (lineBufferLimit < (fileName.equals(TCP_NETSTAT_FILE_NAME)?75:123)) {
			return isValidConnection;
		}
		
		if (fileName.equals(TCP_NETSTAT_FILE_NAME) == true) {
			lineBuffer.position(14);
		}
		if (fileName.equals(TCP6_NETSTAT_FILE_NAME) == true) {
			lineBuffer.position(38);
		}

		// The local address is 8 hex digits for IPv4 and 32 for IPv6 after the slot number, so its
		// ':' sits at column 14 or 38; lines without it there are skipped.
		if (lineBuffer.get() != ':') {
			lineBuffer.position(0);
			return isValidConnection;
		}

		lineBuffer.get(portBuff);
		String currentPortString = String.valueOf(portBuff);

		// The four hex digits are the port, e.g. "0050" gives 80.
		int currentPortInt = Integer.parseInt(currentPortString, 16);
		lineBuffer.position(fileName.equals(TCP_NETSTAT_FILE_NAME)?75:123);
		if (lineBuffer.get() != 0x20) {
			lineBuffer.position(0);
			return isValidConnection;
		}
		lineBuffer.get(uidBuff);
		String currentUidString = String.valueOf(uidBuff).trim();
		// The field is five wide, or as wide as a longer uid: read on to the space after it.
		for (char c = lineBuffer.get(); c != ' '; c = lineBuffer.get()) {
			currentUidString += c;
		}
		int currentUidInt = Integer.parseInt(currentUidString);

		netstatTable.put(currentPortInt, currentUidInt);

		isValidConnection = true;
		return isValidConnection;
	}
	
	private void parseNetstatFileLocalPorts(ByteBuffer input, String fileName,
			NetstatTable netstatTable) {

		while (readNextLine(readBuffer)) {
			handleLine(fileName, netstatTable);
		}
	}

	/**
	 * Returns true only on a newline; a last line without one, or a line over 1024 chars, returns
	 * false and ends parsing of the file. Bytes are cast straight to char, which suits the ASCII
	 * content.
	 */
	private boolean readNextLine(ByteBuffer input) {
		lineBuffer.clear();
		try {
			if (input.hasRemaining()) {
				while (input.hasRemaining() && lineBuffer.hasRemaining()) {
					char temp = (char) input.get();
					if (temp == '\n')
						return true;
					else
						lineBuffer.put(temp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * IPv6 first, so a port listed in both files ends with its IPv4 uid.
	 */
	public void getTcpLocalPortUIDs(NetstatTable netstatTable) {
		getTcpLocalPortUIDs(TCP6_NETSTAT_FILE_NAME, netstatTable);
		getTcpLocalPortUIDs(TCP_NETSTAT_FILE_NAME, netstatTable);
	}
}
