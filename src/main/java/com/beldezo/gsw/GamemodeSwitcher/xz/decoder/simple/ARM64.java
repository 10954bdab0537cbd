/*
 * Rewrites the PC-relative targets of ARM64 BL and ADRP instructions in place, adding the current
 * position when encoding and subtracting it when decoding. Each code() call scans whole 4-byte
 * words, returns how many bytes it handled and advances pos by that count. Successive calls must
 * therefore pass consecutive chunks and offer any leftover bytes again.
 */
package com.beldezo.gsw.GamemodeSwitcher.xz.decoder.simple;

import org.tukaani.xz.common.ByteArrayView;

public final class ARM64 implements SimpleFilter {
    private final boolean isEncoder;
    private int pos;

    /**
     * Creates a new ARM64 filter with the given start offset.
     */
    public ARM64(boolean isEncoder, int startPos) {
        this.isEncoder = isEncoder;
        pos = startPos;
    }

    @Override
    public int code(byte[] buf, int off, int len) {
        final int end = off + len - 4;
        int i;

        for (i = off; i <= end; i += 4) {
            int instr = buf[i + 3];

            if ((instr & 0xFC) == 0x94) {
                // BL instruction.

                instr = ByteArrayView.getIntLE(buf, i);
                // BL offsets count 4-byte words, so the byte position is shifted right by 2.
                int pc = (pos + i - off) >>> 2;

                if (!isEncoder)
                    pc = -pc;

                // Write back.
                instr = 0x94000000 | ((instr + pc) & 0x03FFFFFF);
                ByteArrayView.setIntLE(buf, i, instr);

            } else if ((instr & 0x9F) == 0x90) {
                // ADRP instruction.

                instr = ByteArrayView.getIntLE(buf, i);
                int src = ((instr >>> 29) & 3) | ((instr >>> 3) & 0x001FFFFC);

                // Only offsets within a limited range are converted.
                if (((src + 0x00020000) & 0x001C0000) == 0) {
                    // ADRP offsets count 4 KiB pages, so the byte position is shifted right by 12.
                    int pc = (pos + i - off) >>> 12;

                    if (!isEncoder)
                        pc = -pc;

                    int dest = src + pc;

                    // Set / update the bits in the instruction.
                    instr &= 0x9000001F;
                    instr |= (dest & 3) << 29;
                    instr |= (dest & 0x3FFFC) << 3;
                    // Sign-extends bit 17 of dest into the top three immediate bits.
                    instr |= (-(dest & 0x20000)) & 0xE00000;
                    ByteArrayView.setIntLE(buf, i, instr);
                }
            }
        }

        // i is now the first unprocessed offset, so up to 3 trailing bytes are left for the next
        // call.
        i -= off;
        pos += i;

        return i;
    }
}
