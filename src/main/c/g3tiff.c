/*
 * g3tiff: the native side of com.obvovan.mfc.g3tiff.G3BitmapFactory.
 *
 * Reads TIFF files (both byte orders, every page of the IFD chain) that hold fax pages coded as
 * ITU-T T.4 (TIFF Compression 3: one-dimensional modified Huffman, or two-dimensional modified
 * READ when T4Options bit 0 is set; Compression 2: modified Huffman without EOLs) and decodes one
 * page into a 1-bit BMP file.
 *
 *   executeGetFileInfo(path)            -> JSON {"result":0,"IFD":[{...one object per page...}]}
 *   executeDecodeG3(outBmp, tiff, ifd)  -> writes the page whose IFD starts at ifd; throws
 *                                          G3BitmapException on failure
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RESULT_OK 0
#define RESULT_OPEN (-1)
#define RESULT_NOT_TIFF (-2)
#define RESULT_BAD_IFD (-3)
#define RESULT_NO_MEMORY (-4)

#define MAX_PAGES 10000

/* ---------------------------------------------------------------- TIFF ---------------------- */

typedef struct {
    const uint8_t *data;
    size_t size;
    int big_endian;
} tiff_t;

typedef struct {
    uint32_t width, length;
    uint32_t bits_per_sample, samples_per_pixel;
    uint32_t compression, photometric, fill_order;
    uint32_t rows_per_strip, t4_options, t6_options;
    double x_resolution, y_resolution;
    uint32_t resolution_unit;
    int page_number; /* -1: no PageNumber tag */
    uint32_t strip_count;
    uint32_t strip_offsets_entry, strip_counts_entry; /* file offsets of the two IFD entries */
    uint32_t next_ifd;
} ifd_t;

static uint32_t rd16(const tiff_t *t, size_t at) {
    if (at + 2 > t->size) return 0;
    const uint8_t *p = t->data + at;
    return t->big_endian ? (uint32_t) (p[0] << 8 | p[1]) : (uint32_t) (p[1] << 8 | p[0]);
}

static uint32_t rd32(const tiff_t *t, size_t at) {
    if (at + 4 > t->size) return 0;
    const uint8_t *p = t->data + at;
    return t->big_endian
           ? (uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3]
           : (uint32_t) p[3] << 24 | (uint32_t) p[2] << 16 | (uint32_t) p[1] << 8 | p[0];
}

static int type_size(uint32_t type) {
    switch (type) {
        case 1: case 2: case 6: case 7: return 1; /* BYTE ASCII SBYTE UNDEFINED */
        case 3: case 8: return 2;                 /* SHORT SSHORT */
        case 4: case 9: case 11: return 4;        /* LONG SLONG FLOAT */
        case 5: case 10: case 12: return 8;       /* RATIONAL SRATIONAL DOUBLE */
        default: return 0;
    }
}

/* Where the values of the entry at `entry` start: inside the entry when they fit in 4 bytes. */
static size_t value_at(const tiff_t *t, size_t entry) {
    uint32_t n = rd32(t, entry + 4) * (uint32_t) type_size(rd16(t, entry + 2));
    return n <= 4 ? entry + 8 : rd32(t, entry + 8);
}

/* Value i of an integer entry (BYTE, SHORT or LONG). */
static uint32_t entry_uint(const tiff_t *t, size_t entry, uint32_t i) {
    uint32_t type = rd16(t, entry + 2);
    size_t at = value_at(t, entry);
    switch (type) {
        case 1: return at + i < t->size ? t->data[at + i] : 0;
        case 3: return rd16(t, at + 2 * (size_t) i);
        case 4: return rd32(t, at + 4 * (size_t) i);
        default: return 0;
    }
}

static double entry_real(const tiff_t *t, size_t entry) {
    uint32_t type = rd16(t, entry + 2);
    if (type == 5) {
        size_t at = value_at(t, entry);
        uint32_t num = rd32(t, at), den = rd32(t, at + 4);
        return den ? (double) num / den : 0;
    }
    return entry_uint(t, entry, 0);
}

