/*
 * Appends packets to a capture file on external storage. The file is opened lazily with a fixed
 * header, and each log call writes a record header, a 14-byte placeholder link header and the
 * packet, then flushes. isBad picks a link header differing only in its first byte, which marks
 * the packet within the capture. I/O errors are swallowed, so logging never throws to callers.
 */
package com.bravidor.mini.vpn.vpn;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class PacketLogger {
	private static final String PCAP_FILE_NAME = "/sdcard/onavo.cap";
	private static final byte[] PCAP_FILE_HEADER = { (byte) 0xd4, (byte) 0xc3,
			(byte) 0xb2, (byte) 0xa1, 0x02, 0x00, 0x04, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff,
			0x00, 0x00, 0x01, 0x00, 0x00, 0x00 };

	private static final byte[] VIRTUAL_ETHERNET_HEADER = { 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x00 };

	private static final byte[] VIRTUAL_ETHERNET_HEADER_BAD = { 0x01, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08,
			0x00 };

	/**
	 * Stays null when opening the file throws, so each later log call tries to open it again.
	 */
	private static DataOutputStream pcapFile;

	private static void initPcapFile() {
		try {
			pcapFile = new DataOutputStream(new FileOutputStream(PCAP_FILE_NAME));
			pcapFile.write(PCAP_FILE_HEADER);
		} catch (IOException e) {
		}
	}

	@Deprecated
	private static void initPcapFileIfNeeded() {
		if (pcapFile == null) {
			initPcapFile();
		}
	}

	public static void log(byte[] pkt, boolean isBad) {
		initPcapFileIfNeeded();
		if (pcapFile == null) {
			return;
		}
		Date now = new Date(System.currentTimeMillis());
		try {
			// Record header is seconds, the microseconds of the remainder, then two length fields.
			// A 60-byte packet gives 60 + 14 = 74 for both.
			writeInt((int) (now.getTime() / 1000));
			// For example, 1234 ms past the second gives 234 * 1000 = 234000 microseconds.
			writeInt((int) (now.getTime() % 1000 * 1000));
			writeInt(pkt.length + VIRTUAL_ETHERNET_HEADER.length);
			writeInt(pkt.length + VIRTUAL_ETHERNET_HEADER.length);

			if (!isBad) {
				pcapFile.write(VIRTUAL_ETHERNET_HEADER);
			} else {
				pcapFile.write(VIRTUAL_ETHERNET_HEADER_BAD);
			}
			pcapFile.write(pkt);
			pcapFile.flush();
		} catch (IOException e) {
		}
	}

	// Little-endian 32-bit write
	private static void writeInt(int x) {
		try {
			// Bytes go out low first, so 74 is written as 4A 00 00 00.
			pcapFile.write((byte) ((x >> 0) & 0xff));
			pcapFile.write((byte) ((x >> 8) & 0xff));
			pcapFile.write((byte) ((x >> 16) & 0xff));
			pcapFile.write((byte) ((x >> 24) & 0xff));
		} catch (IOException e) {
		}
	}
}
