package org.ow2.jasmine.agent.common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Utilities {
	private static final int SCAN_TIMEOUT = 1000;

	/**
	 * Copies the stream into a new temporary file.
	 */
	public static File convertStreamToFile(InputStream in) throws IOException {
		File file = File.createTempFile("agent", ".txt");
		try {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
		return file;
	}

	/**
	 * True when a TCP connection to that port of that address succeeds.
	 */
	public static boolean scan(int port, InetAddress address) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(address, port), SCAN_TIMEOUT);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The first line of the file that contains search, or null.
	 */
	public static String getStringInFile(String search, File file) throws IOException {
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.contains(search)) {
					return line;
				}
			}
		}
		return null;
	}
}
