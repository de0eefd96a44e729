/*
 * Computes a 16-bit table-driven checksum, named for Modbus, over a sequence of byte values. The
 * running result is kept in two byte registers, crcHi and crcLo, which both start at 0xFF. For
 * each input byte, crcHi XOR that byte gives an index into the two static lookup tables, and the
 * tables give the next crcHi and crcLo. The two ModbusCRC16 overloads only return the checksum,
 * packed with crcHi in the high byte and crcLo in the low byte. The two ModbusCRC16AndAdd
 * overloads also write crcHi and then crcLo right after the data.
 */
package com.talderia.mcframe.support;

import com.talderia.mcframe.lib.MContext;

import java.util.List;

/**
 * Holds only static members. The shown methods only read the tables after the static initializer
 * fills them, and each method keeps its running registers in locals, so calls share no mutable
 * state.
 */
public class CRC {
    /**
     * Table whose entry at crcHi ^ dataByte is XORed with the previous crcLo to give the next
     * crcHi; its length of 256 fits every masked index from 0 to 255.
     */
    private  static  byte[] modbusCRCHi;
    /**
     * Table whose entry at the same index becomes the next crcLo directly, without mixing in any
     * other register.
     */
    private  static  byte[] modbusCRCLo;
    static {
        // Runs once when the class is first loaded, so both tables are complete before any
        // checksum method reads them; slots not assigned below keep Java's default byte value of
        // zero.
        modbusCRCHi = new byte[256];
        modbusCRCHi[1] = (byte) 193; modbusCRCHi[2] = (byte) 129; modbusCRCHi[3] = (byte) 64;
        modbusCRCHi[4] = (byte) 1; modbusCRCHi[5] = (byte) 192; modbusCRCHi[6] = (byte) 128;
        modbusCRCHi[7] = (byte) 65; modbusCRCHi[8] = (byte) 1; modbusCRCHi[9] = (byte) 192;
        modbusCRCHi[10] = (byte) 128; modbusCRCHi[11] = (byte) 65; modbusCRCHi[13] = (byte) 193;
        modbusCRCHi[14] = (byte) 129; modbusCRCHi[15] = (byte) 64; modbusCRCHi[16] = (byte) 1;
        modbusCRCHi[17] = (byte) 192; modbusCRCHi[18] = (byte) 128; modbusCRCHi[19] = (byte) 65;
        modbusCRCHi[21] = (byte) 193; modbusCRCHi[22] = (byte) 129; modbusCRCHi[23] = (byte) 64;
        modbusCRCHi[25] = (byte) 193; modbusCRCHi[26] = (byte) 129; modbusCRCHi[27] = (byte) 64;
        modbusCRCHi[28] = (byte) 1; modbusCRCHi[29] = (byte) 192; modbusCRCHi[30] = (byte) 128;
        modbusCRCHi[31] = (byte) 65; modbusCRCHi[32] = (byte) 1; modbusCRCHi[33] = (byte) 192;
        modbusCRCHi[34] = (byte) 128; modbusCRCHi[35] = (byte) 65; modbusCRCHi[37] = (byte) 193;
        modbusCRCHi[38] = (byte) 129; modbusCRCHi[39] = (byte) 64; modbusCRCHi[41] = (byte) 193;
        modbusCRCHi[42] = (byte) 129; modbusCRCHi[43] = (byte) 64; modbusCRCHi[44] = (byte) 1;
        modbusCRCHi[45] = (byte) 192; modbusCRCHi[46] = (byte) 128; modbusCRCHi[47] = (byte) 65;
        modbusCRCHi[49] = (byte) 193; modbusCRCHi[50] = (byte) 129; modbusCRCHi[51] = (byte) 64;
        modbusCRCHi[52] = (byte) 1; modbusCRCHi[53] = (byte) 192; modbusCRCHi[54] = (byte) 128;
        modbusCRCHi[55] = (byte) 65; modbusCRCHi[56] = (byte) 1; modbusCRCHi[57] = (byte) 192;
        modbusCRCHi[58] = (byte) 128; modbusCRCHi[59] = (byte) 65; modbusCRCHi[61] = (byte) 193;
        modbusCRCHi[62] = (byte) 129; modbusCRCHi[63] = (byte) 64; modbusCRCHi[64] = (byte) 1;
        modbusCRCHi[65] = (byte) 192; modbusCRCHi[66] = (byte) 128; modbusCRCHi[67] = (byte) 65;
        modbusCRCHi[69] = (byte) 193; modbusCRCHi[70] = (byte) 129; modbusCRCHi[71] = (byte) 64;
        modbusCRCHi[73] = (byte) 193; modbusCRCHi[74] = (byte) 129; modbusCRCHi[75] = (byte) 64;
        modbusCRCHi[76] = (byte) 1; modbusCRCHi[77] = (byte) 192; modbusCRCHi[78] = (byte) 128;
        modbusCRCHi[79] = (byte) 65; modbusCRCHi[81] = (byte) 193; modbusCRCHi[82] = (byte) 129;
        modbusCRCHi[83] = (byte) 64; modbusCRCHi[84] = (byte) 1; modbusCRCHi[85] = (byte) 192;
        modbusCRCHi[86] = (byte) 128; modbusCRCHi[87] = (byte) 65; modbusCRCHi[88] = (byte) 1;
        modbusCRCHi[89] = (byte) 192; modbusCRCHi[90] = (byte) 128; modbusCRCHi[91] = (byte) 65;
        modbusCRCHi[93] = (byte) 193; modbusCRCHi[94] = (byte) 129; modbusCRCHi[95] = (byte) 64;
        modbusCRCHi[97] = (byte) 193; modbusCRCHi[98] = (byte) 129; modbusCRCHi[99] = (byte) 64;
        modbusCRCHi[100] = (byte) 1; modbusCRCHi[101] = (byte) 192; modbusCRCHi[102] = (byte) 128;
        modbusCRCHi[103] = (byte) 65; modbusCRCHi[104] = (byte) 1; modbusCRCHi[105] = (byte) 192;
        modbusCRCHi[106] = (byte) 128; modbusCRCHi[107] = (byte) 65; modbusCRCHi[109] = (byte) 193;
        modbusCRCHi[110] = (byte) 129; modbusCRCHi[111] = (byte) 64; modbusCRCHi[112] = (byte) 1;
        modbusCRCHi[113] = (byte) 192; modbusCRCHi[114] = (byte) 128; modbusCRCHi[115] = (byte) 65;
        modbusCRCHi[117] = (byte) 193; modbusCRCHi[118] = (byte) 129; modbusCRCHi[119] = (byte) 64;
        modbusCRCHi[121] = (byte) 193; modbusCRCHi[122] = (byte) 129; modbusCRCHi[123] = (byte) 64;
        modbusCRCHi[124] = (byte) 1; modbusCRCHi[125] = (byte) 192; modbusCRCHi[126] = (byte) 128;
        modbusCRCHi[127] = (byte) 65; modbusCRCHi[128] = (byte) 1; modbusCRCHi[129] = (byte) 192;
        modbusCRCHi[130] = (byte) 128; modbusCRCHi[131] = (byte) 65; modbusCRCHi[133] = (byte) 193;
        modbusCRCHi[134] = (byte) 129; modbusCRCHi[135] = (byte) 64; modbusCRCHi[137] = (byte) 193;
        modbusCRCHi[138] = (byte) 129; modbusCRCHi[139] = (byte) 64; modbusCRCHi[140] = (byte) 1;
        modbusCRCHi[141] = (byte) 192; modbusCRCHi[142] = (byte) 128; modbusCRCHi[143] = (byte) 65;
        modbusCRCHi[145] = (byte) 193; modbusCRCHi[146] = (byte) 129; modbusCRCHi[147] = (byte) 64;
        modbusCRCHi[148] = (byte) 1; modbusCRCHi[149] = (byte) 192; modbusCRCHi[150] = (byte) 128;
        modbusCRCHi[151] = (byte) 65; modbusCRCHi[152] = (byte) 1; modbusCRCHi[153] = (byte) 192;
        modbusCRCHi[154] = (byte) 128; modbusCRCHi[155] = (byte) 65; modbusCRCHi[157] = (byte) 193;
        modbusCRCHi[158] = (byte) 129; modbusCRCHi[159] = (byte) 64; modbusCRCHi[161] = (byte) 193;
        modbusCRCHi[162] = (byte) 129; modbusCRCHi[163] = (byte) 64; modbusCRCHi[164] = (byte) 1;
        modbusCRCHi[165] = (byte) 192; modbusCRCHi[166] = (byte) 128; modbusCRCHi[167] = (byte) 65;
        modbusCRCHi[168] = (byte) 1; modbusCRCHi[169] = (byte) 192; modbusCRCHi[170] = (byte) 128;
        modbusCRCHi[171] = (byte) 65; modbusCRCHi[173] = (byte) 193; modbusCRCHi[174] = (byte) 129;
        modbusCRCHi[175] = (byte) 64; modbusCRCHi[176] = (byte) 1; modbusCRCHi[177] = (byte) 192;
        modbusCRCHi[178] = (byte) 128; modbusCRCHi[179] = (byte) 65; modbusCRCHi[181] = (byte) 193;
        modbusCRCHi[182] = (byte) 129; modbusCRCHi[183] = (byte) 64; modbusCRCHi[185] = (byte) 193;
        modbusCRCHi[186] = (byte) 129; modbusCRCHi[187] = (byte) 64; modbusCRCHi[188] = (byte) 1;
        modbusCRCHi[189] = (byte) 192; modbusCRCHi[190] = (byte) 128; modbusCRCHi[191] = (byte) 65;
        modbusCRCHi[193] = (byte) 193; modbusCRCHi[194] = (byte) 129; modbusCRCHi[195] = (byte) 64;
        modbusCRCHi[196] = (byte) 1; modbusCRCHi[197] = (byte) 192; modbusCRCHi[198] = (byte) 128;
        modbusCRCHi[199] = (byte) 65; modbusCRCHi[200] = (byte) 1; modbusCRCHi[201] = (byte) 192;
        modbusCRCHi[202] = (byte) 128; modbusCRCHi[203] = (byte) 65; modbusCRCHi[205] = (byte) 193;
        modbusCRCHi[206] = (byte) 129; modbusCRCHi[207] = (byte) 64; modbusCRCHi[208] = (byte) 1;
        modbusCRCHi[209] = (byte) 192; modbusCRCHi[210] = (byte) 128; modbusCRCHi[211] = (byte) 65;
        modbusCRCHi[213] = (byte) 193; modbusCRCHi[214] = (byte) 129; modbusCRCHi[215] = (byte) 64;
        modbusCRCHi[217] = (byte) 193; modbusCRCHi[218] = (byte) 129; modbusCRCHi[219] = (byte) 64;
        modbusCRCHi[220] = (byte) 1; modbusCRCHi[221] = (byte) 192; modbusCRCHi[222] = (byte) 128;
        modbusCRCHi[223] = (byte) 65; modbusCRCHi[224] = (byte) 1; modbusCRCHi[225] = (byte) 192;
        modbusCRCHi[226] = (byte) 128; modbusCRCHi[227] = (byte) 65; modbusCRCHi[229] = (byte) 193;
        modbusCRCHi[230] = (byte) 129; modbusCRCHi[231] = (byte) 64; modbusCRCHi[233] = (byte) 193;
        modbusCRCHi[234] = (byte) 129; modbusCRCHi[235] = (byte) 64; modbusCRCHi[236] = (byte) 1;
        modbusCRCHi[237] = (byte) 192; modbusCRCHi[238] = (byte) 128; modbusCRCHi[239] = (byte) 65;
        modbusCRCHi[241] = (byte) 193; modbusCRCHi[242] = (byte) 129; modbusCRCHi[243] = (byte) 64;
        modbusCRCHi[244] = (byte) 1; modbusCRCHi[245] = (byte) 192; modbusCRCHi[246] = (byte) 128;
        modbusCRCHi[247] = (byte) 65; modbusCRCHi[248] = (byte) 1; modbusCRCHi[249] = (byte) 192;
        modbusCRCHi[250] = (byte) 128; modbusCRCHi[251] = (byte) 65; modbusCRCHi[253] = (byte) 193;
        modbusCRCHi[254] = (byte) 129; modbusCRCHi[255] = (byte) 64;

        // Each (byte) cast keeps only the low eight bits, so entries from 128 to 255 are stored as
        // negative bytes; the & 0xff masks and byte casts in the methods keep working with just
        // those eight bits.
        modbusCRCLo = new byte[256];
        modbusCRCLo[1] = (byte) 192; modbusCRCLo[2] = (byte) 193; modbusCRCLo[3] = (byte) 1;
        modbusCRCLo[4] = (byte) 195; modbusCRCLo[5] = (byte) 3; modbusCRCLo[6] = (byte) 2;
        modbusCRCLo[7] = (byte) 194; modbusCRCLo[8] = (byte) 198; modbusCRCLo[9] = (byte) 6;
        modbusCRCLo[10] = (byte) 7; modbusCRCLo[11] = (byte) 199; modbusCRCLo[12] = (byte) 5;
        modbusCRCLo[13] = (byte) 197; modbusCRCLo[14] = (byte) 196; modbusCRCLo[15] = (byte) 4;
        modbusCRCLo[16] = (byte) 204; modbusCRCLo[17] = (byte) 12; modbusCRCLo[18] = (byte) 13;
        modbusCRCLo[19] = (byte) 205; modbusCRCLo[20] = (byte) 15; modbusCRCLo[21] = (byte) 207;
        modbusCRCLo[22] = (byte) 206; modbusCRCLo[23] = (byte) 14; modbusCRCLo[24] = (byte) 10;
        modbusCRCLo[25] = (byte) 202; modbusCRCLo[26] = (byte) 203; modbusCRCLo[27] = (byte) 11;
        modbusCRCLo[28] = (byte) 201; modbusCRCLo[29] = (byte) 9; modbusCRCLo[30] = (byte) 8;
        modbusCRCLo[31] = (byte) 200; modbusCRCLo[32] = (byte) 216; modbusCRCLo[33] = (byte) 24;
        modbusCRCLo[34] = (byte) 25; modbusCRCLo[35] = (byte) 217; modbusCRCLo[36] = (byte) 27;
        modbusCRCLo[37] = (byte) 219; modbusCRCLo[38] = (byte) 218; modbusCRCLo[39] = (byte) 26;
        modbusCRCLo[40] = (byte) 30; modbusCRCLo[41] = (byte) 222; modbusCRCLo[42] = (byte) 223;
        modbusCRCLo[43] = (byte) 31; modbusCRCLo[44] = (byte) 221; modbusCRCLo[45] = (byte) 29;
        modbusCRCLo[46] = (byte) 28; modbusCRCLo[47] = (byte) 220; modbusCRCLo[48] = (byte) 20;
        modbusCRCLo[49] = (byte) 212; modbusCRCLo[50] = (byte) 213; modbusCRCLo[51] = (byte) 21;
        modbusCRCLo[52] = (byte) 215; modbusCRCLo[53] = (byte) 23; modbusCRCLo[54] = (byte) 22;
        modbusCRCLo[55] = (byte) 214; modbusCRCLo[56] = (byte) 210; modbusCRCLo[57] = (byte) 18;
        modbusCRCLo[58] = (byte) 19; modbusCRCLo[59] = (byte) 211; modbusCRCLo[60] = (byte) 17;
        modbusCRCLo[61] = (byte) 209; modbusCRCLo[62] = (byte) 208; modbusCRCLo[63] = (byte) 16;
        modbusCRCLo[64] = (byte) 240; modbusCRCLo[65] = (byte) 48; modbusCRCLo[66] = (byte) 49;
        modbusCRCLo[67] = (byte) 241; modbusCRCLo[68] = (byte) 51; modbusCRCLo[69] = (byte) 243;
        modbusCRCLo[70] = (byte) 242; modbusCRCLo[71] = (byte) 50; modbusCRCLo[72] = (byte) 54;
        modbusCRCLo[73] = (byte) 246; modbusCRCLo[74] = (byte) 247; modbusCRCLo[75] = (byte) 55;
        modbusCRCLo[76] = (byte) 245; modbusCRCLo[77] = (byte) 53; modbusCRCLo[78] = (byte) 52;
        modbusCRCLo[79] = (byte) 244; modbusCRCLo[80] = (byte) 60; modbusCRCLo[81] = (byte) 252;
        modbusCRCLo[82] = (byte) 253; modbusCRCLo[83] = (byte) 61; modbusCRCLo[84] = (byte) 255;
        modbusCRCLo[85] = (byte) 63; modbusCRCLo[86] = (byte) 62; modbusCRCLo[87] = (byte) 254;
        modbusCRCLo[88] = (byte) 250; modbusCRCLo[89] = (byte) 58; modbusCRCLo[90] = (byte) 59;
        modbusCRCLo[91] = (byte) 251; modbusCRCLo[92] = (byte) 57; modbusCRCLo[93] = (byte) 249;
        modbusCRCLo[94] = (byte) 248; modbusCRCLo[95] = (byte) 56; modbusCRCLo[96] = (byte) 40;
        modbusCRCLo[97] = (byte) 232; modbusCRCLo[98] = (byte) 233; modbusCRCLo[99] = (byte) 41;
        modbusCRCLo[100] = (byte) 235; modbusCRCLo[101] = (byte) 43; modbusCRCLo[102] = (byte) 42;
        modbusCRCLo[103] = (byte) 234; modbusCRCLo[104] = (byte) 238; modbusCRCLo[105] = (byte) 46;
        modbusCRCLo[106] = (byte) 47; modbusCRCLo[107] = (byte) 239; modbusCRCLo[108] = (byte) 45;
        modbusCRCLo[109] = (byte) 237; modbusCRCLo[110] = (byte) 236; modbusCRCLo[111] = (byte) 44;
        modbusCRCLo[112] = (byte) 228; modbusCRCLo[113] = (byte) 36; modbusCRCLo[114] = (byte) 37;
        modbusCRCLo[115] = (byte) 229; modbusCRCLo[116] = (byte) 39; modbusCRCLo[117] = (byte) 231;
        modbusCRCLo[118] = (byte) 230; modbusCRCLo[119] = (byte) 38; modbusCRCLo[120] = (byte) 34;
        modbusCRCLo[121] = (byte) 226; modbusCRCLo[122] = (byte) 227; modbusCRCLo[123] = (byte) 35;
        modbusCRCLo[124] = (byte) 225; modbusCRCLo[125] = (byte) 33; modbusCRCLo[126] = (byte) 32;
        modbusCRCLo[127] = (byte) 224; modbusCRCLo[128] = (byte) 160; modbusCRCLo[129] = (byte) 96;
        modbusCRCLo[130] = (byte) 97; modbusCRCLo[131] = (byte) 161; modbusCRCLo[132] = (byte) 99;
        modbusCRCLo[133] = (byte) 163; modbusCRCLo[134] = (byte) 162; modbusCRCLo[135] = (byte) 98;
        modbusCRCLo[136] = (byte) 102; modbusCRCLo[137] = (byte) 166; modbusCRCLo[138] = (byte) 167;
        modbusCRCLo[139] = (byte) 103; modbusCRCLo[140] = (byte) 165; modbusCRCLo[141] = (byte) 101;
        modbusCRCLo[142] = (byte) 100; modbusCRCLo[143] = (byte) 164; modbusCRCLo[144] = (byte) 108;
        modbusCRCLo[145] = (byte) 172; modbusCRCLo[146] = (byte) 173; modbusCRCLo[147] = (byte) 109;
        modbusCRCLo[148] = (byte) 175; modbusCRCLo[149] = (byte) 111; modbusCRCLo[150] = (byte) 110;
        modbusCRCLo[151] = (byte) 174; modbusCRCLo[152] = (byte) 170; modbusCRCLo[153] = (byte) 106;
        modbusCRCLo[154] = (byte) 107; modbusCRCLo[155] = (byte) 171; modbusCRCLo[156] = (byte) 105;
        modbusCRCLo[157] = (byte) 169; modbusCRCLo[158] = (byte) 168; modbusCRCLo[159] = (byte) 104;
        modbusCRCLo[160] = (byte) 120; modbusCRCLo[161] = (byte) 184; modbusCRCLo[162] = (byte) 185;
        modbusCRCLo[163] = (byte) 121; modbusCRCLo[164] = (byte) 187; modbusCRCLo[165] = (byte) 123;
        modbusCRCLo[166] = (byte) 122; modbusCRCLo[167] = (byte) 186; modbusCRCLo[168] = (byte) 190;
        modbusCRCLo[169] = (byte) 126; modbusCRCLo[170] = (byte) 127; modbusCRCLo[171] = (byte) 191;
        modbusCRCLo[172] = (byte) 125; modbusCRCLo[173] = (byte) 189; modbusCRCLo[174] = (byte) 188;
        modbusCRCLo[175] = (byte) 124; modbusCRCLo[176] = (byte) 180; modbusCRCLo[177] = (byte) 116;
        modbusCRCLo[178] = (byte) 117; modbusCRCLo[179] = (byte) 181; modbusCRCLo[180] = (byte) 119;
        modbusCRCLo[181] = (byte) 183; modbusCRCLo[182] = (byte) 182; modbusCRCLo[183] = (byte) 118;
        modbusCRCLo[184] = (byte) 114; modbusCRCLo[185] = (byte) 178; modbusCRCLo[186] = (byte) 179;
        modbusCRCLo[187] = (byte) 115; modbusCRCLo[188] = (byte) 177; modbusCRCLo[189] = (byte) 113;
        modbusCRCLo[190] = (byte) 112; modbusCRCLo[191] = (byte) 176; modbusCRCLo[192] = (byte) 80;
        modbusCRCLo[193] = (byte) 144; modbusCRCLo[194] = (byte) 145; modbusCRCLo[195] = (byte) 81;
        modbusCRCLo[196] = (byte) 147; modbusCRCLo[197] = (byte) 83; modbusCRCLo[198] = (byte) 82;
        modbusCRCLo[199] = (byte) 146; modbusCRCLo[200] = (byte) 150; modbusCRCLo[201] = (byte) 86;
        modbusCRCLo[202] = (byte) 87; modbusCRCLo[203] = (byte) 151; modbusCRCLo[204] = (byte) 85;
        modbusCRCLo[205] = (byte) 149; modbusCRCLo[206] = (byte) 148; modbusCRCLo[207] = (byte) 84;
        modbusCRCLo[208] = (byte) 156; modbusCRCLo[209] = (byte) 92; modbusCRCLo[210] = (byte) 93;
        modbusCRCLo[211] = (byte) 157; modbusCRCLo[212] = (byte) 95; modbusCRCLo[213] = (byte) 159;
        modbusCRCLo[214] = (byte) 158; modbusCRCLo[215] = (byte) 94; modbusCRCLo[216] = (byte) 90;
        modbusCRCLo[217] = (byte) 154; modbusCRCLo[218] = (byte) 155; modbusCRCLo[219] = (byte) 91;
        modbusCRCLo[220] = (byte) 153; modbusCRCLo[221] = (byte) 89; modbusCRCLo[222] = (byte) 88;
        modbusCRCLo[223] = (byte) 152; modbusCRCLo[224] = (byte) 136; modbusCRCLo[225] = (byte) 72;
        modbusCRCLo[226] = (byte) 73; modbusCRCLo[227] = (byte) 137; modbusCRCLo[228] = (byte) 75;
        modbusCRCLo[229] = (byte) 139; modbusCRCLo[230] = (byte) 138; modbusCRCLo[231] = (byte) 74;
        modbusCRCLo[232] = (byte) 78; modbusCRCLo[233] = (byte) 142; modbusCRCLo[234] = (byte) 143;
        modbusCRCLo[235] = (byte) 79; modbusCRCLo[236] = (byte) 141; modbusCRCLo[237] = (byte) 77;
        modbusCRCLo[238] = (byte) 76; modbusCRCLo[239] = (byte) 140; modbusCRCLo[240] = (byte) 68;
        modbusCRCLo[241] = (byte) 132; modbusCRCLo[242] = (byte) 133; modbusCRCLo[243] = (byte) 69;
        modbusCRCLo[244] = (byte) 135; modbusCRCLo[245] = (byte) 71; modbusCRCLo[246] = (byte) 70;
        modbusCRCLo[247] = (byte) 134; modbusCRCLo[248] = (byte) 130; modbusCRCLo[249] = (byte) 66;
        modbusCRCLo[250] = (byte) 67; modbusCRCLo[251] = (byte) 131; modbusCRCLo[252] = (byte) 65;
        modbusCRCLo[253] = (byte) 129; modbusCRCLo[254] = (byte) 128; modbusCRCLo[255] = (byte) 64;
    }
    /**
     * Checksums the first len elements of a list of Integers, taking each as one byte. A len
     * larger than the list is cut to its size, and a zero or negative len skips the loop and
     * returns the seed 0xFFFF (65535). A null element fails when buffer.get(i) is unboxed for the
     * & 0xff.
     */
    public static int ModbusCRC16(List<Integer> buffer,int len)
    {
        // Both registers start at 0xFF, which as a Java byte is -1; that is why every read of them
        // as an index or result is masked with 0xff.
        byte crcHi = (byte) 255;
        byte crcLo = (byte) 255;
        int crcIndex;
        // Clamps len so the loop never asks for an index past the end; for example, a 5-element
        // list with len 8 is checksummed over 5 elements.
        if (buffer.size() < len)
        {
            len = buffer.size();
        }
        for (int i = 0; i < len; i++)
        {
            // Masking keeps only the low byte of each value and turns a negative register into
            // 0..255, so the table index is always in range; for example, crcHi -1 (0xFF) with
            // element 0x1A5 gives index 0xFF ^ 0xA5 = 0x5A.
            crcIndex = ((crcHi & 0xff) ^ (buffer.get(i) & 0xff));
            // Must run before crcLo is overwritten on the next line, because the new crcHi mixes
            // in the crcLo from the previous step; swapping the two lines would change the result.
            crcHi = (byte) (modbusCRCHi[crcIndex] ^ crcLo);
            crcLo = modbusCRCLo[crcIndex];
        }
        // Packs crcHi into bits 8..15 and crcLo into bits 0..7 as a non-negative int, since << and
        // & bind tighter than |; for example, crcHi 0x12 and crcLo 0x34 give 0x1234 = 4660.
        return ((crcHi & 0xff) << 8 | crcLo & 0xff);
    }

