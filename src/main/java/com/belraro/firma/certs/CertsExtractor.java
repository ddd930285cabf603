/*
 * Finds a Mozilla or Firefox profile directory under the user's home, initializes JSS on it, and
 * exposes the user certificates it holds for SHA1withRSA signing. getInstance builds the singleton
 * once, registers a Swing password prompt and calls inicializar, which caches CA subject names and
 * the internal token's user-trusted certificates. getCertificates then adds user-trusted
 * certificates from external tokens to a copy of that cache. Firma and FirmaWeb sign bytes with
 * the private key of a chosen certificate. Every method uses the static CryptoManager cm, so
 * getInstance must succeed before any other call.
 */
package com.belraro.firma.certs;

import com.belraro.utilidades.Base64;

import java.io.File;
import java.security.Signature;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.mozilla.jss.CryptoManager;
import org.mozilla.jss.NoSuchTokenException;
import org.mozilla.jss.crypto.CryptoStore;
import org.mozilla.jss.crypto.CryptoToken;
import org.mozilla.jss.crypto.InternalCertificate;
import org.mozilla.jss.crypto.ObjectNotFoundException;
import org.mozilla.jss.crypto.PrivateKey;
import org.mozilla.jss.crypto.X509Certificate;
import org.mozilla.jss.pkcs11.PK11InternalTokenCert;
import org.mozilla.jss.pkcs11.PK11Token;




public class CertsExtractor {
	
	/**
	 * Singleton built by getInstance; it stays null when the profile search fails, so a later call
	 * repeats the whole search.
	 */
	private static CertsExtractor my = null;
	public static CryptoManager cm = null;
	private static String dbdir = null;
	private static String profile_name = null;
	private static String user_name = null;
	/**
	 * Set through setUserAgent; it must be set before the first getInstance call for the Firefox
	 * profile roots to be tried.
	 */
	private static String userAgent;
	/**
	 * Used as a set: the keys are CA subject DNs and every value is an empty string, filled by
	 * inicializar.
	 */
	private Hashtable cacerts = null;
 
	private CertsExtractor(){}
	
	CryptoToken[] tokens_externos = null;
	/**
	 * User-trusted certificates of the internal token, read once by inicializar; getCertificates
	 * works on a clone, so external-token results are never added here.
	 */
	private Vector certInternos = new Vector();
	
	
	public String getUsuario() {return user_name;}	
	public String getProfile() {return profile_name;}	
	
