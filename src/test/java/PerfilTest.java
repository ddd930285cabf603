/*
 * Checks that a browser other than Firefox makes the applet use a profile under .mozilla/default
 * whose folder ends in .slt, and that a signature over that profile's empty database returns an
 * empty string and shows the no-certificates message.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Busqueda del profile con un navegador que no es Firefox: .mozilla/default/<x>.slt, aqui sin
 * certificados.
 */
class PerfilTest
{
    @Test
    void otroNavegadorUsaElProfileSlt() throws Exception
    {
        Perfil.crear(".mozilla/default/prueba.slt");
        System.setProperty("navigator.userAgent", "Mozilla/5.0 (X11; Linux x86_64; rv:60.0) Gecko/20100101 SeaMonkey/2.53");
        SignApplet applet = Navegador.arrancar();
        assertTrue(applet.isInicializado());
        // Started before Firma so its thread is already polling when the message shows; its one
        // empty answer presses the message's first button.
        Usuario usuario = new Usuario("");
        assertEquals("", applet.Firma("aG9sYQ=="));
        assertTrue(usuario.vistos.contains("No existen certificados en profile default para usuario "
                                           + System.getProperty("user.name")), usuario.vistos.toString());
    }
}
