package com.belraro.utilidades;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Vector;

public class RawData {

    class NameValue {
        public  String strName = null;
        public  byte[] HashValue = null;

        /**
         * <p>Constructor for NameValue object.</p>
         * <p/>
         * <p>No arguments.</p>
         */
        public NameValue() {
        }
    }

    private Vector DigestVector = new Vector();
    private MessageDigest messagedigest;
    private Base64 b64;

    /**
     * <p>Constructor for RawData object.</p>
     */
    public RawData() {
        try {
            messagedigest = MessageDigest.getInstance("SHA");
        }  catch(Exception e) { e.printStackTrace(); }
        b64 = new Base64();
    }


    /**
     * <p>Method setNVPairData.</p>
     *
     * @param inNVPairStream a {@link java.io.InputStream} object.
     * @throws java.lang.Exception if any.
     */
    public void  setNVPairData(InputStream inNVPairStream) throws Exception {

        // The stream is read to its end, whatever available() reports.
        byte[] tmpBuffer = inNVPairStream.readAllBytes();

        NameValue nvObj = new NameValue();
        messagedigest.update(tmpBuffer);
        // digest() also resets messagedigest, so each entry hashes only its own stream.
        nvObj.HashValue = messagedigest.digest();
        nvObj.strName = "NVPair";

        // Index 0 puts the NVPair digest ahead of all attachment digests in getDigest, whatever
        // the call order; a later call goes in front of earlier ones.
        DigestVector.insertElementAt(nvObj,0);
        if (!DigestVector.contains(nvObj))
            throw new Exception("Internal error(Vector addition failed).");

    }


    /**
     * <p>Method setAttachmentData.</p>
     *
     * @param inAttachStream a {@link java.io.InputStream} object.
     * @param strAttachID    a {@link java.lang.String} object.
     * @throws java.lang.Exception if any.
     */
    public void setAttachmentData(InputStream inAttachStream,
                                  String strAttachID) throws
            Exception {

        // The ID is checked before the stream is touched.
        if (strAttachID == null) {
            throw new Exception("Attachment ID is null.");
        }

        byte[] tmpBuffer = inAttachStream.readAllBytes();

        NameValue nvObj = new NameValue();
        messagedigest.update(tmpBuffer);
        nvObj.HashValue = messagedigest.digest();
        nvObj.strName = strAttachID;
        DigestVector.addElement(nvObj);

    }


    /**
     * <p>Method getDigest.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getDigest() {

        // Output is each entry in vector order, e.g. "<b64>||a1@@<b64>||" for an NVPair then
        // attachment "a1"; every entry ends with "||".
        int intMaxItem = DigestVector.size(), i = 0;

        StringBuffer tmpBuffer = null;

        for (i = 0; i < intMaxItem; i++) {
            NameValue nvObj = (NameValue) DigestVector.elementAt(i);
            if (tmpBuffer == null) {
                tmpBuffer = new StringBuffer();
            }
            // Entries named "NVPair" are written as the bare hash, with no name prefix.
            if (nvObj.strName.compareTo("NVPair") == 0) {
                tmpBuffer.append(b64.encodeBytes(nvObj.HashValue));
                tmpBuffer.append("||");
            }
            else {
                tmpBuffer.append(nvObj.strName);
                tmpBuffer.append("@@");
                tmpBuffer.append(b64.encodeBytes(nvObj.HashValue));
                tmpBuffer.append("||");
            }
        }
        // At least one set call must come first; with no entries tmpBuffer is still null here.
        return tmpBuffer.toString();
    }




}