    /**
     * Performs the same computation as the List overload, but over an int array, with the same
     * clamping of len and masking of each element to its low byte; a null array fails at
     * buffer.length.
     */
    public static int ModbusCRC16(int[] buffer,int len)
    {
        byte crcHi = (byte) 255;
        byte crcLo = (byte) 255;
        int crcIndex;
        // Cuts len to the array length; for example, an array of length 3 with len 10 checksums 3
        // elements and then logs len:3.
        if (buffer.length < len)
        {
            len = buffer.length;
        }
        for (int i = 0; i < len; i++)
        {
            // Only bits 0..7 of each int count, so elements 0x100 and 0x00 feed the same byte into
            // the checksum.
            crcIndex = ((crcHi & 0xff) ^ (buffer[i] & 0xff));
            // Reads the crcLo left by the previous element, so this line has to stay ahead of the
            // crcLo update below.
            crcHi = (byte) (modbusCRCHi[crcIndex] ^ crcLo);
            crcLo = modbusCRCLo[crcIndex];
        }
        // Logs the clamped length at level 0 through the object
        // MContext.Instance().GetDebugTools() returns, after the registers are final, so the log
        // call does not affect the returned value.
        MContext.Instance().GetDebugTools().Log("CRC","ModbusCRC16","len:" + len,0);
        return ((crcHi & 0xff) << 8 | crcLo & 0xff);
    }


