/*
 * Checks the digest string RawData builds. The Base64 SHA-1 of the name-value data comes first,
 * whatever order the parts were set in. One id@@SHA-1 entry per attachment follows in the order
 * added, each entry ended by ||. It also checks that each stream is read to its end, and that an
 * attachment without an id is refused with its message.
 */
package com.belraro.utilidades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class RawDataTest
{
    @Test
    void digestConNVPairDelanteYAnexosDetras() throws Exception
    {
        RawData datos = new RawData();
        datos.setAttachmentData(new ByteArrayInputStream("uno".getBytes()), "1.2.3");
        // Set after the first attachment, yet expected first in the digest.
        datos.setNVPairData(new ByteArrayInputStream("a=1".getBytes()));
        datos.setAttachmentData(new ByteArrayInputStream("dos".getBytes()), "1.2.4");
        assertEquals(sha1("a=1") + "||1.2.3@@" + sha1("uno") + "||1.2.4@@" + sha1("dos") + "||", datos.getDigest());
    }

    @Test
    void leeCadaFlujoHastaElFinalAunqueAvailableDigaMenos() throws Exception
    {
        RawData datos = new RawData();
        // available on a SequenceInputStream reports only the current substream, so reading by it
        // would miss the 1; the empty first stream of the attachment reports 0.
        datos.setNVPairData(new SequenceInputStream(new ByteArrayInputStream("a=".getBytes()),
                                                    new ByteArrayInputStream("1".getBytes())));
        datos.setAttachmentData(new SequenceInputStream(new ByteArrayInputStream(new byte[0]),
                                                        new ByteArrayInputStream("uno".getBytes())), "1.2.3");
        assertEquals(sha1("a=1") + "||1.2.3@@" + sha1("uno") + "||", datos.getDigest());
    }

    @Test
    void anexoSinIdentificador()
    {
        Exception ex = assertThrows(Exception.class,
                () -> new RawData().setAttachmentData(new ByteArrayInputStream("uno".getBytes()), null));
        assertEquals("Attachment ID is null.", ex.getMessage());
    }

    private static String sha1(String texto) throws Exception
    {
        // Hashes in the default charset; every input here is ASCII.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(texto.getBytes()));
    }
}