static int read_ifd(const tiff_t *t, uint32_t offset, ifd_t *ifd) {
    memset(ifd, 0, sizeof *ifd);
    ifd->bits_per_sample = 1;
    ifd->samples_per_pixel = 1;
    ifd->fill_order = 1;
    ifd->rows_per_strip = 0xffffffffu;
    ifd->resolution_unit = 2;
    ifd->page_number = -1;
    if (offset < 8 || (size_t) offset + 2 > t->size) return RESULT_BAD_IFD;
    uint32_t n = rd16(t, offset);
    if ((size_t) offset + 2 + 12 * (size_t) n + 4 > t->size) return RESULT_BAD_IFD;
    for (uint32_t k = 0; k < n; k++) {
        size_t e = offset + 2 + 12 * (size_t) k;
        switch (rd16(t, e)) {
            case 256: ifd->width = entry_uint(t, e, 0); break;
            case 257: ifd->length = entry_uint(t, e, 0); break;
            case 258: ifd->bits_per_sample = entry_uint(t, e, 0); break;
            case 259: ifd->compression = entry_uint(t, e, 0); break;
            case 262: ifd->photometric = entry_uint(t, e, 0); break;
            case 266: ifd->fill_order = entry_uint(t, e, 0); break;
            case 273: ifd->strip_offsets_entry = (uint32_t) e; ifd->strip_count = rd32(t, e + 4); break;
            case 277: ifd->samples_per_pixel = entry_uint(t, e, 0); break;
            case 278: ifd->rows_per_strip = entry_uint(t, e, 0); break;
            case 279: ifd->strip_counts_entry = (uint32_t) e; break;
            case 282: ifd->x_resolution = entry_real(t, e); break;
            case 283: ifd->y_resolution = entry_real(t, e); break;
            case 292: ifd->t4_options = entry_uint(t, e, 0); break;
            case 293: ifd->t6_options = entry_uint(t, e, 0); break;
            case 296: ifd->resolution_unit = entry_uint(t, e, 0); break;
            case 297: ifd->page_number = (int) entry_uint(t, e, 0); break;
            default: break;
        }
    }
    ifd->next_ifd = rd32(t, offset + 2 + 12 * (size_t) n);
    return RESULT_OK;
}

/* Resolution in dots per inch (ResolutionUnit 3 is centimetres). */
static int dpi(const ifd_t *ifd, double value) {
    if (ifd->resolution_unit == 3) value *= 2.54;
    return (int) (value + 0.5);
}

static int load_file(const char *path, tiff_t *t) {
    FILE *f = fopen(path, "rb");
    if (!f) return RESULT_OPEN;
    uint8_t *buf = NULL;
    size_t size = 0, cap = 0;
    for (;;) {
        if (size == cap) {
            cap = cap ? cap * 2 : 65536;
            uint8_t *nb = realloc(buf, cap);
            if (!nb) { free(buf); fclose(f); return RESULT_NO_MEMORY; }
            buf = nb;
        }
        size_t n = fread(buf + size, 1, cap - size, f);
        if (n == 0) break;
        size += n;
    }
    fclose(f);
    t->data = buf;
    t->size = size;
    if (size < 8 || !((buf[0] == 'I' && buf[1] == 'I') || (buf[0] == 'M' && buf[1] == 'M'))) {
        return RESULT_NOT_TIFF;
    }
    t->big_endian = buf[0] == 'M';
    if (rd16(t, 2) != 42) return RESULT_NOT_TIFF;
    return RESULT_OK;
}

/* ---------------------------------------------------------------- T.4 codes ------------------ */

typedef struct { const char *bits; int run; } code_t;

/* Terminating codes (runs 0-63), make-up codes (64-1728) and the shared extended make-up codes
   (1792-2560) of ITU-T T.4, tables 2 and 3. */
