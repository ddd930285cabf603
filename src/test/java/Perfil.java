import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

/**
 * Perfil de navegador de las pruebas: una base de datos NSS hecha con certutil en un home
 * temporal, con la clave de Usuario y un certificado de usuario autofirmado por sujeto.
 */
class Perfil
{
    /**
     * Crea el home, con la base de datos en la carpeta indicada (null: sin profile), y apunta
     * user.home a el.
     */
    static Path crear(String carpeta, String... sujetos) throws Exception
    {
        Path casa = Files.createTempDirectory("casa");
        System.setProperty("user.home", casa.toString());
        if (carpeta == null)
        {
            return casa;
        }
        Path dir = Files.createDirectories(casa.resolve(carpeta));
        Path clave = Files.writeString(casa.resolve("clave"), Usuario.CLAVE);
        byte[] ruido = new byte[64];
        new SecureRandom().nextBytes(ruido);
        Path fichero = Files.write(casa.resolve("ruido"), ruido);
        certutil("-N", "-d", dir.toString(), "-f", clave.toString());
        for (int i = 0; i < sujetos.length; i++)
        {
            certutil("-S", "-x", "-t", "u,u,u", "-n", "cert" + i, "-s", sujetos[i], "-d", dir.toString(),
                     "-f", clave.toString(), "-z", fichero.toString());
        }
        return casa;
    }

    private static void certutil(String... argumentos) throws Exception
    {
        String[] orden = new String[argumentos.length + 1];
        orden[0] = "certutil";
        System.arraycopy(argumentos, 0, orden, 1, argumentos.length);
        Process proceso = new ProcessBuilder(orden).inheritIO().start();
        if (proceso.waitFor() != 0)
        {
            throw new IllegalStateException("certutil fallo: " + String.join(" ", orden));
        }
    }
}
