/*
 * Supplies token passwords to JSS through Swing dialogs and allows the user up to three tries.
 * Both callback methods reset the shared counter and loop over ventana. ventana returns null for
 * an empty entry or for cancel. Cancel also sets the counter to 4, which ends the loop at once.
 * When no password is obtained, the callback throws GiveUpException.
 */
package com.belraro.firma.certs;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.mozilla.jss.util.Password;
import org.mozilla.jss.util.PasswordCallback;
import org.mozilla.jss.util.PasswordCallbackInfo;

public class VentanaPassword implements PasswordCallback {
	/**
	 * Attempt number shown in the prompt; it is static, so every instance shares it, and each
	 * callback resets it.
	 */
	static int count =1;
	
	public VentanaPassword() {
		super();
	}
	
	
	private String ventana(String nToken) {
		JLabel passwd = new JLabel("Intento "+count+", Introduzca Password "+nToken+ ":" );
		JPasswordField pword = new JPasswordField();			
		Object [] ob = {passwd,pword};
		int result = JOptionPane.showConfirmDialog(null,ob,"Seguridad",JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			String password = new String(pword.getPassword());
			if (password == null || password.equals("")) {								
				return null;
			}
			return password; 
		}	
		else count=4;
		return null;
	}
	
	
	public Password getPasswordAgain(PasswordCallbackInfo info)
	throws PasswordCallback.GiveUpException {
		
		System.out.println("Pidiendo reautenticion para el Token "+ info.getName());
		String pass = null;
		count=1;
		
		// count takes the values 1, 2 and 3, so three empty entries leave pass null and end with
		// count 4.
		while (count < 4 && pass == null) {
				pass = ventana(info.getName());
				count++;
			}
		if (pass == null) throw new PasswordCallback.GiveUpException();
		return new Password(pass.toCharArray());
	}

	public Password getPasswordFirstAttempt(PasswordCallbackInfo info)
	throws PasswordCallback.GiveUpException {

		System.out.println("Pidiendo autenticación para el Token "+ info.getName());
		String pass = null;
				
		count=1;
		
		while (count < 4 && pass == null) {
				pass = ventana(info.getName());
				count++;
			}
		if (pass == null) throw new PasswordCallback.GiveUpException();
		return new Password(pass.toCharArray());
	}
}
