package cn.org.bjca.anysign.android.issue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Key pairs and self-signed certificates of the tests' own, since no private key of the shipped
 * certificate is to be had.
 */
public final class TestCertificates {

	public static final BouncyCastleProvider BC = new BouncyCastleProvider();

	public final KeyPair keyPair;
	/** Base64 DER, the form SignatureVerifier takes. */
	public final String cert;
	private final String signatureAlgorithm;

	public TestCertificates(String keyAlgorithm, AlgorithmParameterSpec spec, String signatureAlgorithm)
			throws Exception {
		this.signatureAlgorithm = signatureAlgorithm;
		KeyPairGenerator generator = KeyPairGenerator.getInstance(keyAlgorithm, BC);
		generator.initialize(spec);
		keyPair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=test");
		Date now = new Date();
		byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
				new Date(now.getTime() + 86400000L), name, keyPair.getPublic())
				.build(new JcaContentSignerBuilder(signatureAlgorithm).setProvider(BC).build(keyPair.getPrivate()))
				.getEncoded();
		cert = Base64.getEncoder().encodeToString(der);
	}

	/** The Base64 DER signature of the text's GB2312 bytes, as SignatureVerifier checks it. */
	public String sign(String text) throws Exception {
		Signature signature = Signature.getInstance(signatureAlgorithm, BC);
		signature.initSign(keyPair.getPrivate());
		signature.update(text.getBytes("gb2312"));
		return Base64.getEncoder().encodeToString(signature.sign());
	}
}
