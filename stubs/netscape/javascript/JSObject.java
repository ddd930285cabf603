/*
 * Sustituto del LiveConnect del plug-in Java del navegador (netscape.javascript.JSObject),
 * que ningun repositorio sirve: la ventana de la pagina responde a una expresion como
 * navigator.userAgent con la propiedad del sistema de ese nombre (null si no esta puesta).
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject
{
    public static JSObject getWindow(Applet applet)
    {
        return new JSObject();
    }

    public Object eval(String expresion)
    {
        return System.getProperty(expresion);
    }
}
