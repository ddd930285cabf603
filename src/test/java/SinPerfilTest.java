import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Sin profile en el home del usuario.
 */
class SinPerfilTest
{
    @Test
    void avisaYNoFirmaHastaQueHayProfile() throws Exception
    {
        Perfil.crear(null);
        System.setProperty("navigator.userAgent", SignAppletTest.FIREFOX);
        Usuario usuario = new Usuario("", "");
        SignApplet applet = Navegador.arrancar();
        assertTrue(usuario.vistos.contains("No se encuentra el profile"), usuario.vistos.toString());
        // la firma vuelve a buscar el profile y vuelve a avisar
        assertNull(applet.Firma("aG9sYQ=="));
        assertEquals(List.of(), usuario.pendientes());

        // Con el profile ya creado, la siguiente firma lo encuentra
        Perfil.crear(".mozilla/firefox/prueba.default", SignAppletTest.UNO);
        usuario = new Usuario("0", "clave:" + Usuario.CLAVE);
        assertTrue(applet.Firma("aG9sYQ==").startsWith("cert="));
    }
}
