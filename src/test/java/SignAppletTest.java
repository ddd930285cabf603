/*
 * Drives the applet the way a Firefox page would, against one temporary NSS profile built once
 * with two self-signed certificates, and checks Firma, MultiFirma and FirmaWeb by verifying each
 * result with SHA1withRSA against the certificate the applet reports. Every test starts a Usuario
 * before the call, so its queued answers are waiting for the dialogs that call opens. An empty
 * pendientes() afterwards shows that each expected dialog appeared. The profile, the applet and
 * its last certificate are shared through static fields.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Los trabajos del applet en una pagina con Firefox, con un profile de dos certificados.
 */
class SignAppletTest
{
    /**
     * SinPerfilTest uses this too; the JSObject stub answers navigator.userAgent with the system
     * property of that name.
     */
    static final String FIREFOX = "Mozilla/5.0 (X11; Linux x86_64; rv:115.0) Gecko/20100101 Firefox/115.0";
    static final String UNO = "CN=Uno,O=Prueba";
    static final String DOS = "CN=Dos,O=Prueba";
    /**
     * The signatures are verified over the bytes of "hola", so these are those bytes in Base64.
     */
    static final String DATOS = "aG9sYQ==";

    static Path casa;
    static SignApplet applet;

    @BeforeAll
    static void arrancar() throws Exception
    {
        // Runs once for the whole class, and the user agent is set before the applet starts, so
        // the page answers as Firefox from the first call.
        casa = Perfil.crear(".mozilla/firefox/prueba.default", UNO, DOS);
        System.setProperty("navigator.userAgent", FIREFOX);
        applet = Navegador.arrancar();
    }

    @Test
    void arrancaYMuestraLosCertificados()
    {
        assertTrue(applet.isInicializado());
        // cancelar presses the second text button; filas is filled from the list before the click,
        // so both subjects can be checked.
        Usuario usuario = new Usuario("cancelar");
        assertEquals("", applet.Firma(DATOS));
        assertTrue(usuario.filas.containsAll(List.of(UNO, DOS)), usuario.filas.toString());
        assertEquals(List.of(), usuario.pendientes());
    }

    @Test
    void firma() throws Exception
    {
        // Empty data gives null; no Usuario is started for this call.
        assertNull(applet.Firma(""));

        // Row 0 is chosen and the password dialog is cancelled, so the result is empty; the last
        // empty answer presses the first button of a later dialog if one shows.
        Usuario usuario = new Usuario("0", "cancelar", "");
        assertEquals("", applet.Firma(DATOS));
        // Kept to show below that signing with row 1 replaces the stored certificate.
        String anterior = applet.getCertificate();

        // Aceptar sin fila elegida deja la ventana abierta
        usuario = new Usuario("", "1", "clave:" + Usuario.CLAVE);
        String firma = applet.Firma(DATOS);
        assertEquals(List.of(), usuario.pendientes());
        // The result has the form cert=<certificate>;enc=<signature>, both in Base64, and each
        // part is cut out by its marker.
        String cert = firma.substring("cert=".length(), firma.indexOf(";enc="));
        String enc = firma.substring(firma.indexOf(";enc=") + ";enc=".length());
        // filas keeps the list rows in order, so index 1 is the subject of the chosen row.
        assertEquals(new X500Principal(usuario.filas.get(1)), certificado(cert).getSubjectX500Principal());
        assertTrue(verifica(cert, enc, "hola".getBytes()));
        assertEquals(cert, applet.getCertificate());
        assertNotEquals(anterior, cert);
    }

    @Test
    void multiFirma() throws Exception
    {
        new Usuario("0", "clave:" + Usuario.CLAVE);
        // MultiFirma returns only the signature; the certificate comes from getCertificate.
        String firma = applet.MultiFirma(DATOS);
        assertTrue(verifica(applet.getCertificate(), firma, "hola".getBytes()));
    }

    @Test
    void firmaWeb() throws Exception
    {
        Path a = Files.writeString(casa.resolve("a.txt"), "adjunto uno");
        Path b = Files.writeString(casa.resolve("b.txt"), "adjunto dos");
        Usuario usuario = new Usuario("0", "clave:" + Usuario.CLAVE);
        // el texto se firma en UTF-8, sea cual sea el juego de caracteres del equipo
        String firma = applet.FirmaWeb("a=ñ~b=2||", "1.2.3=" + a + ",1.2.4=" + b);
        // For "a=ñ~b=2||" the signed text becomes "a=ñ\r\nb=2||ClientSigningTime=<t>||". The
        // expected string is its SHA-1 in Base64, then one "||id@@sha1" entry per attachment, and
        // a closing ||.
        String digest = sha1(("a=ñ\r\nb=2||ClientSigningTime=" + applet.getClSigningTime() + "||").getBytes(StandardCharsets.UTF_8))
                        + "||1.2.3@@" + sha1(Files.readAllBytes(a)) + "||1.2.4@@" + sha1(Files.readAllBytes(b)) + "||";
        assertTrue(verifica(applet.getCertificate(), firma, digest.getBytes()));
        assertEquals(new X500Principal(usuario.filas.get(0)),
                     certificado(applet.getCertificate()).getSubjectX500Principal());

        // Un ClientSigningTime que ya viene se sustituye
        new Usuario("0", "clave:" + Usuario.CLAVE);
        firma = applet.FirmaWeb("ClientSigningTime=1||a=1", null);
        // The pair comes back with the applet's own time. With no attachments the string is just
        // one SHA-1 and a closing ||.
        digest = sha1(("ClientSigningTime=" + applet.getClSigningTime() + "||a=1").getBytes()) + "||";
        assertTrue(verifica(applet.getCertificate(), firma, digest.getBytes()));

        Path vacio = Files.createFile(casa.resolve("vacio.txt"));
        // No password answer is queued, because signing stops at the empty file: the row is chosen
        // and the empty answer closes the message.
        usuario = new Usuario("0", "");
        assertEquals("", applet.FirmaWeb("a=1", "1.2.3=" + vacio));
        assertTrue(usuario.vistos.contains("El fichero adjunto " + vacio + " no tiene datos. Firmado cancelado."),
                   usuario.vistos.toString());
    }

    /**
     * Rebuilds an X.509 certificate from the Base64 text the applet returns.
     */
    static X509Certificate certificado(String base64) throws Exception
    {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    static boolean verifica(String cert, String firma, byte[] datos) throws Exception
    {
        // Fixed to the JDK's SunRsaSign provider; getInstance throws if that provider is not
        // installed.
        Signature sig = Signature.getInstance("SHA1withRSA", "SunRsaSign");
        sig.initVerify(certificado(cert).getPublicKey());
        sig.update(datos);
        return sig.verify(Base64.getDecoder().decode(firma));
    }

    static String sha1(byte[] datos) throws Exception
    {
        // SHA-1 in Base64, the same form used for every part of the expected digest strings.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(datos));
    }
}
