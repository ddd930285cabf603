import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Usuario de las pruebas: contesta las ventanas del applet como lo haria una persona y apunta
 * los textos que ve. Cada respuesta contesta una ventana: un numero elige esa fila y pulsa
 * Aceptar, "clave:x" escribe x y pulsa OK, "cancelar" pulsa Cancelar y "" pulsa Aceptar u OK.
 */
class Usuario extends Thread
{
    static final String CLAVE = "secreto";

    final List<String> vistos = new CopyOnWriteArrayList<>();
    final List<String> filas = new CopyOnWriteArrayList<>();
    private final ConcurrentLinkedQueue<String> respuestas;

    Usuario(String... respuestas)
    {
        this.respuestas = new ConcurrentLinkedQueue<>(Arrays.asList(respuestas));
        setDaemon(true);
        start();
    }

    /** Respuestas que no se han usado porque su ventana no llego a salir. */
    List<String> pendientes()
    {
        return new ArrayList<>(respuestas);
    }

    public void run()
    {
        try
        {
            while (!respuestas.isEmpty())
            {
                Thread.sleep(200);
                for (Window ventana : Window.getWindows())
                {
                    if (ventana instanceof JDialog && ventana.isShowing() && !respuestas.isEmpty())
                    {
                        SwingUtilities.invokeAndWait(() -> contestar(ventana, respuestas.poll()));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void contestar(Container ventana, String respuesta)
    {
        List<JButton> botones = new ArrayList<>();
        recorrer(ventana, respuesta, botones);
        botones.get(respuesta.equals("cancelar") ? 1 : 0).doClick();
    }

    // botones con texto: las flechas de las barras de desplazamiento no cuentan
    private void recorrer(Container contenedor, String respuesta, List<JButton> botones)
    {
        for (Component c : contenedor.getComponents())
        {
            if (c instanceof JLabel)
            {
                vistos.add(((JLabel) c).getText());
            }
            else if (c instanceof JList)
            {
                JList<?> lista = (JList<?>) c;
                filas.clear();
                for (int i = 0; i < lista.getModel().getSize(); i++)
                {
                    filas.add(String.valueOf(lista.getModel().getElementAt(i)));
                }
                vistos.addAll(filas);
                if (respuesta.matches("\\d+"))
                {
                    lista.setSelectedIndex(Integer.parseInt(respuesta));
                }
            }
            else if (c instanceof JPasswordField && respuesta.startsWith("clave:"))
            {
                ((JPasswordField) c).setText(respuesta.substring("clave:".length()));
            }
            else if (c instanceof JButton && !((JButton) c).getText().isEmpty())
            {
                botones.add((JButton) c);
            }
            if (c instanceof Container)
            {
                recorrer((Container) c, respuesta, botones);
            }
        }
    }
}
