/*
 * Checks that VentanaPassword gives up with GiveUpException after three empty passwords on the
 * first attempt, and when the dialog for another attempt is cancelled. Empty pendientes shows each
 * case used just the answers queued.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.mozilla.jss.util.PasswordCallback;
import org.mozilla.jss.util.PasswordCallbackInfo;

import com.belraro.firma.certs.VentanaPassword;

class VentanaPasswordTest
{
    private final PasswordCallbackInfo token = new PasswordCallbackInfo("Prueba", PasswordCallbackInfo.TOKEN);

    @Test
    void tresClavesVaciasOCancelarSeRinden()
    {
        // Each answer types nothing and presses OK, so the dialog must open three times before
        // giving up.
        Usuario usuario = new Usuario("clave:", "clave:", "clave:");
        assertThrows(PasswordCallback.GiveUpException.class, () -> new VentanaPassword().getPasswordFirstAttempt(token));
        assertEquals(List.of(), usuario.pendientes());

        usuario = new Usuario("cancelar");
        assertThrows(PasswordCallback.GiveUpException.class, () -> new VentanaPassword().getPasswordAgain(token));
        assertEquals(List.of(), usuario.pendientes());
    }
}