static const code_t WHITE_CODES[] = {
    {"00110101", 0}, {"000111", 1}, {"0111", 2}, {"1000", 3}, {"1011", 4}, {"1100", 5},
    {"1110", 6}, {"1111", 7}, {"10011", 8}, {"10100", 9}, {"00111", 10}, {"01000", 11},
    {"001000", 12}, {"000011", 13}, {"110100", 14}, {"110101", 15}, {"101010", 16},
    {"101011", 17}, {"0100111", 18}, {"0001100", 19}, {"0001000", 20}, {"0010111", 21},
    {"0000011", 22}, {"0000100", 23}, {"0101000", 24}, {"0101011", 25}, {"0010011", 26},
    {"0100100", 27}, {"0011000", 28}, {"00000010", 29}, {"00000011", 30}, {"00011010", 31},
    {"00011011", 32}, {"00010010", 33}, {"00010011", 34}, {"00010100", 35}, {"00010101", 36},
    {"00010110", 37}, {"00010111", 38}, {"00101000", 39}, {"00101001", 40}, {"00101010", 41},
    {"00101011", 42}, {"00101100", 43}, {"00101101", 44}, {"00000100", 45}, {"00000101", 46},
    {"00001010", 47}, {"00001011", 48}, {"01010010", 49}, {"01010011", 50}, {"01010100", 51},
    {"01010101", 52}, {"00100100", 53}, {"00100101", 54}, {"01011000", 55}, {"01011001", 56},
    {"01011010", 57}, {"01011011", 58}, {"01001010", 59}, {"01001011", 60}, {"00110010", 61},
    {"00110011", 62}, {"00110100", 63},
    {"11011", 64}, {"10010", 128}, {"010111", 192}, {"0110111", 256}, {"00110110", 320},
    {"00110111", 384}, {"01100100", 448}, {"01100101", 512}, {"01101000", 576},
    {"01100111", 640}, {"011001100", 704}, {"011001101", 768}, {"011010010", 832},
    {"011010011", 896}, {"011010100", 960}, {"011010101", 1024}, {"011010110", 1088},
    {"011010111", 1152}, {"011011000", 1216}, {"011011001", 1280}, {"011011010", 1344},
    {"011011011", 1408}, {"010011000", 1472}, {"010011001", 1536}, {"010011010", 1600},
    {"011000", 1664}, {"010011011", 1728},
    {NULL, 0}
};

static const code_t BLACK_CODES[] = {
    {"0000110111", 0}, {"010", 1}, {"11", 2}, {"10", 3}, {"011", 4}, {"0011", 5}, {"0010", 6},
    {"00011", 7}, {"000101", 8}, {"000100", 9}, {"0000100", 10}, {"0000101", 11},
    {"0000111", 12}, {"00000100", 13}, {"00000111", 14}, {"000011000", 15},
    {"0000010111", 16}, {"0000011000", 17}, {"0000001000", 18}, {"00001100111", 19},
    {"00001101000", 20}, {"00001101100", 21}, {"00000110111", 22}, {"00000101000", 23},
    {"00000010111", 24}, {"00000011000", 25}, {"000011001010", 26}, {"000011001011", 27},
    {"000011001100", 28}, {"000011001101", 29}, {"000001101000", 30}, {"000001101001", 31},
    {"000001101010", 32}, {"000001101011", 33}, {"000011010010", 34}, {"000011010011", 35},
    {"000011010100", 36}, {"000011010101", 37}, {"000011010110", 38}, {"000011010111", 39},
    {"000001101100", 40}, {"000001101101", 41}, {"000011011010", 42}, {"000011011011", 43},
    {"000001010100", 44}, {"000001010101", 45}, {"000001010110", 46}, {"000001010111", 47},
    {"000001100100", 48}, {"000001100101", 49}, {"000001010010", 50}, {"000001010011", 51},
    {"000000100100", 52}, {"000000110111", 53}, {"000000111000", 54}, {"000000100111", 55},
    {"000000101000", 56}, {"000001011000", 57}, {"000001011001", 58}, {"000000101011", 59},
    {"000000101100", 60}, {"000001011010", 61}, {"000001100110", 62}, {"000001100111", 63},
    {"0000001111", 64}, {"000011001000", 128}, {"000011001001", 192}, {"000001011011", 256},
    {"000000110011", 320}, {"000000110100", 384}, {"000000110101", 448},
    {"0000001101100", 512}, {"0000001101101", 576}, {"0000001001010", 640},
    {"0000001001011", 704}, {"0000001001100", 768}, {"0000001001101", 832},
    {"0000001110010", 896}, {"0000001110011", 960}, {"0000001110100", 1024},
    {"0000001110101", 1088}, {"0000001110110", 1152}, {"0000001110111", 1216},
    {"0000001010010", 1280}, {"0000001010011", 1344}, {"0000001010100", 1408},
    {"0000001010101", 1472}, {"0000001011010", 1536}, {"0000001011011", 1600},
    {"0000001100100", 1664}, {"0000001100101", 1728},
    {NULL, 0}
};