    /**
     * Checksums every element of the list, then appends crcHi and crcLo, so the list grows by two
     * and ends with its own checksum; an empty list gets 0xFF, 0xFF appended. The list must
     * support add, and a null element fails on unboxing.
     */
    public static Short ModbusCRC16AndAdd(List<Byte> buffer)
    {
        byte crcHi = (byte) 255;
        byte crcLo = (byte) 255;
        int crcIndex;
        // Reads size() on each pass, but the appends happen only after the loop, so the checksum
        // covers just the elements present on entry.
        for (int i = 0;i<buffer.size();i++)
        {
            crcIndex = ((crcHi & 0xff) ^ (buffer.get(i) & 0xff));
            crcHi = (byte) (modbusCRCHi[crcIndex] ^ crcLo);
            crcLo = modbusCRCLo[crcIndex];
        }
        // Appends the high register first and then the low one, so the two bytes sit in the list
        // in the same order as they appear in the packed return value, read from the high byte
        // down.
        buffer.add(Byte.valueOf(crcHi));
        buffer.add(Byte.valueOf(crcLo));
        // The cast to short keeps the same 16 bits but reads them as signed: crcHi 0xC0 and crcLo
        // 0x01 give 0xC001, returned as -16383. A caller that needs 0..65535 has to mask the
        // result with 0xffff.
        return (short)((crcHi & 0xff) << 8 | crcLo & 0xff);
    }

