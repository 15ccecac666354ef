package norterex;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The program's TLS rules: servers are trusted through the JVM's trust store, with the default
 * host name check; the client certificate is the PKCS12 file that the setting tls.clientCert
 * names, opened with tls.clientCertPassphrase; no SSL failure is accepted.
 */
public class TlsPolicy
{
  public static final String CLIENT_CERT = "tls.clientCert";
  public static final String CLIENT_CERT_PASSPHRASE = "tls.clientCertPassphrase";

  /**
   * Null when the settings name no client certificate.
   */
  @Nullable
  public KeyManager keyManager( @NotNull String url, @NotNull ConnectionOptions options ) throws IOException
  {
    final Settings settings = Settings.getInstance();
    final String file = settings.getString( CLIENT_CERT );
    // Only the file setting decides; the passphrase setting is read just when a file is named.
    return file != null ? ClientCertKeyManager.load( Paths.get( file ), settings.getString( CLIENT_CERT_PASSPHRASE ) ) : null;
  }

  @NotNull
  public TrustManager trustManager( @NotNull String url, @NotNull ConnectionOptions options ) throws IOException
  {
    try
    {
      // The default algorithm's factory, set up with a null key store, uses the JVM's default
      // trust store.
      final TrustManagerFactory factory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
      factory.init( (KeyStore)null );
      // Only the first manager is taken; WrappedTrustManager's cast needs it to be an
      // X509TrustManager.
      return factory.getTrustManagers()[ 0 ];
    }
    catch( GeneralSecurityException e )
    {
      // Wrapped so callers handle a single exception type.
      throw new IOException( e );
    }
  }

  @Nullable
  public HostnameVerifier hostnameVerifier( @NotNull String url )
  {
    return null;
  }

  /**
   * Called with null after each request that went through.
   */
  public boolean acceptsSslFailure( @NotNull String url, @Nullable String message )
  {
    return false;
  }
}
