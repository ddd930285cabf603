package com.belraro.firma;

import com.belraro.firma.certs.CertsExtractor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * <p>Description: Ventana modal para la selección del certificado de firma</p>
 */
public class CertSelectionUI extends JDialog
{
    // instancia de la ventana mostrada
    public static CertSelectionUI csui = null;
    public static int selected = -1;

    private BorderLayout borderLayout1 = null;
    private JPanel jPanel1 = null;
    private JPanel jPanel2 = null;
    private JPanel jPanel3 = null;
    private JButton jButton1 = null;
    private JButton jButton2 = null;
    private JLabel jLabel1 = null;
    private JList jList1 = null;
    private JScrollPane scrollPane = null;
    private BorderLayout borderLayout2 = null;
    private JPanel jPanel4 = null;
    private JPanel jPanel5 = null;

    private CertSelectionUI() throws HeadlessException
    {
        super();
    }

    /**
     * Muestra la ventana de selección de certificado con los nombres indicados.
     * El índice elegido queda en selected, o -1 si no se elige ninguno.
     * Si no hay certificados se informa al usuario.
     *
     * @param nombres String[] nombres de los certificados disponibles
     */
    public static void SeleccionCertificado(String[] nombres)
    {
        try
        {
            csui = new CertSelectionUI();
            selected = -1;
            if (nombres.length != 0)
            {
                csui.jbInit(nombres);
            }
            else
            {
                selected = -1;
                JOptionPane.showMessageDialog(null,
                                              "No existen certificados en profile " +
                                              CertsExtractor.getInstance().getProfile() +
                                              " para usuario " + CertsExtractor.getInstance().getUsuario(),
                                              "Información",
                                              JOptionPane.QUESTION_MESSAGE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Prepara la ventana de selección con los botones y los certificados disponibles.
     *
     * @param nombres String[] nombres de los certificados
     * @throws Exception
     */
    private void jbInit(String[] nombres) throws Exception
    {
        borderLayout1 = new BorderLayout();
        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        jPanel3 = new JPanel();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jLabel1 = new JLabel();
        jList1 = new JList();
        scrollPane = new JScrollPane();
        borderLayout2 = new BorderLayout();
        jPanel4 = new JPanel();
        jPanel5 = new JPanel();
        this.setModal(true);
        this.setResizable(true);
        this.setTitle("Usuario: " + CertsExtractor.getInstance().getUsuario() +
                      ". Profile: " + CertsExtractor.getInstance().getProfile());
        this.getContentPane().setLayout(borderLayout1);
        this.setSize(400, 200);

        // boton 1
        jButton1.setText("Cancelar");
        jButton1.addActionListener(
                new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                selected = -1;
                csui.dispose();
            }
        });

        // boton 2
        jButton2.setText("Aceptar");
        jButton2.addActionListener(
                new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                int ind = csui.jList1.getSelectedIndex();
                if (ind != -1)
                {
                    selected = ind;
                    csui.dispose();
                }
                else
                    selected = -1;
            }
        });

        // etiqueta
        jLabel1.setAlignmentY(JLabel.TOP_ALIGNMENT);
        jLabel1.setPreferredSize(new Dimension(200, 20));
        jLabel1.setDisplayedMnemonic('0');
        jLabel1.setHorizontalAlignment(SwingConstants.LEFT);
        jPanel1.setLayout(borderLayout2);
        jPanel1.add(jLabel1, BorderLayout.NORTH);
        jLabel1.setText("Seleccione Certificado:");

        jList1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jList1.setListData(nombres);
        scrollPane.getViewport().setView(jList1);
        scrollPane.setPreferredSize(new Dimension(200, 20));
        jPanel1.add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(jPanel1, BorderLayout.CENTER);
        getContentPane().add(jPanel2, BorderLayout.SOUTH);
        jPanel2.add(jButton2, null);
        jPanel2.add(jButton1, null);
        getContentPane().add(jPanel3, BorderLayout.WEST);
        getContentPane().add(jPanel4, BorderLayout.EAST);
        getContentPane().add(jPanel5, BorderLayout.NORTH);
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.setLocation(120, 90);
        this.setVisible(true);
    }
}
