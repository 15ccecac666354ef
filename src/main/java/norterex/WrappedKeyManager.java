package norterex;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

import org.jetbrains.annotations.NotNull;

/**
 * Passes every call to the policy's X509 key manager and raises the retry flag when the server asks
 * for a client certificate: an SSL failure after that may be worth another try.
 */
class WrappedKeyManager implements X509KeyManager
{
  private final X509KeyManager delegate;
  private final ConnectionOptions retryOptions;

  WrappedKeyManager( @NotNull KeyManager delegate, @NotNull ConnectionOptions retryOptions )
  {
    // Fails with ClassCastException unless the given key manager is an X509KeyManager.
    this.delegate = (X509KeyManager)delegate;
    this.retryOptions = retryOptions;
  }

  @Override
  public String chooseClientAlias( String[] keyType, Principal[] issuers, Socket socket )
  {
    // JSSE calls this when the server asks for a client certificate, so the flag is raised before
    // any alias is chosen, even when none is found.
    retryOptions.setAccepted( true );
    return delegate.chooseClientAlias( keyType, issuers, socket );
  }

  /**
   * The remaining methods pass through unchanged.
   */
  @Override
  public String[] getClientAliases( String keyType, Principal[] issuers )
  {
    return delegate.getClientAliases( keyType, issuers );
  }

  @Override
  public String[] getServerAliases( String keyType, Principal[] issuers )
  {
    return delegate.getServerAliases( keyType, issuers );
  }

  @Override
  public String chooseServerAlias( String keyType, Principal[] issuers, Socket socket )
  {
    return delegate.chooseServerAlias( keyType, issuers, socket );
  }

  @Override
  public X509Certificate[] getCertificateChain( String alias )
  {
    return delegate.getCertificateChain( alias );
  }

  @Override
  public PrivateKey getPrivateKey( String alias )
  {
    return delegate.getPrivateKey( alias );
  }
}
