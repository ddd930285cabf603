import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Busqueda del profile con un navegador que no es Firefox: .mozilla/default/<x>.slt
 */
class PerfilTest
{
    @Test
    void otroNavegadorUsaElProfileSlt() throws Exception
    {
        Perfil.crear(".mozilla/default/prueba.slt", "CN=Slt,O=Prueba");
        System.setProperty("navigator.userAgent", "Mozilla/5.0 (X11; Linux x86_64; rv:60.0) Gecko/20100101 SeaMonkey/2.53");
        SignApplet applet = Navegador.arrancar();
        assertTrue(applet.isInicializado());
        Usuario usuario = new Usuario("cancelar");
        assertEquals("", applet.Firma("aG9sYQ=="));
        assertEquals(List.of("CN=Slt,O=Prueba"), usuario.filas);
    }
}
