/*
 * Loads a PKCS#12 client certificate file and presents the key managers built from it as one
 * X509KeyManager. load unlocks the store with the passphrase, builds SunX509 key managers from it
 * with the same passphrase, and wraps them. Each lookup method then asks the X509 delegates in
 * array order and returns the first non-null answer. A forced alias, when present, takes
 * precedence over the delegates in client alias selection, but load always passes none.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientCertKeyManager implements X509KeyManager {
  /**
   * Delegates produced by the key manager factory; only the X509KeyManager entries among them are
   * consulted, in array order.
   */
  private final KeyManager[] managers;
  /**
   * Alias forced for client authentication; when null, chooseClientAlias asks the delegates
   * instead. load always stores null here.
   */
  private final String alias;

  public static X509KeyManager load(@NotNull Path certFile, @Nullable String passphrase) throws IOException {
    // A missing passphrase fails before the file is opened, because both the PKCS#12 store and its
    // private keys are unlocked with it.
    if (passphrase == null) {
      throw new IOException("No client certificate passphrase supplied (did you forget to specify?).");
    }

    char[] pass = passphrase.toCharArray();
    KeyStore store = null;
    // try-with-resources closes the file stream once the store has read it.
    // GeneralSecurityException from the key store is rewrapped so the method declares only
    // IOException.
    try (InputStream inputStream = Files.newInputStream(certFile)) {
      store = KeyStore.getInstance("PKCS12");
      if (store != null) {
        store.load(inputStream, pass);
      }
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }

    KeyManager[] managers = null;

    if (store != null) {
      try {
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        if (factory != null) {
          // The store passphrase is reused to recover the private keys, so a store whose key
          // password differs from the store password fails here.
          factory.init(store, pass);
          managers = factory.getKeyManagers();
        }
      } catch (GeneralSecurityException e) {
        throw new IOException(e);
      }
    }

    // null is returned only if no key managers were produced.
    return managers != null
        ? new ClientCertKeyManager(managers, null)
        : null;
  }

  private ClientCertKeyManager(@NotNull KeyManager[] managers, @Nullable String alias) {
    this.managers = managers;
    this.alias = alias;
  }

  @Override
  public String[] getClientAliases(
      String keyType,
      Principal[] issuers
  ) {
    // Each X509 delegate is asked in turn and the first non-null alias list is returned, or null
    // if none has one.
    for (X509KeyManager manager : (List<X509KeyManager>) x509ManagersOf(managers)) {
      final String[] aliases = manager.getClientAliases(keyType, issuers);
      if (aliases != null) {
        return aliases;
      }
    }
    return null;
  }

  @Override
  public String chooseClientAlias(
      String[] keyType,
      Principal[] issuers,
      Socket socket
  ) {
    if (alias != null) {
      return alias;
    }
    // Without a forced alias, the first delegate that picks an alias wins. When none does, an
    // empty string is returned rather than null.
    for (X509KeyManager manager : (List<X509KeyManager>) x509ManagersOf(managers)) {
      final String alias = manager.chooseClientAlias(keyType, issuers, socket);
      if (alias != null) {
        return alias;
      }
    }
    return "";
  }

  @Override
  public String[] getServerAliases(
      String keyType,
      Principal[] issuers
  ) {
    for (X509KeyManager manager : (List<X509KeyManager>) x509ManagersOf(managers)) {
      final String[] aliases = manager.getServerAliases(keyType, issuers);
      if (aliases != null) {
        return aliases;
      }
    }
    return null;
  }

  @Override
  public String chooseServerAlias(
      String keyType,
      Principal[] issuers,
      Socket socket
  ) {
    for (X509KeyManager manager : (List<X509KeyManager>) x509ManagersOf(managers)) {
      final String alias = manager.chooseServerAlias(keyType, issuers, socket);
      if (alias != null) {
        return alias;
      }
    }
    return null;
  }

  @Override
  public X509Certificate[] getCertificateChain(String alias) {
    // Chain and key lookups follow the same first-non-null rule, so the delegate that holds the
    // alias gives the answer.
    for (X509KeyManager manager : (List<X509KeyManager>) x509ManagersOf(managers)) {
      final X509Certificate[] certificateChain = manager.getCertificateChain(alias);
      if (certificateChain != null) {
        return certificateChain;
      }
    }
    return null;
  }

  @Override
  public PrivateKey getPrivateKey(String alias) {
    for (X509KeyManager manager : (List<X509KeyManager>) x509ManagersOf(managers)) {
      final PrivateKey privateKey = manager.getPrivateKey(alias);
      if (privateKey != null) {
        return privateKey;
      }
    }
    return null;
  }

  /**
   * Keeps only X509KeyManager instances and skips other KeyManager kinds, building a new raw list
   * on every call.
   */
  private static List x509ManagersOf(KeyManager[] managers) {
    final List list = new ArrayList();
    for (KeyManager manager : managers) {
      if (manager instanceof X509KeyManager) {
        list.add(manager);
      }
    }
    return list;
  }


}
