package com.belraro.utilidades;

/**
 * <p>Description: Codificacion y decodificacion Base64 de los datos de firma</p>
 */
public class Base64 {

    public Base64() {
    }

    /**
     * Codifica los bytes en Base64, sin saltos de linea.
     *
     * @param datos byte[] datos a codificar
     * @return String texto en Base64
     */
    public String encodeBytes(byte[] datos) {
        return java.util.Base64.getEncoder().encodeToString(datos);
    }

    /**
     * Decodifica un texto Base64, aunque venga partido en lineas.
     *
     * @param texto String texto en Base64
     * @return byte[] datos decodificados
     */
    public byte[] decode(String texto) {
        return java.util.Base64.getMimeDecoder().decode(texto);
    }
}