static const code_t EXTENDED_CODES[] = {
    {"00000001000", 1792}, {"00000001100", 1856}, {"00000001101", 1920},
    {"000000010010", 1984}, {"000000010011", 2048}, {"000000010100", 2112},
    {"000000010101", 2176}, {"000000010110", 2240}, {"000000010111", 2304},
    {"000000011100", 2368}, {"000000011101", 2432}, {"000000011110", 2496},
    {"000000011111", 2560},
    {NULL, 0}
};

#define LOOKUP_BITS 13

/* Per colour: indexed by the next 13 bits, the code length (0: no code) and its run. */
typedef struct { uint8_t len; int16_t run; } lookup_t;
static lookup_t lookup[2][1 << LOOKUP_BITS];
static int lookup_ready = 0;

static void add_codes(lookup_t *table, const code_t *codes) {
    for (; codes->bits; codes++) {
        int len = (int) strlen(codes->bits);
        unsigned value = 0;
        for (int i = 0; i < len; i++) value = value << 1 | (unsigned) (codes->bits[i] - '0');
        unsigned first = value << (LOOKUP_BITS - len), count = 1u << (LOOKUP_BITS - len);
        for (unsigned i = 0; i < count; i++) {
            table[first + i].len = (uint8_t) len;
            table[first + i].run = (int16_t) codes->run;
        }
    }
}

static void build_lookup(void) {
    if (lookup_ready) return;
    add_codes(lookup[0], WHITE_CODES);
    add_codes(lookup[0], EXTENDED_CODES);
    add_codes(lookup[1], BLACK_CODES);
    add_codes(lookup[1], EXTENDED_CODES);
    lookup_ready = 1;
}

/* ---------------------------------------------------------------- bit reader ----------------- */

typedef struct {
    const uint8_t *data;
    size_t size;     /* bytes */
    size_t pos;      /* bits read */
    int lsb_first;   /* FillOrder 2 */
} bits_t;

static int bit_at(const bits_t *b, size_t pos) {
    size_t byte = pos >> 3;
    if (byte >= b->size) return 0;
    int shift = b->lsb_first ? (int) (pos & 7) : 7 - (int) (pos & 7);
    return b->data[byte] >> shift & 1;
}

static unsigned peek(const bits_t *b, int n) {
    unsigned v = 0;
    for (int i = 0; i < n; i++) v = v << 1 | (unsigned) bit_at(b, b->pos + (size_t) i);
    return v;
}

static int at_end(const bits_t *b) {
    return b->pos >= b->size * 8;
}

/* Consumes an EOL (at least 11 zero bits then a one, so fill bits are taken too) if one is next. */
static int take_eol(bits_t *b) {
    size_t p = b->pos, end = b->size * 8;
    while (p < end && !bit_at(b, p)) p++;
    if (p < end && p - b->pos >= 11) {
        b->pos = p + 1;
        return 1;
    }
    return 0;
}

/* One run of the colour (make-up codes then a terminating code); -1 on a code error. */
static int read_run(bits_t *b, int color) {
    int total = 0;
    for (;;) {
        if (at_end(b)) return -1;
        lookup_t e = lookup[color][peek(b, LOOKUP_BITS)];
        if (!e.len) return -1;
        b->pos += e.len;
        total += e.run;
        if (e.run < 64) return total;
    }
}

/* ---------------------------------------------------------------- line decoding -------------- */

/* A coded line becomes its changing elements: positions where the colour changes, starting from
   white; the list ends with three entries of width. Two changes at one place cancel out. */

static void add_change(int *cur, int *n, int pos) {
    if (*n && cur[*n - 1] == pos && pos > 0) {
        (*n)--;
    } else {
        cur[(*n)++] = pos;
    }
}

static int end_line(int *cur, int n, int width) {
    while (n && cur[n - 1] >= width) n--;
    cur[n] = cur[n + 1] = cur[n + 2] = width;
    return n;
}

static int decode_1d(bits_t *b, int width, int *cur) {
    int a0 = 0, color = 0, n = 0;
    while (a0 < width) {
        int run = read_run(b, color);
        if (run < 0) return -1;
        a0 += run;
        if (a0 > width) return -1;
        add_change(cur, &n, a0);
        color ^= 1;
    }
    return end_line(cur, n, width);
}

