/*
 * Decides whether a TLS peer's certificate chain is trusted by handing it to the first
 * X509TrustManager from a SunX509 factory built over a freshly created key store. For server
 * chains that this delegate rejects, it asks the user through a warning dialog. A leaf certificate
 * the user accepts is remembered, so later handshakes that present the same leaf pass without a
 * new prompt. If construction fails, X509TM stays null, both check methods return without
 * checking, and getAcceptedIssuers returns null.
 */
package com.lorletec.rdp.sslgateway;

import com.lorletec.rdp.gui.CertificateWarningDialog;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public class QueryTrustManger implements X509TrustManager {
	static Logger logger = Logger.getLogger(QueryTrustManger.class);
	TrustManagerFactory ClientTMF = null;
	TrustManager[] ClientTMs = null;
	X509TrustManager X509TM = null;
	KeyStore ClientKS = null;
	// the one certificate that the user accepted in the warning dialog
	X509Certificate AcceptedCert = null;
	
	/**
	 * When true, checkServerTrusted returns without looking at the chain; checkClientTrusted is
	 * not affected.
	 */
	boolean IgnoreCertErrors = false;
	public void SetIgnoreCertError(boolean bIgnore) {
		IgnoreCertErrors = bIgnore;
	}

	public QueryTrustManger() {
		try {
			ClientKS = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream and a null password gives an empty key store, so the
			// factory is initialised from this in-memory store rather than from a file.
			ClientKS.load(null, null);
			ClientTMF = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
			ClientTMF.init(ClientKS);
			TrustManager[] ClientTMs = ClientTMF.getTrustManagers();
			if (ClientTMs != null) {
				// The X509TM == null test ends the loop at the first X509 trust manager found.
				for (int i = 0; X509TM == null && i < ClientTMs.length; i++) {
					if (ClientTMs[i] instanceof X509TrustManager)
						X509TM = (X509TrustManager) ClientTMs[i];
				}
			}
		} catch (NoSuchAlgorithmException e) {
			// Each failure is only logged, and X509TM keeps whatever value it had, possibly null.
			logger.error(e.getMessage());
		} catch (NoSuchProviderException e1) {
			logger.error(e1.getMessage());
		} catch (KeyStoreException e2) {
			logger.error(e2.getMessage());
		} catch (IOException | CertificateException e3) {
			logger.error(e3.getMessage());
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if (X509TM != null) {
			try {
				X509TM.checkClientTrusted(chain, authType);
			} catch (CertificateException ex) {
				logger.info("checkClientTrusted CertificateException: " + ex.getMessage());
				// TODO: Anzeigen und Nachfragen ob diese akzeptiert werden soll...
				throw ex;
			}
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if (IgnoreCertErrors == false && X509TM != null) {
			try {
				X509TM.checkServerTrusted(chain, authType);
			} catch (CertificateException ex) {
				// Only the leaf certificate is compared with the one accepted earlier; a match
				// ends the check as if the delegate had passed it.
				if (chain[0].equals(AcceptedCert))
					return;
				logger.info("checkServerTrusted  CertificateException: "
						+ ex.getMessage());
				for (int i = 0; i < chain.length; i++) {
					logger.info("Certificate: " + i);
					logger.info("SubjectDN: " + chain[i].getSubjectDN());
					logger.info("IssuerDN: " + chain[i].getIssuerDN());
					logger.info("Vaild: " + chain[i].getNotBefore() + " - " + chain[i].getNotAfter());
					logger.info("Subject: " + chain[i].getSubjectAlternativeNames());
				}
				// If showDialog(null) returns true, the leaf is accepted for this instance;
				// otherwise the original exception propagates and the handshake fails.
				CertificateWarningDialog dlg = new CertificateWarningDialog(ex.getMessage().toString(), chain);
				if (dlg.showDialog(null) == true) {
					logger.info("Accepting now this Certificate");
					AcceptedCert = chain[0];
				}
				else throw ex;
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		if (X509TM != null)
			return X509TM.getAcceptedIssuers();
		return null;
	}
}
