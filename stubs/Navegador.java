/*
 * Sustituto del navegador con el plug-in Java que aloja el applet: la pagina que contiene
 * SignApplet. Los parametros de la etiqueta del applet (urlinstalacion, framepgerror) salen de
 * las propiedades del sistema de ese nombre y showDocument imprime lo que el navegador abriria.
 * Los argumentos son el script de la pagina: cada metodo publico de SignApplet seguido de sus
 * argumentos, por ejemplo: Firma aG9sYQ== getCertificate
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public class Navegador
{
    public static void main(String[] args) throws Exception
    {
        SignApplet applet = arrancar();
        int i = 0;
        while (i < args.length)
        {
            Method metodo = buscarMetodo(args[i]);
            int n = metodo.getParameterCount();
            Object resultado = metodo.invoke(applet, (Object[]) Arrays.copyOfRange(args, i + 1, i + 1 + n));
            System.out.println(args[i] + " -> " + resultado);
            i += 1 + n;
        }
        System.exit(0);
    }

    /**
     * Crea el applet en la pagina, lo inicia y lo arranca como lo hace el navegador.
     * @return SignApplet
     */
    public static SignApplet arrancar()
    {
        InvocationHandler pagina = (proxy, metodo, argumentos) -> {
            switch (metodo.getName())
            {
                case "getParameter":
                    return System.getProperty((String) argumentos[0]);
                case "getAppletContext":
                    return proxy;
                case "isActive":
                    return true;
                case "showDocument":
                    System.out.println("Navegador abre " + Arrays.toString(argumentos));
                    return null;
                default:
                    return null;
            }
        };
        SignApplet applet = new SignApplet();
        applet.setStub((AppletStub) Proxy.newProxyInstance(Navegador.class.getClassLoader(),
                new Class[] {AppletStub.class, AppletContext.class}, pagina));
        applet.init();
        applet.start();
        return applet;
    }

    private static Method buscarMetodo(String nombre)
    {
        for (Method metodo : SignApplet.class.getMethods())
        {
            if (metodo.getName().equals(nombre))
            {
                return metodo;
            }
        }
        throw new IllegalArgumentException("SignApplet no tiene el metodo " + nombre);
    }
}
