/*
 * Hands each trust check to the wrapped X509 trust manager unchanged and adds no rule of its own.
 */
package norterex;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jetbrains.annotations.NotNull;

/**
 * Passes every check to the policy's X509 trust manager.
 */
class WrappedTrustManager implements X509TrustManager
{
  private final X509TrustManager delegate;

  WrappedTrustManager( @NotNull TrustManager delegate )
  {
    // The cast fails with ClassCastException right away when the given manager is not an
    // X509TrustManager, before any check runs.
    this.delegate = (X509TrustManager)delegate;
  }

  @Override
  public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException
  {
    delegate.checkClientTrusted( chain, authType );
  }

  @Override
  public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException
  {
    // A CertificateException from the delegate passes through and rejects the server's chain.
    delegate.checkServerTrusted( chain, authType );
  }

  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    return delegate.getAcceptedIssuers();
  }
}