	public static void setUserAgent(String agent) {userAgent = agent;}
	
public static CertsExtractor getInstance (){
		if (my== null){
			System.out.println("Inicializando en CertsExtractor");
			
			try {
				System.out.println("Parametros del applet");
				user_name = System.getProperty("user.name");
				String user_home = System.getProperty("user.home");	
				profile_name = "default";
				File lector = null;
				
				boolean firefox = false;
				// The match ignores case, so any agent string containing firefox selects the
				// Firefox profile roots first.
				if ((userAgent!=null) && userAgent.toUpperCase().indexOf("FIREFOX") != -1 ) firefox = true;
				System.out.println("¿Estamos en Firefox? " +firefox);
			
				// Each candidate is tried only when the previous one does not exist, so the first
				// existing directory wins.
				if (firefox)
				{
				dbdir = user_home + "/.mozilla/Firefox/Profiles/";
				lector = new File(dbdir);
				if (!lector.exists()) {
					dbdir = user_home + "/.mozilla/firefox/";
					lector = new File(dbdir);
					}
				if (!lector.exists()){
					dbdir = user_home + "/Datos de programa/Mozilla/Firefox/Profiles/";
					lector = new File(dbdir);
					}
				if (!lector.exists()) {
					dbdir = user_home + "/Application Data/Mozilla/Firefox/Profiles/";
					lector = new File(dbdir);
					}
				}
				// Outside Firefox, lector is still null, which also sends the search to the
				// profile_name paths, e.g. user_home/.mozilla/default/.
				if ((lector == null) || !lector.exists()) {
					dbdir = user_home + "/.mozilla/" + profile_name + "/";
					lector = new File(dbdir);
					}
				if (!lector.exists()) { 
					dbdir = user_home + "/Datos de programa/Mozilla/Profiles/" + profile_name + "/";
					lector = new File(dbdir);
					}
				if (!lector.exists()) { 
					dbdir = user_home + "/Application Data/Mozilla/Profiles/" + profile_name + "/";
					lector = new File(dbdir);
					}
				if (!lector.exists()) {
					String mensaje = "No se encuentra el profile";
					System.out.println(mensaje);
					JOptionPane.showMessageDialog( null, mensaje, "Aviso", javax.swing.JOptionPane.QUESTION_MESSAGE);	
					return null;
				}
			
			String lista[] = lector.list();
			boolean encontrado = false;
			String dir_random = "";
			// Takes the first entry whose name contains .slt or .default and then stops, so with
			// entries [a.default, b.slt] it picks a.default. Since dbdir ends with a slash,
			// appending the name gives the profile path.
			for (int i = 0; i< lista.length && !encontrado; i++){
				if (lista[i].indexOf(".slt") != -1){
					dir_random = lista[i];
					encontrado = true;				
				}
				if (lista[i].indexOf(".default") != -1){
					dir_random = lista[i];
					encontrado = true;
				}
			}
			if (!encontrado) {
				System.out.println("No se ha podido encontrar el directorio de kestore");
				return null;
			} else {		
				dbdir = dbdir + dir_random;
				System.out.println(dbdir);
			}			
					// Initialization errors are ignored here; CryptoManager.getInstance throws if
					// JSS was never initialized, and the outer catch turns that into a null
					// result.
					try{CryptoManager.initialize(dbdir);} catch (Exception e) {
					}
				cm = CryptoManager.getInstance();
				// JSS 5.3 ya no registra SHA1withRSA; su clase de firma sigue en el jar
				java.security.Security.getProvider("Mozilla-JSS").put("Signature.SHA1withRSA", "org.mozilla.jss.provider.java.security.JSSSignatureSpi$SHA1RSA");
				// Installed before inicializar, so any token login triggered while certificates
				// are read uses the Swing prompt.
				cm.setPasswordCallback(new VentanaPassword());							
				// my is assigned before inicializar runs, and inicializar only logs its failures,
				// so the instance is kept with whatever it had cached by then.
				my = new CertsExtractor();
				my.inicializar();
			} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
			return null;
			}
		}
		return my;
	}
	
	public void inicializar(){
		
		System.out.println("LLamando a inicializar certificados Internos y Cacerts");
				
	  	System.out.println("Available tokens:");
	  	X509Certificate[] certs_inicial_software = null;
			
	  	try {
			// Only the subject DNs of the CA certificates are kept.
			cacerts = parsearCacerts(cm.getCACerts());
			
			CryptoToken token_m_software = null;
			CryptoToken p= cm.getInternalKeyStorageToken();
			
				System.out.println("Token: " + p.getName());
				try {token_m_software = cm.getTokenByName(p.getName());} catch (NoSuchTokenException nt)
				{System.out.println("problemas con el Token "+ p.getName());}
				CryptoStore store_m_software = token_m_software.getCryptoStore();
				certs_inicial_software= store_m_software.getCertificates();
				System.out.println("Num cert encontrados "+ certs_inicial_software.length);
			  			
	  			long t1 = System.currentTimeMillis();
	  				
				// Only certificates whose SSL trust equals InternalCertificate.USER are kept. A
				// certificate that is not an InternalCertificate throws ClassCastException, which
				// the catch reports, ending the scan with what was added so far.
				for(int i = 0; i <certs_inicial_software.length; i++){
					if (((InternalCertificate)certs_inicial_software[i]).getSSLTrust()== InternalCertificate.USER)certInternos.addElement(certs_inicial_software[i]);
				}
				long t2 = System.currentTimeMillis();
				System.out.println("Tiempo consumido "+(t2-t1));
	  }catch(Exception ex){
		ex.printStackTrace();
		return;
	  }
	  System.out.println("Fin lectura del token");
  }

  
  public Vector getCertificates(){
	     	System.out.println("Buscando Certificados en los tokens externos");
		  	Enumeration en = cm.getExternalTokens();
		  	
			System.out.println("Available tokens:");
		  	X509Certificate[] certs_inicial_software = null;
			// Starts from a clone of the internal-token list, so each call returns a new vector
			// and certInternos is left unchanged.
			Vector certs = (Vector) certInternos.clone(); 	
				try {
					CryptoToken token_m_software = null;
					// User-trusted certificates of each external token are appended in token
					// order; any exception discards the partial list and returns null.
					while (en.hasMoreElements()){
							PK11Token p= (PK11Token) en.nextElement();
								
							System.out.println("Token: " + p.getName());
							try {token_m_software = cm.getTokenByName(p.getName());} catch (NoSuchTokenException nt)
							{System.out.println("problemas con el Token "+ p.getName());}
							CryptoStore store_m_software = token_m_software.getCryptoStore();
							certs_inicial_software= store_m_software.getCertificates();
							System.out.println("Num cert encontrados "+ certs_inicial_software.length);
						  			
						  						  	
						  			long t1 = System.currentTimeMillis();
						  				
										for(int i = 0; i <certs_inicial_software.length; i++){
											
											if (((InternalCertificate)certs_inicial_software[i]).getSSLTrust()== InternalCertificate.USER)certs.addElement(certs_inicial_software[i]);
																																																			
									  	}
										long t2 = System.currentTimeMillis();
										System.out.println("Tiempo consumido "+(t2-t1));
					}
			  	}catch(Exception ex){
				ex.printStackTrace();
				return null;
			  			}
			  	System.out.println("Fin lectura del token");
	  return certs;
  }			
  
   /**
    * Signs datos with SHA1withRSA using the private key paired with cert, checks the result with
    * the certificate's public key, and returns cert=<Base64 DER certificate>;enc=<Base64
    * signature>. It returns MAX when no certificate or key is found, and null on a failed check or
    * any other error.
    */
   public String Firma(byte[] datos,X509Certificate cert) 
   {
	   try{
		    System.out.println("FIRMANDO...");
		    // Force a fresh login on the token that holds the certificate
		    try {
		    	// Logging out makes the next private-key use ask the token password again through
		    	// VentanaPassword; failures here are only logged and signing goes on.
		    	CryptoToken token = ((PK11InternalTokenCert) cert).getOwningToken();
		    	if (token.isLoggedIn()) token.logout();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		    if (cert == null) {JOptionPane.showMessageDialog(null, "Error no se ha obtenido el certificado", "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
		    				   return "MAX";
		    }
	   		// An ObjectNotFoundException from this lookup is caught below and reported as MAX, as
	   		// for a missing certificate.
	   		PrivateKey priv = cm.findPrivKeyByCert(cert);
	   		Signature sig = Signature.getInstance("SHA1withRSA");
	   		sig.initSign(priv);
		    sig.update(datos);
		    byte[] firma = sig.sign();
		
		    // The same Signature object is reused: initVerify resets it, so datos must be fed
		    // again before verify.
		    sig.initVerify(cert.getPublicKey());
		    sig.update(datos);		
		    if (sig.verify(firma)){
		    	System.out.println("Verificacion OK");
				return "cert=" + new Base64().encodeBytes(cert.getEncoded()) + ";enc=" + new Base64().encodeBytes(firma);
			}
		    else {
		    		System.out.println("Verificacion Incorrecta");			
					return null;
			}
	   	}catch (ObjectNotFoundException oex){
	   		JOptionPane.showMessageDialog(null, "Error no se ha obtenido el certificado, operación cancelada", "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
	   		return "MAX";
	   	}
	   	catch(Exception ex){
	   		System.out.println(ex.toString());
	   		ex.printStackTrace();
			return null;
		}		
	}   

   
   /**
    * Same steps and error results as Firma, but a successful call returns only the Base64
    * signature, without the certificate.
    */
   public String FirmaWeb(byte[] datos,X509Certificate cert) 
   {
	   try{
		    System.out.println("FIRMANDO WEB ...");
		    // Force a fresh login on the token that holds the certificate
		    try {
		    	CryptoToken token = ((PK11InternalTokenCert) cert).getOwningToken();
		    	if (token.isLoggedIn()) token.logout();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		    if (cert == null) {JOptionPane.showMessageDialog(null, "Error no se ha obtenido el certificado", "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
		    				   return "MAX";
		    }
	   		PrivateKey priv = cm.findPrivKeyByCert(cert);
	   		Signature sig = Signature.getInstance("SHA1withRSA");
	   		sig.initSign(priv);
		    sig.update(datos);
		    byte[] firma = sig.sign();
		
		    sig.initVerify(cert.getPublicKey());
		    sig.update(datos);		
		    if (sig.verify(firma)){
		    	System.out.println("Verificacion OK");
				return new Base64().encodeBytes(firma);
			}
		    else {
		    		System.out.println("Verificacion Incorrecta");			
					return null;
			}
	   	}catch (ObjectNotFoundException oex){
	   		JOptionPane.showMessageDialog(null, "Error no se ha obtenido el certificado, operación cancelada", "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
	   		return "MAX";
	   	}
	   	catch(Exception ex){
	   		System.out.println(ex.toString());
	   		ex.printStackTrace();
			return null;
		}		
	}   

  /**
   * Subjects that occur more than once collapse to one key, and an empty array gives an empty
   * table.
   */
  private Hashtable parsearCacerts(X509Certificate[] cacerts){
		Hashtable temp = new Hashtable();
		X509Certificate x= null;
		for (int i =0; i < cacerts.length; i++){
				x = cacerts[i];
				temp.put(x.getSubjectDN(),"");		
		}
		return temp;
	}

}
