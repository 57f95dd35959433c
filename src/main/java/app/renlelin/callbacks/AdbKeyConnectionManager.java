/*
 * Supplies the ADB library with the certificate, private key and device name used to authenticate.
 * The constructor either loads a PKCS#8 RSA key and an X.509 certificate from files, or generates
 * a 2048-bit pair, builds a self-signed certificate valid for ten years and writes both files.
 * Later instances therefore present the same identity as long as both files are kept.
 */
package app.renlelin.callbacks;

import android.content.Context;
import android.os.Build;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * ADB connection manager authenticated by a persistent RSA key and self-signed certificate,
 * both stored in the app's files directory and created on first use.
 */
public final class AdbKeyConnectionManager extends AbsAdbConnectionManager
{
    public final PrivateKey privateKey;
    public final Certificate certificate;

    public AdbKeyConnectionManager(final Context context)
            throws IOException, NoSuchAlgorithmException, CertificateException,
                   InvalidKeySpecException, OperatorCreationException {
        // Tells the base class the device's SDK level before any key work.
        setApi(Build.VERSION.SDK_INT);
        final var keyFile = new File(context.getFilesDir(), "adb.key");
        final var certificateFile = new File(context.getFilesDir(), "adb.crt");
        // Both files must exist. If only one is present, a new key and certificate are generated
        // and overwrite it, which changes the identity.
        if (keyFile.exists() && certificateFile.exists()) {
            // The key file holds the raw PKCS#8 bytes written by getEncoded below, not PEM text.
            final var privateKeySpec = new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath()));
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(privateKeySpec);
            try (final var certificateInput = Files.newInputStream(certificateFile.toPath())) {
                final var certificateFactory = CertificateFactory.getInstance("X.509");
                certificate = certificateFactory.generateCertificate(certificateInput);
            }
        } else {
            final var keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048);
            final var keyPair = keyGen.generateKeyPair();
            final X500Name name = new X500Name("CN=RenleLin");
            final var now = new Date();
            // Subject and issuer are the same name, which makes the certificate self-signed. The
            // serial is the current time in milliseconds. The validity is 1000L*60*60*24*365*10 =
            // 315,360,000,000 ms; this exceeds the int range, so the long literal 1000L keeps the
            // product from overflowing.
            final var builder = new JcaX509v3CertificateBuilder(
                    name,
                    BigInteger.valueOf(now.getTime()),
                    now,
                    new Date(now.getTime() + 1000L * 60 * 60 * 24 * 365 * 10),
                    name,
                    keyPair.getPublic());
            final var signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
            certificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer));
            privateKey = keyPair.getPrivate();
            // Files are written only after both objects are built. If the certificate write fails
            // after the key write succeeds, the next construction regenerates both.
            Files.write(keyFile.toPath(), privateKey.getEncoded());
            Files.write(certificateFile.toPath(), certificate.getEncoded());
        }
    }

    @Override public Certificate getCertificate() {
        return certificate;
    }
    @Override public PrivateKey getPrivateKey() {
        return privateKey;
    }
    @Override public String getDeviceName() {
        return "RenleLin";
    }
}
