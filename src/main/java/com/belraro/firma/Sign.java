/*
 * Holds the certificates returned by CertsExtractor, lets the user choose one through
 * CertSelectionUI, and signs data with that choice. muestraVentanaSeleccion must run before any
 * signing or certificate call, since it fills the list and sets the chosen index; each signing
 * method returns null when anything throws.
 */
package com.belraro.firma;

import com.belraro.firma.certs.CertsExtractor;
import com.belraro.utilidades.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Vector;

/**
 * <p>Description: Clase con la funcionalidad para realizar los procedimientos de firma</p>
 */
public class Sign
{
    /**
     * JSS X509Certificate objects; nombres_cert holds their subject names in the same order, so
     * the dialog index maps straight to an element.
     */
    private Vector certificados;
    /**
     * Stays -1 until a choice is made; elementAt(-1) throws, and the callers turn that into null.
     */
    private int cert_selected = -1;
    private String[] nombres_cert = null;

    public Sign()
    {
        certificados = null;
    }

    public void inicializarCertificados()
    {
        // Obtenemos los certificados instalados
        certificados = CertsExtractor.getInstance().getCertificates();
        nombres_cert = new String[certificados.size()];
        for (int i = 0; i < certificados.size(); ++i)
        {
            nombres_cert[i] = ((org.mozilla.jss.crypto.X509Certificate) certificados.elementAt(i)).getSubjectDN().getName();
        }
    }

    public String getSignature(String data)
    {
        try
        {
            // The input is Base64 text and is decoded before signing.
            return (CertsExtractor.getInstance().Firma(new Base64().decode(data),
                    (org.mozilla.jss.crypto.X509Certificate)certificados.elementAt(cert_selected)));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public String getMultiSignature(String data)
    {
        try
        {
            // Same Base64 decoding as getSignature, but the bytes go to CertsExtractor.FirmaWeb.
            return(CertsExtractor.getInstance().FirmaWeb(new Base64().decode(data),
                (org.mozilla.jss.crypto.X509Certificate)certificados.elementAt(cert_selected)));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }


    public String getSignatureWeb(String data)
    {
        try
        {
            // Here the text itself is signed as UTF-8 bytes, without Base64 decoding.
            return(CertsExtractor.getInstance().FirmaWeb(data.getBytes("UTF-8"),
                    (org.mozilla.jss.crypto.X509Certificate)certificados.elementAt(cert_selected)));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }


    public Certificate getSigningCertificate()
    {
        Certificate cert;

        try
        {
            // Re-parses the JSS certificate's encoding through the standard X.509 factory so
            // callers get a java.security.cert.Certificate.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            org.mozilla.jss.crypto.X509Certificate el_certificado = (org.mozilla.jss.crypto.X509Certificate)certificados.elementAt(cert_selected);
            cert = cf.generateCertificate(new ByteArrayInputStream(el_certificado.getEncoded()));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
        return cert;
    }

        public boolean muestraVentanaSeleccion()
        {
            // Reloads the certificate list on every call, so the dialog shows certificates
            // installed since the last one.
            inicializarCertificados();

            // Mostramos la ventana de seleccion de certificado

            CertSelectionUI.SeleccionCertificado(nombres_cert);
            // Esperamos a que el usuario haya seleccionado el certificado
            cert_selected = CertSelectionUI.selected;
            if (cert_selected == -1)
                return false;

            return true;
        }


}