static int decode_2d(bits_t *b, int width, const int *ref, int *cur) {
    int a0 = -1, color = 0, n = 0, j = 0;
    while (a0 < width) {
        /* b1: the first changing element on the reference line right of a0 whose colour is
           opposite to a0's (even elements turn black, odd ones white); b2 the one after it. */
        while (ref[j] <= a0) j++;
        int k = (j & 1) == color ? j : j + 1;
        int b1 = ref[k], b2 = ref[k + 1];
        if (at_end(b) || n > 2 * width) return -1;
        unsigned v = peek(b, 7);
        int delta;
        if (v >> 6 == 1) { b->pos += 1; delta = 0; }                 /* 1       V0 */
        else if (v >> 4 == 3) { b->pos += 3; delta = 1; }            /* 011     VR1 */
        else if (v >> 4 == 2) { b->pos += 3; delta = -1; }           /* 010     VL1 */
        else if (v >> 4 == 1) {                                      /* 001     horizontal */
            b->pos += 3;
            int r1 = read_run(b, color);
            int r2 = r1 < 0 ? -1 : read_run(b, color ^ 1);
            int a1 = (a0 < 0 ? 0 : a0) + r1, a2 = a1 + r2;
            if (r2 < 0 || a2 > width) return -1;
            add_change(cur, &n, a1);
            add_change(cur, &n, a2);
            a0 = a2;
            continue;
        }
        else if (v >> 3 == 1) { b->pos += 4; a0 = b2; continue; }    /* 0001    pass */
        else if (v >> 1 == 3) { b->pos += 6; delta = 2; }            /* 000011  VR2 */
        else if (v >> 1 == 2) { b->pos += 6; delta = -2; }           /* 000010  VL2 */
        else if (v == 3) { b->pos += 7; delta = 3; }                 /* 0000011 VR3 */
        else if (v == 2) { b->pos += 7; delta = -3; }                /* 0000010 VL3 */
        else return -1;                                              /* extensions, EOL */
        int a1 = b1 + delta;
        if (a1 < 0 || a1 > width || a1 < a0) return -1;
        add_change(cur, &n, a1);
        a0 = a1;
        color ^= 1;
    }
    return end_line(cur, n, width);
}

/* Sets the black pixels of a row (1 bits, most significant first) from its changing elements. */
static void render(uint8_t *row, const int *cur, int n) {
    for (int k = 0; k < n; k += 2) {
        for (int x = cur[k]; x < cur[k + 1]; x++) row[x >> 3] |= (uint8_t) (0x80 >> (x & 7));
    }
}

/* Decodes one strip of rows [row0, row0 + rows) into the page buffer (1 bit per pixel, 1 black,
   top row first, stride bytes per row). Rows that can't be decoded stay white. */
static void decode_strip(const ifd_t *ifd, const uint8_t *data, size_t size, uint8_t *page,
                         size_t stride, uint32_t row0, uint32_t rows, int *ref, int *cur) {
    int width = (int) ifd->width;
    int two_d = ifd->compression == 3 && (ifd->t4_options & 1);
    bits_t b = {data, size, 0, ifd->fill_order == 2};
    end_line(ref, 0, width);
    for (uint32_t r = 0; r < rows && !at_end(&b); r++) {
        int n;
        if (ifd->compression == 2) {
            /* modified Huffman without EOLs, each row starting on a byte */
            n = decode_1d(&b, width, cur);
            b.pos = (b.pos + 7) & ~(size_t) 7;
        } else {
            /* EOL (with a tag bit after it in 2-D coding) before each row; EOLs in a row (RTC)
               end the page */
            int eols = 0, tag = r == 0;
            while (take_eol(&b)) {
                eols++;
                if (two_d) tag = bit_at(&b, b.pos++);
            }
            if (eols >= 2 && r > 0) break;
            if (at_end(&b)) break;
            n = !two_d || tag ? decode_1d(&b, width, cur) : decode_2d(&b, width, ref, cur);
        }
        if (n < 0) {
            /* a coding error: the row stays white; decoding goes on from the next EOL */
            if (ifd->compression == 2) break;
            while (!at_end(&b) && peek(&b, 12) != 1) b.pos++;
            n = end_line(cur, 0, width);
        }
        render(page + (size_t) (row0 + r) * stride, cur, n);
        int *t = ref;
        ref = cur;
        cur = t;
    }
}

