/*
 * Browser applet that lets page JavaScript ask for signatures made with a certificate the user
 * picks. init reads the browser user agent, hands it to CertsExtractor and builds the Sign helper,
 * and sets the ready flag only if every step succeeds; otherwise it redirects to an install page.
 * Each public entry point (Firma, MultiFirma, FirmaWeb) stores its arguments in fields and runs
 * the matching private worker under doPrivileged; the worker shows the certificate dialog and asks
 * Sign to sign. Workers return null on bad input or errors, an empty string when signing is not
 * done, and otherwise the signature. getCertificate and getClSigningTime read state left by the
 * last signing.
 */
import com.belraro.firma.Sign;
import com.belraro.firma.certs.CertsExtractor;
import com.belraro.utilidades.Base64;
import com.belraro.utilidades.RawData;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;

import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

/**
 * <p>Description: Permite realizar el proceso de firma en la aplicacion
 */
public class SignApplet extends Applet
{
    // Clase con la lógica para realizar la firma de datos
    private boolean inicializado = false;
    /**
     * Created in init and reused for every signing; its selected certificate is the one
     * getCertificate reports.
     */
    private Sign m_signObj = null;

    /**
     * Rebuilt on each web signing to collect the attachments and name-value text whose digest is
     * signed.
     */
    private RawData m_rawData = null;
    /**
     * Cache of the Base64 certificate text; every worker clears it so getCertificate recomputes it
     * for the certificate picked in that run.
     */
    private String m_strCert = null;
    /**
     * Milliseconds since the epoch as decimal text, stamped by FirmaWeb just before the digest is
     * taken; null until a web signing reaches that step.
     */
    private String m_clSigningTime = null;
    private String userAgent; // agente del navegador

    // parametros de entrada a la aplicacion

    private String nvpair = null;
    /**
     * Comma-separated OID=path entries; FirmaWeb trims this list and consumes it while parsing, so
     * it is empty afterwards.
     */
    private String attachments = null;
    /**
     * Base64 input for Firma and MultiFirma; the public methods set it right before running their
     * worker.
     */
    private String strfirmar = null;

    /**
     * Indica si se ha inicializado correctamente el applet, de forma que se
     * puede firmar correctamente
     * @return boolean
     */
    public boolean isInicializado()
    {
        return inicializado;
    }

