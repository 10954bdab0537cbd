/*
 * Round-trip tests for branch-conversion filters. Each test fills a small buffer with
 * little-endian instruction words, runs the XZ library's encoder over it and checks that the bytes
 * changed. It then runs this package's decoder and checks that the original bytes come back.
 */
package com.beldezo.gsw.GamemodeSwitcher.xz.decoder.simple;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.tukaani.xz.common.ByteArrayView;
import org.tukaani.xz.simple.RISCVEncoder;

class BranchFilterTest {
    /**
     * The stream position both sides are given; the encoder and decoder must agree on it for
     * branch addresses to convert back.
     */
    private static final int START = 0x4000;

    @Test
    void arm64DecoderUndoesTheEncoderOnBlAndAdrp() {
        byte[] original = new byte[32];
        ByteArrayView.setIntLE(original, 4, 0x94000010);          // BL +0x40
        ByteArrayView.setIntLE(original, 12, 0x90000001 | 3 << 5); // ADRP x1, page +3
        ByteArrayView.setIntLE(original, 20, 0xD503201F);          // NOP stays as it is
        byte[] buffer = original.clone();
        // The library's ARM64 filter, built in encoding mode by passing true, must process all 32
        // bytes.
        assertEquals(32, new org.tukaani.xz.simple.ARM64(true, START).code(buffer, 0, 32));
        // Shows the encoder rewrote at least one branch, so the round trip cannot pass trivially.
        assertFalse(Arrays.equals(original, buffer));
        // This ARM64 is this package's class, which decodes when passed false.
        assertEquals(32, new ARM64(false, START).code(buffer, 0, 32));
        assertArrayEquals(original, buffer);
    }

    @Test
    void riscvDecoderUndoesTheEncoderOnJalAndAuipcPairs() {
        byte[] original = new byte[40];
        ByteArrayView.setIntLE(original, 0, 0x100000EF);                        // JAL x1, +0x100
        ByteArrayView.setIntLE(original, 8, 0x00012297);                        // AUIPC x5, 0x12
        // I-type fields: immediate 0x34 from bit 20, source register 5 from bit 15, destination
        // register 1 from bit 7, and opcode 0x67. Reading x5 ties it to the AUIPC just before it.
        ByteArrayView.setIntLE(original, 12, 0x34 << 20 | 5 << 15 | 1 << 7 | 0x67); // JALR x1, 0x34(x5)
        ByteArrayView.setIntLE(original, 20, 0x00000013);                       // NOP stays as it is
        byte[] buffer = original.clone();
        int encoded = new RISCVEncoder(START).code(buffer, 0, 40);
        assertFalse(Arrays.equals(original, buffer));
        // The decoder must report the same processed length as the encoder did.
        assertEquals(encoded, new RISCVDecoder(START).code(buffer, 0, 40));
        assertArrayEquals(original, buffer);
    }
}
