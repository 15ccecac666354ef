/*
 * Checks that ClientCertKeyManager.load turns a PKCS12 file into an X509KeyManager that offers the
 * file's key and certificate chain, and that a bad passphrase raises IOException. Each test first
 * makes a real store with the running JDK's keytool in a temporary directory. It then compares the
 * manager with the same file loaded through KeyStore.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientCertKeyManagerTest {
  @TempDir
  Path dir;

  /**
   * Creates a fresh RSA key pair under alias me, using one passphrase for both the store and the
   * key. inheritIO sends keytool's output to the test log.
   */
  private Path makeStore() throws Exception {
    Path file = dir.resolve("client.p12");
    String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
    Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "me", "-keyalg", "RSA", "-keysize", "2048",
      "-dname", "CN=Test Client", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.toString(),
      "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
    // A non-zero exit means keytool failed, and the tests would then have no store to load.
    assertEquals(0, process.waitFor());
    return file;
  }

  @Test
  void loadsTheKeyAndChainOfTheFile() throws Exception {
    Path file = makeStore();
    X509KeyManager manager = ClientCertKeyManager.load(file, "secret1");
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(file.toFile())) {
      store.load(in, "secret1".toCharArray());
    }
    // The manager must offer exactly the one alias in the file for RSA client keys, with the same
    // key and chain that KeyStore reads.
    assertArrayEquals(new String[]{"me"}, manager.getClientAliases("RSA", null));
    assertEquals(store.getKey("me", "secret1".toCharArray()), manager.getPrivateKey("me"));
    assertArrayEquals(store.getCertificateChain("me"), (Certificate[])manager.getCertificateChain("me"));
  }

  @Test
  void wrongOrMissingPassphraseFails() throws Exception {
    Path file = makeStore();
    assertThrows(IOException.class, () -> ClientCertKeyManager.load(file, "wrong"));
    // A null passphrase ends in IOException just as a wrong one does.
    assertThrows(IOException.class, () -> ClientCertKeyManager.load(file, null));
  }
}
