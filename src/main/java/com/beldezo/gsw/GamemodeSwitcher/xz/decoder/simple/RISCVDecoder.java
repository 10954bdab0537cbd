/*
 * Turns absolute targets in RISC-V JAL instructions and AUIPC instruction pairs back into
 * PC-relative form, scanning at 2-byte steps. A running stream position in pos is advanced by each
 * code() call by the bytes it handled. Chunks must therefore be passed in order, with unhandled
 * tail bytes offered again.
 */
package com.beldezo.gsw.GamemodeSwitcher.xz.decoder.simple;

import org.tukaani.xz.common.ByteArrayView;

public final class RISCVDecoder implements SimpleFilter {
    private int pos;

    /**
     * Creates a new RISC-V filter with the given start offset.
     */
    public RISCVDecoder(int startPos) {
        pos = startPos;
    }

    @Override
    public int code(byte[] buf, int off, int len) {
        // Stopping 8 bytes before the end lets an AUIPC always read the 4-byte word that follows
        // it; up to 7 trailing bytes can stay unprocessed.
        final int end = off + len - 8;
        int i;

        for (i = off; i <= end; i += 2) {
            int inst = buf[i] & 0xFF;

            if (inst == 0xEF) {
                // JAL

                int b1 = buf[i + 1] & 0xFF;
                // JAL bytes whose second byte has any of these mask bits set are left unchanged.
                if ((b1 & 0x0D) != 0)
                    continue;

                int b2 = buf[i + 2] & 0xFF;
                int b3 = buf[i + 3] & 0xFF;
                // Byte position of this instruction in the whole stream.
                int pc = pos + i - off;
                // Gathers the stored target from the immediate bits; subtracting pc turns it back
                // into a relative offset.
                int addr = (b1 & 0xF0) << 13 | b2 << 9 | b3 << 1;
                addr -= pc;
                buf[i + 1] = (byte) ((b1 & 0x0F) | ((addr >>> 8) & 0xF0));
                buf[i + 2] = (byte) (((addr >>> 16) & 0x0F) | ((addr >>> 7) & 0x10) | ((addr << 4) & 0xE0));
                buf[i + 3] = (byte) (((addr >>> 4) & 0x7F) | ((addr >>> 13) & 0x80));
                // Together with the loop step, this skips the whole 4-byte JAL.
                i += 2;
            } else if ((inst & 0x7F) == 0x17) {
                // AUIPC

                inst |= (buf[i + 1] & 0xFF) << 8;
                inst |= (buf[i + 2] & 0xFF) << 16;
                inst |= (buf[i + 3] & 0xFF) << 24;

                int inst2;

                if ((inst & 0xE80) != 0) {
                    // AUIPC's rd is neither x0 nor x2.

                    inst2 = ByteArrayView.getIntLE(buf, i + 4);

                    // The next instruction must be a 32-bit instruction
                    // whose rs1 is AUIPC's rd.
                    if ((((inst << 8) ^ inst2) & 0x000F8003) != 0x00000003) {
                        // The pair is left as it is, and with the loop step i moves on by 6 bytes.
                        i += 4;
                        continue;
                    }

                    int addr = (inst & 0xFFFFF000) + (inst2 >>> 20);
                    inst = 0x00000117 | (inst2 << 12);
                    inst2 = addr;
                } else {
                    // AUIPC's rd is x0 or x2.

                    int inst2Rs1 = inst >>> 27;
                    if (((inst - 0x3100) & 0x3F80) >= (inst2Rs1 & 0x1D)) {
                        // With the loop step, this moves on by 4 bytes without rewriting anything.
                        i += 2;
                        continue;
                    }

                    // In this form the stored target is big-endian; subtracting the stream
                    // position makes it relative again.
                    int addr = ByteArrayView.getIntBE(buf, i + 4);
                    addr -= pos + i - off;

                    inst2 = (inst >>> 12) | (addr << 20);
                    // Adding 0x800 before masking rounds the upper part so that the signed low 12
                    // bits restore the offset. For addr 0x1800, the low part 0x800 counts as
                    // -0x800, the upper part becomes 0x2000, and 0x2000 - 0x800 = 0x1800.
                    inst = 0x00000017 | (inst2Rs1 << 7) | ((addr + 0x800) & 0xFFFFF000);
                }

                ByteArrayView.setIntLE(buf, i, inst);
                ByteArrayView.setIntLE(buf, i + 4, inst2);
                // With the loop step, this skips both rewritten 4-byte instructions.
                i += 6;
            }
        }

        i -= off;
        pos += i;

        return i;
    }
}
