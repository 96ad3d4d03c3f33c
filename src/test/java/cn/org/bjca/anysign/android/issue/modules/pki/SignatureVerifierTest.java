/*
 * Signs a text with a fresh RSA key and self-signed certificate, then checks that verifySignature
 * accepts it only with the exact text and the SHA1withRSA constant.
 */
package cn.org.bjca.anysign.android.issue.modules.pki;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.org.bjca.anysign.android.issue.TestCertificates;

import java.security.spec.RSAKeyGenParameterSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {

	@Test
	public void sha1WithRsaVerifiesOnlyItsOwnText() throws Exception {
		TestCertificates rsa = new TestCertificates("RSA", new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4),
				"SHA1withRSA");
		String signature = rsa.sign("签名原文");
		SignatureVerifier verifier = new SignatureVerifier(RuntimeEnvironment.getApplication());

		assertTrue(verifier.verifySignature("签名原文", signature, rsa.cert, SignatureVerifier.ALG_SHA1WITHRSA));
		// One added char in the text makes verification fail.
		assertFalse(verifier.verifySignature("签名原文!", signature, rsa.cert, SignatureVerifier.ALG_SHA1WITHRSA));
		// The right signature under the SM2 algorithm constant fails.
		assertFalse(verifier.verifySignature("签名原文", signature, rsa.cert, SignatureVerifier.ALG_SM3WITHSM2));
		// An algorithm code matching neither constant yields false rather than throwing.
		assertFalse(verifier.verifySignature("签名原文", signature, rsa.cert, 3));
	}
}
