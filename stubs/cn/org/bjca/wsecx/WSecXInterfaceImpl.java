/*
 * Stand-in for the maker's security SDK (cn.org.bjca.wsecx), which can't be had here. It holds
 * only the members SignatureVerifier calls and verifies for real with BouncyCastle: cert is a
 * Base64 DER X.509 certificate, signature a Base64 DER signature.
 */
package cn.org.bjca.wsecx;

import android.content.Context;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.util.encoders.Base64;

import java.io.IOException;

public class WSecXInterfaceImpl {

	public WSecXInterfaceImpl(Context context) {
	}

	/**
	 * SM3withSM2 with the standard default user id, against the certificate's public key.
	 */
	public boolean SM2Verify(byte[] data, String signature, int alg, String cert) throws IOException {
		return verify(new SM2Signer(), data, signature, cert);
	}

	/**
	 * SHA1withRSA against the certificate's public key.
	 */
	public boolean RSAVerify(byte[] data, String signature, int alg, String cert) throws IOException {
		return verify(new RSADigestSigner(new SHA1Digest()), data, signature, cert);
	}

	private static boolean verify(Signer signer, byte[] data, String signature, String cert) throws IOException {
		signer.init(false, PublicKeyFactory.createKey(
				Certificate.getInstance(Base64.decode(cert)).getSubjectPublicKeyInfo()));
		signer.update(data, 0, data.length);
		return signer.verifySignature(Base64.decode(signature));
	}
}
