/*
 * Validates certificate chains for the socket connection by handing every check to the platform's
 * default X.509 trust manager, so acceptance follows the system's trusted CA set.
 */
package fox.core.comm.socket;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * sslsocket连接使用的证书管理器
 */
public class CustomTrustManager implements X509TrustManager {

	// 网关出示的证书按系统信任的CA证书校验
	private final X509TrustManager trustManager;

	public CustomTrustManager() throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory load the platform's default trust store rather than an
		// app-supplied one.
		factory.init((KeyStore) null);
		// Only the first manager the factory returns is kept, and it receives all three calls
		// below.
		trustManager = (X509TrustManager) factory.getTrustManagers()[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}
}
