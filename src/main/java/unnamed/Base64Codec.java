/*
 * Converts bytes to and from Base64 text, with encode writing four alphabet symbols for every
 * three input bytes and decode reversing that through decodeTable. The constructor fills alphabet
 * and then calls initDecodeTable to build the reverse lookup, so decodeTable reflects the alphabet
 * as it stood at construction. The padding byte is a mutable field that both directions read:
 * encode writes it and decode looks for it in the last group. Both methods stream their output to
 * a caller-supplied OutputStream and return how many bytes they produced.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class Base64Codec {
   public final byte[] alphabet;
   public byte padding;
   public final byte[] decodeTable;

   /**
    * Inverts the alphabet so that decodeTable[symbol] holds its 6-bit index, which lets decode
    * turn a symbol into a value with one array lookup. Every alphabet byte must be below 128 or
    * the store throws; symbols outside the alphabet stay mapped to 0.
    */
   private void initDecodeTable() {
      byte next = 0;

      while(true) {
         byte index;
         // Post-increment hands index the old value, so indexes 0 through alphabet.length - 1 are
         // filled before the loop returns.
         if ((index = next++) >= this.alphabet.length) {
            return;
         }

         this.decodeTable[this.alphabet[index]] = (byte)index;
      }
   }

   public Base64Codec() {
      byte[] chars;
      (chars = new byte[64])[0] = 65;
      chars[1] = 66;
      chars[2] = 67;
      chars[3] = 68;
      chars[4] = 69;
      chars[5] = 70;
      chars[6] = 71;
      chars[7] = 72;
      chars[8] = 73;
      chars[9] = 74;
      chars[10] = 75;
      chars[11] = 76;
      chars[12] = 77;
      chars[13] = 78;
      chars[14] = 79;
      chars[15] = 80;
      chars[16] = 81;
      chars[17] = 82;
      chars[18] = 83;
      chars[19] = 84;
      chars[20] = 85;
      chars[21] = 86;
      chars[22] = 87;
      chars[23] = 88;
      chars[24] = 89;
      chars[25] = 90;
      chars[26] = 97;
      chars[27] = 98;
      chars[28] = 99;
      chars[29] = 100;
      chars[30] = 101;
      chars[31] = 102;
      chars[32] = 103;
      chars[33] = 104;
      chars[34] = 105;
      chars[35] = 106;
      chars[36] = 107;
      chars[37] = 108;
      chars[38] = 109;
      chars[39] = 110;
      chars[40] = 111;
      chars[41] = 112;
      chars[42] = 113;
      chars[43] = 114;
      chars[44] = 115;
      chars[45] = 116;
      chars[46] = 117;
      chars[47] = 118;
      chars[48] = 119;
      chars[49] = 120;
      chars[50] = 121;
      chars[51] = 122;
      chars[52] = 48;
      chars[53] = 49;
      chars[54] = 50;
      chars[55] = 51;
      chars[56] = 52;
      chars[57] = 53;
      chars[58] = 54;
      chars[59] = 55;
      chars[60] = 56;
      chars[61] = 57;
      chars[62] = 43;
      chars[63] = 47;
      this.alphabet = chars;
      this.padding = 61;
      // 128 entries cover 7-bit character codes only, and decode indexes this array by char, so
      // any character at or above 128 fails with an index exception.
      this.decodeTable = new byte[128];
      this.initDecodeTable();
   }

   /**
    * Returns the number of symbols written. For length 5, remainder is 2 and fullLength is 3: one
    * full group writes 4 symbols, the two-byte tail writes 4 more, and 8 is returned. A length of
    * 0 writes nothing and returns 0.
    */
   public final int encode(byte[] data, int offset, int length, OutputStream out) throws IOException {
      int remainder = length % 3;
      int fullLength = length - remainder;

      for(int pos = offset; pos < offset + fullLength; pos += 3) {
         // Masking with 255 turns the signed byte into 0..255, so the right shifts below bring in
         // zeros instead of sign bits.
         int b0 = data[pos] & 255;
         int b1 = data[pos + 1] & 255;
         int b2 = data[pos + 2] & 255;
         // The group's 24 bits are split into four 6-bit indexes, with the & 63 discarding bits
         // that the left shifts push above bit 5.
         out.write(this.alphabet[b0 >>> 2 & 63]);
         out.write(this.alphabet[(b0 << 4 | b1 >>> 4) & 63]);
         out.write(this.alphabet[(b1 << 2 | b2 >>> 6) & 63]);
         out.write(this.alphabet[b2 & 63]);
      }

      switch(remainder) {
      // One leftover byte yields two symbols: its top 6 bits, then its low 2 bits shifted up by 4.
      // Two padding bytes keep the output a multiple of four.
      case 1:
         int lastByte = data[offset + fullLength] & 255;
         int high = lastByte >>> 2 & 63;
         int low = lastByte << 4 & 63;
         out.write(this.alphabet[high]);
         out.write(this.alphabet[low]);
         out.write(this.padding);
         out.write(this.padding);
         break;
      // Two leftover bytes give 16 bits, spread over three symbols with the last one's low 2 bits
      // zero, followed by one padding byte.
      case 2:
         int firstByte = data[offset + fullLength] & 255;
         int secondByte = data[offset + fullLength + 1] & 255;
         int index0 = firstByte >>> 2 & 63;
         int index1 = (firstByte << 4 | secondByte >>> 4) & 63;
         int index2 = secondByte << 2 & 63;
         out.write(this.alphabet[index0]);
         out.write(this.alphabet[index1]);
         out.write(this.alphabet[index2]);
         out.write(this.padding);
      }

      return fullLength / 3 * 4 + (remainder == 0 ? 0 : 4);
   }

   private static boolean isWhitespace(char c) {
      return c == '\n' || c == '\r' || c == '\t' || c == ' ';
   }

   /**
    * Returns the number of bytes written. Whitespace anywhere is dropped first, so wrapped text
    * decodes as one. Fewer than four characters after that, or any character at or above 128,
    * throws.
    */
   public final int decode(String encoded, OutputStream out) throws IOException {
      int count = 0;

      StringBuffer compact = new StringBuffer(encoded.length());
      for(int i = 0; i < encoded.length(); ++i) {
         if (!isWhitespace(encoded.charAt(i))) {
            compact.append(encoded.charAt(i));
         }
      }
      encoded = compact.toString();

      int end;
      // The remaining bytes are decoded in groups of four.
      for(end = encoded.length(); end > 0 && isWhitespace(encoded.charAt(end - 1)); --end) {
      }

      int pos = 0;

      // the last group of four is handled separately because of padding
      for(int limit = end - 4; pos < limit; count += 3) {
         while(pos < limit && isWhitespace(encoded.charAt(pos))) {
            ++pos;
         }

         byte v0 = this.decodeTable[encoded.charAt(pos++)];

         while(pos < limit && isWhitespace(encoded.charAt(pos))) {
            ++pos;
         }

         byte v1 = this.decodeTable[encoded.charAt(pos++)];

         while(pos < limit && isWhitespace(encoded.charAt(pos))) {
            ++pos;
         }

         byte v2 = this.decodeTable[encoded.charAt(pos++)];

         while(pos < limit && isWhitespace(encoded.charAt(pos))) {
            ++pos;
         }

         byte v3 = this.decodeTable[encoded.charAt(pos++)];
         // Three bytes come from four 6-bit values. OutputStream.write keeps only the low 8 bits,
         // so the high bits produced by each left shift are dropped automatically.
         out.write(v0 << 2 | v1 >> 4);
         out.write(v1 << 4 | v2 >> 2);
         out.write(v2 << 6 | v3);
      }

      // Padding at end - 2 means the group ends in two padding bytes and carries one data byte.
      // Padding only at end - 1 carries two bytes, and no padding carries three.
      if (encoded.charAt(end - 2) == this.padding) {
         out.write(this.decodeTable[encoded.charAt(end - 4)] << 2 | this.decodeTable[encoded.charAt(end - 3)] >> 4);
         ++count;
      } else if (encoded.charAt(end - 1) == this.padding) {
         byte v0 = this.decodeTable[encoded.charAt(end - 4)];
         byte v1 = this.decodeTable[encoded.charAt(end - 3)];
         byte v2 = this.decodeTable[encoded.charAt(end - 2)];
         out.write(v0 << 2 | v1 >> 4);
         out.write(v1 << 4 | v2 >> 2);
         count += 2;
      } else {
         byte v0 = this.decodeTable[encoded.charAt(end - 4)];
         byte v1 = this.decodeTable[encoded.charAt(end - 3)];
         byte v2 = this.decodeTable[encoded.charAt(end - 2)];
         byte v3 = this.decodeTable[encoded.charAt(end - 1)];
         out.write(v0 << 2 | v1 >> 4);
         out.write(v1 << 4 | v2 >> 2);
         out.write(v2 << 6 | v3);
         count += 3;
      }

      return count;
   }
}