    /**
     * Array form for a buffer that already has room after the data: it checksums buffer[0] through
     * buffer[dataLen-1] and writes the two checksum bytes at dataLen and dataLen+1. dataLen is
     * used as given, so the array needs a length of at least dataLen + 2, or an
     * ArrayIndexOutOfBoundsException is thrown. Bytes after dataLen+1 are left untouched.
     */
    public static Short ModbusCRC16AndAdd(byte[] buffer,int dataLen)
    {
        byte crcHi = (byte) 255;
        byte crcLo = (byte) 255;
        int crcIndex;
        // For example, with a 10-byte array and dataLen 8, bytes 0..7 are checksummed and slots 8
        // and 9 receive crcHi and crcLo.
        for (int i = 0;i<dataLen;i++)
        {
            crcIndex = ((crcHi & 0xff) ^ (buffer[i] & 0xff));
            crcHi = (byte) (modbusCRCHi[crcIndex] ^ crcLo);
            crcLo = modbusCRCLo[crcIndex];
        }
        // Overwrites whatever was in these two slots, in the same crcHi-then-crcLo order as the
        // List overload.
        buffer[dataLen] = crcHi;
        buffer[dataLen+1] = crcLo;
        // Returned as a signed Short like the List overload, so any checksum whose crcHi is 0x80
        // or above comes back negative.
        return (short)((crcHi & 0xff) << 8 | crcLo & 0xff);
    }
}