/* ---------------------------------------------------------------- BMP ------------------------ */

static void put16(uint8_t *p, uint32_t v) { p[0] = (uint8_t) v; p[1] = (uint8_t) (v >> 8); }
static void put32(uint8_t *p, uint32_t v) { put16(p, v & 0xffff); put16(p + 2, v >> 16); }

/* A 1-bit BMP, bottom-up rows, palette 0 white and 1 black. */
static int write_bmp(const char *path, const uint8_t *page, uint32_t width, uint32_t height,
                     size_t stride, int xdpi, int ydpi) {
    size_t bmp_stride = ((width + 31) / 32) * 4;
    uint8_t head[62];
    memset(head, 0, sizeof head);
    head[0] = 'B';
    head[1] = 'M';
    put32(head + 2, (uint32_t) (sizeof head + bmp_stride * height));
    put32(head + 10, sizeof head);
    put32(head + 14, 40);
    put32(head + 18, width);
    put32(head + 22, height);
    put16(head + 26, 1);
    put16(head + 28, 1);
    put32(head + 34, (uint32_t) (bmp_stride * height));
    put32(head + 38, (uint32_t) (xdpi * 10000 / 254));
    put32(head + 42, (uint32_t) (ydpi * 10000 / 254));
    put32(head + 46, 2);
    put32(head + 54, 0x00ffffff);
    put32(head + 58, 0x00000000);
    FILE *f = fopen(path, "wb");
    if (!f) return -1;
    int ok = fwrite(head, 1, sizeof head, f) == sizeof head;
    uint8_t *line = calloc(1, bmp_stride);
    if (!line) ok = 0;
    for (uint32_t y = height; ok && y-- > 0;) {
        memcpy(line, page + (size_t) y * stride, stride);
        ok = fwrite(line, 1, bmp_stride, f) == bmp_stride;
    }
    free(line);
    if (fclose(f) != 0) ok = 0;
    return ok ? 0 : -1;
}

/* ---------------------------------------------------------------- JNI ------------------------ */

static void throw_g3(JNIEnv *env, const char *message) {
    jclass c = (*env)->FindClass(env, "com/obvovan/mfc/g3tiff/G3BitmapException");
    if (c) (*env)->ThrowNew(env, c, message);
}

JNIEXPORT jstring JNICALL
Java_com_obvovan_mfc_g3tiff_G3BitmapFactory_executeGetFileInfo(JNIEnv *env, jclass cls, jstring fileName) {
    (void) cls;
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    if (!path) return NULL;
    tiff_t t = {NULL, 0, 0};
    int result = load_file(path, &t);
    (*env)->ReleaseStringUTFChars(env, fileName, path);

    size_t cap = 256, len = 0;
    char *json = malloc(cap);
    if (!json) { free((void *) t.data); return NULL; }
    json[0] = 0;
    if (result == RESULT_OK) {
        uint32_t offset = rd32(&t, 4);
        for (int page = 0; offset && page < MAX_PAGES; page++) {
            ifd_t ifd;
            if (read_ifd(&t, offset, &ifd) != RESULT_OK) { result = RESULT_BAD_IFD; break; }
            if (cap - len < 256) {
                cap *= 2;
                char *nj = realloc(json, cap);
                if (!nj) { result = RESULT_NO_MEMORY; break; }
                json = nj;
            }
            len += (size_t) snprintf(json + len, cap - len,
                    "%s{\"IFDOffset\":%u,\"ImageLength\":%u,\"ImageWidth\":%u,\"SamplesPerPixel\":%u,"
                    "\"PageNumber\":%d,\"XResolution\":%d,\"YResolution\":%d}",
                    page ? "," : "", offset, ifd.length, ifd.width, ifd.samples_per_pixel,
                    ifd.page_number >= 0 ? ifd.page_number : page,
                    dpi(&ifd, ifd.x_resolution), dpi(&ifd, ifd.y_resolution));
            if (ifd.next_ifd == offset) break;
            offset = ifd.next_ifd;
        }
    }
    free((void *) t.data);
    char *out = malloc(len + 64);
    if (!out) { free(json); return NULL; }
    if (result == RESULT_OK) {
        sprintf(out, "{\"result\":0,\"IFD\":[%s]}", json);
    } else {
        sprintf(out, "{\"result\":%d,\"IFD\":[]}", result);
    }
    free(json);
    jstring s = (*env)->NewStringUTF(env, out);
    free(out);
    return s;
}

