/*
 * Checks an SFTP round trip against a TestSftpServer: it makes a directory, uploads a local folder
 * into it, lists it and downloads one file back byte for byte. It then checks how a wrong password
 * is reported. user.home points to the server's home during the test so its known_hosts file is
 * found, and the finally block restores it.
 */
package jmil.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;

import jmil.utils.JMILException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SFTP transfer with SSHUtils against a test server on 127.0.0.1.
 */
public class SSHUtilsTest {

	@TempDir
	Path tmp;

	@Test
	void uploadedDirectoryIsListedAndDownloadedUnchanged() throws Exception {
		File local = tmp.resolve("local").toFile();
		local.mkdirs();
		byte[] bData = new byte[3000];
		for (int i = 0; i < bData.length; i++)
			bData[i] = (byte) (i * 7);
		Files.write(local.toPath().resolve("a.bin"), bData);
		Files.write(local.toPath().resolve("b.txt"), "text".getBytes());
		String sHome = System.getProperty("user.home");
		try (TestSftpServer server = new TestSftpServer(tmp.resolve("root").toFile(), tmp.resolve("home").toFile(), "jmil", "secret")) {
			// The server has already written its host key to home/.ssh/known_hosts, which SSHUtils
			// reads from user.home.
			System.setProperty("user.home", tmp.resolve("home").toString());
			int iPort = server.getPort();
			SSHUtils.makeDirectory("up", "127.0.0.1", iPort, "jmil", "secret");
			SSHUtils.uploadDirectory(local.getPath(), "127.0.0.1", iPort, "jmil", "secret", "up");
			ArrayList<String> aList = SSHUtils.listDirectory("up", "127.0.0.1", iPort, "jmil", "secret");
			// The listing order is not fixed, so the names are sorted before comparing.
			Collections.sort(aList);
			assertEquals(java.util.Arrays.asList("a.bin", "b.txt"), aList);
			File fBack = tmp.resolve("a.back").toFile();
			assertEquals(0, SSHUtils.download("up/a.bin", "127.0.0.1", iPort, "jmil", "secret", fBack.getPath()));
			assertArrayEquals(bData, Files.readAllBytes(fBack.toPath()));

			// a wrong password
			assertEquals(-1, SSHUtils.download("up/a.bin", "127.0.0.1", iPort, "jmil", "wrong", fBack.getPath()));
			assertThrows(JMILException.class, () -> SSHUtils.uploadDirectory(local.getPath(), "127.0.0.1", iPort, "jmil", "wrong", "up"));
		} finally {
			System.setProperty("user.home", sHome);
		}
	}
}