    /**
     * Called by the applet container before any scripting call. A missing class or native library
     * gets a redirect with an error query, and any other Exception redirects to the plain install
     * URL. Both load in the frame named by the framepgerror parameter, and in each case
     * inicializado stays false.
     */
    public void init()
    {
        try
        {
            System.out.println("Inicializando");
            // Conseguir el user agent
            JSObject win = JSObject.getWindow(this);
            // Reads the user agent through the page's JavaScript; a failure here lands in the
            // generic Exception branch.
            userAgent = (String) win.eval("navigator.userAgent");
            System.out.println("User Agent -> " + userAgent);

            // Notificar el user agent
            CertsExtractor.setUserAgent(userAgent);

            // Sign's constructor does not touch the certificate store; the getInstance call below
            // is what shows the library can be reached, so an error there skips setting
            // inicializado.
            m_signObj = new Sign();
            // Comprobar si es posible obtener una lista de certificados
            CertsExtractor.getInstance();
            System.out.println("Componente de firma inicializado");
            inicializado = true;
        }
        catch (NoClassDefFoundError ex)
        {
            ex.printStackTrace();
            // Redireccionar a la pagina de error mostrando div de instalacion
            // mediante jss33
            System.out.println("Redireccionando pagina instalacion Librería Mozilla JSS33...");

            try
            {
                // A failing redirect is only printed, leaving the applet uninitialised with no
                // page change.
                getAppletContext().showDocument(new URL(getParameter("urlinstalacion") +
                        "?error=jss33"), getParameter("framepgerror"));
            }
            catch (Exception ex1)
            {
                ex1.printStackTrace();
            }
        }
        catch (UnsatisfiedLinkError ex)
        {
            ex.printStackTrace();
            // Redireccionar a la pagina de error mostrando div de instalacion
            // mediante jss33
            System.out.println("Redireccionando pagina instalacion Libreria Mozilla JSS33...");

            try
            {
                getAppletContext().showDocument(new URL(getParameter("urlinstalacion") +
                        "?error=jss33"), getParameter("framepgerror"));
            }
            catch (Exception ex1)
            {
                ex1.printStackTrace();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // redireccionar a la pagina de error sin mostrar el div de instalacion
            // ya que no exite error de librerias
            System.out.println("Redireccionando pagina instalacion...");

            try
            {
                // No query string here, so the install page can tell a library failure apart from
                // other startup errors.
                getAppletContext().showDocument(new URL(getParameter("urlinstalacion")),
                        getParameter("framepgerror"));
            }
            catch (Exception ex1)
            {
                ex1.printStackTrace();
            }
        }
    }

    /**
     * Establece el user agent.
     * @param agent user agent a utilizar
     */
    public void userAgent(String agent)
    {
        // Lets the page replace the user agent CertsExtractor uses after init; the userAgent field
        // is not updated.
        System.out.println("User agent Navegador " + agent);
        CertsExtractor.setUserAgent(agent);
    }


    /**
     * FirmaFicheros
     *
     * @return String
     */
    private String FirmaFicheros()
    {
        // Clearing the cache first makes a later getCertificate report the certificate chosen in
        // this run, not a previous one.
        m_strCert = null;
        String firma = null;
        // Null or empty input is an error (null), distinct from the empty-string result used when
        // signing is simply not done.
        if (strfirmar == null || strfirmar.length() <= 0)
        {
            System.out.println("Parametros de entrada no validos");
            return null;
        }

        try
        {
            System.out.println("Iniciando el proceso de firma");

            // Not being ready is reported as an empty string, the same as a user cancel, so the
            // return value alone cannot tell them apart.
            if (!inicializado)
            {
                System.out.println(
                        "Applet no inicializado correctamente, imposible realizar el proceso de firma");
                return "";
            }
            // Blocks on the modal certificate dialog; false means no certificate was chosen,
            // including when none exist.
            boolean bFirma = m_signObj.muestraVentanaSeleccion();
            if (!bFirma)
            {
                System.out.println("*********** No se realiza la firma *********** ");
                return "";
            }

            // Sign decodes strfirmar from Base64 and signs the bytes with the chosen certificate;
            // it returns null when it hits an exception.
            firma = m_signObj.getSignature(strfirmar);
            System.out.println("********** Fin sesion de firma **********");

            // MAX and CANCEL are sentinel strings from the signing library, not signatures; both
            // map to the empty-string result like a dialog cancel, while null stays an error.
            if (firma == null)
            {
                System.out.println("Error Firmando Datos");
                return null;
            }
            else if (firma.equals("MAX"))
            {
                System.out.println("Intentos de acceso superados");
                return "";
            }
            else if (firma.equals("CANCEL"))
            {
                System.out.println("Acción cancelada");
                return "";
            }
        }
        catch (Exception ex)
        {
            // Any exception, including one from the dialog, becomes null.
            System.out.print("Error Firmando Datos:" + ex.toString());
            ex.printStackTrace();
            return null;
        }
        return firma;
    }


    /**
     * MultiFirma
     *
     * @return String
     */

    private String MultiFirma()
    {
        m_strCert = null;
        String firma = null;
        if (strfirmar == null || strfirmar.length() <= 0)
        {
            System.out.println("Parametros de entrada a MultiFirma no validos");
            return null;
        }

        try
        {
            System.out.println("Iniciando el proceso de multifirma");

            if (!inicializado)
            {
                System.out.println(
                        "Applet no inicializado correctamente, imposible realizar el proceso de multifirma");
                return "";
            }

            boolean bFirma = m_signObj.muestraVentanaSeleccion();
            if (!bFirma)
            {
                System.out.println("*********** No se realiza la multifirma *********** ");
                return "";
            }

            // Same flow as FirmaFicheros, but Sign sends the decoded strfirmar bytes to
            // CertsExtractor.FirmaWeb instead of Firma.
            firma = m_signObj.getMultiSignature(strfirmar);
            System.out.println("********** Fin sesion de multifirma **********");

            if (firma == null)
            {
                System.out.println("Error Firmando Datos");
                return null;
            }
            else if (firma.equals("MAX"))
            {
                System.out.println("Intentos de acceso superados");
                return "";
            }
            else if (firma.equals("CANCEL"))
            {
                System.out.println("Acción cancelada");
                return "";
            }
        }
        catch (Exception ex)
        {
            System.out.print("Error MultiFirmando Datos:" + ex.toString());
            ex.printStackTrace();
            return null;
        }

        return firma;
    }

    /**
     * FirmaWeb
     *
     * @return String
     */
    private String FirmaWeb()
    {
        m_strCert = null;
        String firma = null;
        // This worker checks nvpair instead of strfirmar; attachments may be null.
        if (nvpair == null || nvpair.length() <= 0)
        {
            System.out.println("Parametros de entrada no validos");
            return null;
        }

        try
        {
            // inicializar los certificados
            m_signObj.inicializarCertificados();
            System.out.println("Iniciando el proceso de firma web");

            // inicializarCertificados has already run above, and muestraVentanaSeleccion below
            // reloads the list again before showing the dialog.
            if (!inicializado)
            {
                System.out.println(
                        "Applet no inicializado correctamente, imposible realizar el proceso de firma");
                return "";
            }

            boolean bFirma = m_signObj.muestraVentanaSeleccion();
            if (!bFirma)
            {
                System.out.println("*********** No se realiza la firma *********** ");
                return "";
            }

            // Partimos los NVPair con '\r\n'
            int previous = 0;
            int cur = 0;
            String bloque;
            String nuevabarranvpair = "";

            // Turns '~'-separated pairs into CRLF lines: "a=1~b=2" becomes "a=1\r\nb=2", and
            // "a=1~" becomes "a=1\r\n".
            while (cur != -1)
            {
                // previous marks the start of the current pair; the loop exits when no further '~'
                // is found, leaving the tail for the block below.
                cur = nvpair.indexOf("~", previous);
                if (cur != -1)
                {
                    bloque = nvpair.substring(previous, cur);
                    nuevabarranvpair = nuevabarranvpair + bloque +
                                       '\r' + '\n';
                    previous = cur + 1;
                }
            }

            // bloque final sin terminador
            if (previous < nvpair.length())
            {
                // Runs only when text follows the last '~', so for "a=1~" nothing is appended
                // here.
                bloque = nvpair.substring(previous);
                nuevabarranvpair = nuevabarranvpair + bloque;
            }

            nvpair = nuevabarranvpair;

            // Partimos la lista de anexos
            if (attachments != null)
            {
                // Trimming lets the loop below skip a list made only of spaces.
                attachments = attachments.trim();
            }
            else
            {
                attachments = "";
            }

            // A fresh RawData per call keeps attachments from earlier signings out of this digest.
            m_rawData = new RawData();

            // Consumes the list one comma-separated entry at a time: "1.2.3=/a.pdf,1.2.4=/b"
            // yields "1.2.3=/a.pdf" and then "1.2.4=/b".
            while (attachments.length() > 0)
            {
                // extraer el primer anexo
                cur = attachments.indexOf(',', 0);
                if (cur != -1)
                {
                    bloque = attachments.substring(0, cur).trim();
                    if ((cur + 1) <= attachments.length())
                    {
                        attachments = attachments.substring(cur + 1);
                    }
                    else
                    {
                        attachments = "";
                    }
                }
                else
                {
                    bloque = attachments;
                    attachments = "";
                }

                if (bloque.length() < 0)
                {
                    break;
                }

                // bloque es un OID = path
                previous = bloque.lastIndexOf("=");
                // Splitting at the last '=' keeps any '=' inside the OID part; an entry with no
                // '=' or with an empty path is skipped without notice.
                if (previous != -1)
                {
                    String path;
                    String oid = bloque.substring(0, previous);
                    path = bloque.substring(previous + 1).trim();

                    if (path.length() > 0)
                    {
                        // generar un inputstream y establecerlo
                        FileInputStream fis = new FileInputStream(path);

                        // A missing file throws from the FileInputStream constructor, and the
                        // whole call then returns null; an empty file or empty OID instead shows a
                        // dialog and returns an empty string.
                        if (!setAttachmentFile(fis, oid))
                        {
                            fis.close();
                            JOptionPane.showMessageDialog(null,
                                                          "El fichero adjunto " + path +
                                                          " no tiene datos. Firmado cancelado.",
                                                          "Información",
                                                          JOptionPane.QUESTION_MESSAGE);
                            return "";
                        }
                        fis.close();
                    }
                }
            }

            // Stamped after the dialog and the attachment checks; getClSigningTime exposes this
            // same value.
            m_clSigningTime = Long.toString(new Date().getTime());
            String parnm = "ClientSigningTime=";
            // If the pair is absent it is appended as "ClientSigningTime=<ms>||"; if present, the
            // text between its '=' and the next "||" is replaced, so "ClientSigningTime=1||x"
            // becomes "ClientSigningTime=<ms>||x".
            final int posini = nvpair.indexOf(parnm);

            if (posini == -1)
            {
                System.out.println("Antes: " + nvpair);
                nvpair += parnm + m_clSigningTime + "||";
                System.out.println("Despues: " + nvpair);
            }
            else
            {
                final int posnuev = posini + parnm.length();
                final int posfin = nvpair.indexOf("||", posnuev);
                nvpair = nvpair.substring(0, posnuev) + m_clSigningTime +
                         nvpair.substring(posfin);
            }
            // The final text is encoded as UTF-8 before RawData takes it, so the digest covers
            // exactly these bytes.
            ByteArrayInputStream is = new ByteArrayInputStream(nvpair.getBytes("UTF-8"));
            m_rawData.setNVPairData(is);

            // Only the digest text is signed, and Sign passes it on as UTF-8 bytes rather than
            // decoding it from Base64.
            String data = m_rawData.getDigest();
            System.out.println("Digest: " + data);
            firma = m_signObj.getSignatureWeb(data);
            System.out.println("********** Fin sesion de firma web **********");

            if (firma == null)
            {
                System.out.println("Error Firmando Datos");
                return null;
            }
            else if (firma.equals("MAX"))
            {
                System.out.println("Intentos de acceso superados");
                return "";
            }
            else if (firma.equals("CANCEL"))
            {
                System.out.println("Acción cancelada");
                return "";
            }
        }
        catch (Exception ex)
        {
            System.out.print("Error Firmando Datos Web:" + ex.toString());
            ex.printStackTrace();
            return null;
        }
        return firma;
    }

    /**
     * Nothing to do on start; all work is driven by scripting calls.
     */
    public void start()
    {}

    /**
     * Obtiene el momento exacto donde se realizó la firma Web
     * @return String
     */
    public String getClSigningTime()
    {
        return m_clSigningTime;
    }

    /**
     * Obtiene el certificado usado para firma
     * @return String
     */
    public String getCertificate()
    {
        // Computed once per signing run and reused until a worker clears m_strCert.
        if (m_strCert == null)
        {
            byte[] certificado = null;
            try
            {
                // If no certificate was selected, getSigningCertificate returns null and the
                // resulting exception leaves certificado null, so null is returned.
                certificado = m_signObj.getSigningCertificate().getEncoded();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (certificado == null)
            {
                System.out.println("Error obteniendo certificado");
                return null;
            }

            try
            {
                Base64 b64 = new Base64();
                // A Base64 failure leaves m_strCert null, and that null is returned.
                m_strCert = b64.encodeBytes(certificado);
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }
        return m_strCert;
    }

    /**
     * Para usuario web. Obtiene un PKCS7 con los datos introducidos
     * con un certificado del usuario seleccionado
     * @param nvpair String
     * @param attachments String
     * @return String PKCS7 en BASE64
     */
    public String FirmaWeb(final String nvpair, final String attachments)
    {
        // Arguments pass through fields because the privileged action calls the worker that takes
        // none, so calls must not overlap.
        this.nvpair = nvpair;
        this.attachments = attachments;

        // doPrivileged makes the file reads and library calls run with this applet's own
        // permissions instead of being limited by the script on the calling stack.
        String firma = (String) (
                AccessController.doPrivileged(
                        new PrivilegedAction() {
            public Object run() {
                return FirmaWeb();
            }
        }));

        return firma;
    }


    /**
     * Para usuario web. Obtiene un nuevo PKCS7 con los datos introducidos
     * con un certificado del usuario seleccionado, a partir de un
     * PKCS7 de entrada con certificados.
     *
     * @param strfirmar PKCS7 de entrada con otros certificados en BASE64
     * @return String La nueva multifirma en BASE64
     */
    public String MultiFirma(final String strfirmar)
    {
        // Read by the MultiFirma worker once the privileged action runs.
        this.strfirmar = strfirmar;

        String firma = (String) (
                AccessController.doPrivileged(
                        new PrivilegedAction() {
            public Object run() {
                return MultiFirma();
            }
        }));

        System.out.println("MultiFirma WS: " + firma);
        return firma;
    }

    /**
     * Para usuario de ficheros. Obtiene un PKCS7 con los datos introducidos
     * con un certificado del usuario seleccionado
     * @param strfirmar String
     * @return String PKCS7 en BASE64
     */
    public String Firma(final String strfirmar)
    {
        // Read by FirmaFicheros once the privileged action runs.
        this.strfirmar = strfirmar;

        String firma = (String) (
                AccessController.doPrivileged(
                        new PrivilegedAction() {
            public Object run() {
                return FirmaFicheros();
            }
        }));

        System.out.println("MultiFirma WS: " + firma);
        return firma;
    }

    /**
     * Establece el fichero adjunto
     * @param fis InputStream
     * @param OID_nombre String
     * @return boolean
     */
    private boolean setAttachmentFile(InputStream fis, String OID_nombre)
    {
        try
        {
            // An available() of zero counts as no data, so an empty file is rejected, and an empty
            // OID name is rejected too.
            if ((fis.available() <= 0) || OID_nombre.length() <= 0)
            {
                System.out.println("No hay datos para establecer");
                return false;
            }

            // Any exception from RawData is reported as false, which FirmaWeb treats like an empty
            // file.
            m_rawData.setAttachmentData(fis, OID_nombre);
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }
}