JNIEXPORT void JNICALL
Java_com_obvovan_mfc_g3tiff_G3BitmapFactory_executeDecodeG3(JNIEnv *env, jclass cls, jstring outFileName,
                                                            jstring inputTiffFile, jint offset) {
    (void) cls;
    build_lookup();
    const char *in = (*env)->GetStringUTFChars(env, inputTiffFile, NULL);
    if (!in) return;
    tiff_t t = {NULL, 0, 0};
    int result = load_file(in, &t);
    (*env)->ReleaseStringUTFChars(env, inputTiffFile, in);
    char message[96];
    ifd_t ifd;
    if (result == RESULT_OK) result = read_ifd(&t, (uint32_t) offset, &ifd);
    if (result != RESULT_OK) {
        free((void *) t.data);
        snprintf(message, sizeof message, "decode error(%d)", result);
        throw_g3(env, message);
        return;
    }
    if ((ifd.compression != 2 && ifd.compression != 3) || ifd.bits_per_sample != 1
            || ifd.samples_per_pixel != 1 || ifd.width == 0 || ifd.width > 65535
            || ifd.length == 0 || ifd.length > 65535 || ifd.strip_offsets_entry == 0) {
        free((void *) t.data);
        snprintf(message, sizeof message, "unsupported page (compression %u, %ux%u)",
                 ifd.compression, ifd.width, ifd.length);
        throw_g3(env, message);
        return;
    }
    size_t stride = (ifd.width + 7) / 8;
    uint8_t *page = calloc(ifd.length, stride);
    int *ref = malloc(sizeof(int) * (2 * (size_t) ifd.width + 8));
    int *cur = malloc(sizeof(int) * (2 * (size_t) ifd.width + 8));
    if (!page || !ref || !cur) {
        free(page); free(ref); free(cur); free((void *) t.data);
        throw_g3(env, "out of memory");
        return;
    }
    uint32_t rows_per_strip = ifd.rows_per_strip ? ifd.rows_per_strip : ifd.length;
    uint32_t row0 = 0;
    for (uint32_t s = 0; s < ifd.strip_count && row0 < ifd.length; s++) {
        uint32_t rows = ifd.length - row0 < rows_per_strip ? ifd.length - row0 : rows_per_strip;
        uint32_t at = entry_uint(&t, ifd.strip_offsets_entry, s);
        uint32_t count = ifd.strip_counts_entry ? entry_uint(&t, ifd.strip_counts_entry, s)
                                                : (uint32_t) (t.size - at);
        if (at < t.size) {
            if (count > t.size - at) count = (uint32_t) (t.size - at);
            decode_strip(&ifd, t.data + at, count, page, stride, row0, rows, ref, cur);
        }
        row0 += rows;
    }
    /* BlackIsZero: what the codes call white is black */
    if (ifd.photometric == 1) {
        for (size_t i = 0; i < (size_t) ifd.length * stride; i++) page[i] = (uint8_t) ~page[i];
    }
    /* bits past the width in each row's last byte stay clear */
    if (ifd.width % 8) {
        uint8_t mask = (uint8_t) (0xff << (8 - ifd.width % 8));
        for (uint32_t y = 0; y < ifd.length; y++) page[(size_t) y * stride + stride - 1] &= mask;
    }
    free(ref);
    free(cur);
    free((void *) t.data);
    const char *out = (*env)->GetStringUTFChars(env, outFileName, NULL);
    if (!out) { free(page); return; }
    int written = write_bmp(out, page, ifd.width, ifd.length, stride,
                            dpi(&ifd, ifd.x_resolution), dpi(&ifd, ifd.y_resolution));
    (*env)->ReleaseStringUTFChars(env, outFileName, out);
    free(page);
    if (written != 0) throw_g3(env, "cannot write the bitmap");
}
