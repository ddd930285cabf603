/*
 * Modal Swing dialog that lists certificate names and records which one the user picks.
 * SeleccionCertificado builds a new dialog on each call, stores it in csui and resets selected to
 * -1. Because the dialog is modal, setVisible at the end of jbInit blocks until it is disposed, so
 * the caller can read selected as soon as the method returns. The button listeners report back
 * through the static fields csui and selected, so only one selection can be in progress at a time.
 */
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
    /**
     * Index into the names array passed in, or -1 for no choice; Sign reads it right after the
     * dialog closes.
     */
    public static int selected = -1;

    private BorderLayout borderLayout1 = null;
    private JPanel panelLista = null;
    private JPanel panelBotones = null;
    private JPanel panelOeste = null;
    private JButton botonCancelar = null;
    private JButton botonAceptar = null;
    private JLabel etiqueta = null;
    private JList listaCertificados = null;
    private JScrollPane scrollPane = null;
    private BorderLayout borderLayout2 = null;
    private JPanel panelEste = null;
    private JPanel panelNorte = null;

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
            // csui must be set before jbInit, since the listeners created there dispose the dialog
            // through it.
            csui = new CertSelectionUI();
            selected = -1;
            // With no names the dialog is never built; the user instead gets a message naming the
            // profile and user, and the result stays -1.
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
            // An exception is only printed, and the caller then reads whatever selected holds.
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
        panelLista = new JPanel();
        panelBotones = new JPanel();
        panelOeste = new JPanel();
        botonCancelar = new JButton();
        botonAceptar = new JButton();
        etiqueta = new JLabel();
        listaCertificados = new JList();
        scrollPane = new JScrollPane();
        borderLayout2 = new BorderLayout();
        panelEste = new JPanel();
        panelNorte = new JPanel();
        // Modal, so setVisible(true) at the end blocks the calling thread until the dialog is
        // disposed.
        this.setModal(true);
        this.setResizable(true);
        this.setTitle("Usuario: " + CertsExtractor.getInstance().getUsuario() +
                      ". Profile: " + CertsExtractor.getInstance().getProfile());
        this.getContentPane().setLayout(borderLayout1);
        this.setSize(400, 200);

        // boton 1
        botonCancelar.setText("Cancelar");
        botonCancelar.addActionListener(
                new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel forces -1 even if a row is highlighted.
                selected = -1;
                csui.dispose();
            }
        });

        // boton 2
        botonAceptar.setText("Aceptar");
        botonAceptar.addActionListener(
                new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Aceptar with nothing highlighted keeps the dialog open, so the user must pick a
                // row or cancel.
                int ind = csui.listaCertificados.getSelectedIndex();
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
        etiqueta.setAlignmentY(JLabel.TOP_ALIGNMENT);
        etiqueta.setPreferredSize(new Dimension(200, 20));
        etiqueta.setDisplayedMnemonic('0');
        etiqueta.setHorizontalAlignment(SwingConstants.LEFT);
        panelLista.setLayout(borderLayout2);
        panelLista.add(etiqueta, BorderLayout.NORTH);
        etiqueta.setText("Seleccione Certificado:");

        // Single selection keeps the result to one index, matching the order of the names array.
        listaCertificados.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listaCertificados.setListData(nombres);
        scrollPane.getViewport().setView(listaCertificados);
        scrollPane.setPreferredSize(new Dimension(200, 20));
        panelLista.add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(panelLista, BorderLayout.CENTER);
        getContentPane().add(panelBotones, BorderLayout.SOUTH);
        panelBotones.add(botonAceptar, null);
        panelBotones.add(botonCancelar, null);
        // The empty west, east and north panels only add space around the list.
        getContentPane().add(panelOeste, BorderLayout.WEST);
        getContentPane().add(panelEste, BorderLayout.EAST);
        getContentPane().add(panelNorte, BorderLayout.NORTH);
        // Closing with the window button disposes the dialog without touching selected, so it
        // keeps the -1 set at the start of the call.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.setLocation(120, 90);
        // Blocks here until a button or the close box disposes the dialog.
        this.setVisible(true);
    }
}
