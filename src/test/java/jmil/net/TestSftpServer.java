package jmil.net;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.Collections;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * A test SFTP server (Apache MINA SSHD) on 127.0.0.1 on a free port: one user with a password, files under a root folder.
 * Its host key is written to home/.ssh/known_hosts, where SSHUtils looks with user.home set to home.
 */
public class TestSftpServer implements AutoCloseable {

	private final SshServer sshd = SshServer.setUpDefaultServer();

	public TestSftpServer(File root, File home, String sUser, String sPassword) throws Exception {
		SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the system pick one; getPort gives it after start.
		sshd.setPort(0);
		sshd.setKeyPairProvider(hostKeys);
		sshd.setPasswordAuthenticator((sU, sP, session) -> sUser.equals(sU) && sPassword.equals(sP));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		root.mkdirs();
		// Relative paths such as "up" resolve under root.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.getAbsoluteFile().toPath()));
		sshd.start();
		// Runs after start, because only then is the port known for the known_hosts line.
		PublicKey key = hostKeys.loadKeys(null).iterator().next().getPublic();
		File fSSH = new File(home, ".ssh");
		fSSH.mkdirs();
		// A port other than 22 is written as [host]:port. The file is overwritten, so it names
		// this server only.
		Files.write(new File(fSSH, "known_hosts").toPath(), ("[127.0.0.1]:" + getPort() + " " + PublicKeyEntry.toString(key) + "\n").getBytes());
	}

	public int getPort() {
		return sshd.getPort();
	}

	@Override
	public void close() throws IOException {
		// true stops at once, without waiting for open sessions.
		sshd.stop(true);
	}
}
