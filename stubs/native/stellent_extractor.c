/*
 * Stand-in for the native extraction libraries: libstellent_extractor, the text extraction
 * library behind com.seldevia.cis.yvv.internal.extraction.StellentTextExtractor.
 *
 * It reads plain text only. The bytes of a file or of a direct ByteBuffer are decoded as UTF-8
 * (a leading byte-order mark is skipped) or, when they are not valid UTF-8, as Latin-1, and the
 * characters are appended to the ExtractedData's direct CharBuffer after its limit, up to its
 * capacity; the limit is then moved to the end of the appended text and the extracted-text
 * offset set to where it starts. The result goes to ExtractionStatus:
 * - text that does not fit: STATUS_BUFFER_OVERLOAD with SCCERR_INSUFFICIENTBUFFER (what fits is kept);
 * - content holding NUL bytes (not plain text): STATUS_UNKNOWN_FORMAT, no text;
 * - a missing file: STATUS_FATAL_ERROR with DAERR_NOFILE, a file that cannot be read:
 *   STATUS_FATAL_ERROR with DAERR_FILEOPENFAILED; the buffer is left as it was.
 * Document properties are not extracted, so the property map is left untouched.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* StellentTextExtractor.ExtractionStatus values */
#define STATUS_SUCCESS 0
#define STATUS_BUFFER_OVERLOAD 1
#define STATUS_UNKNOWN_FORMAT 2
#define STATUS_FATAL_ERROR 4

#define DAERR_OK 0x0000
#define DAERR_FILEOPENFAILED 0x0007
#define SCCERR_UNSUPPORTEDFORMAT 0x000E
#define DAERR_BADPARAM 0x000F
#define DAERR_NOFILE 0x0010
#define DAERR_MEMORY 0x001E
#define SCCERR_INSUFFICIENTBUFFER 0x002E

/* The CharBuffer being written: its memory, byte order and free room. */
typedef struct {
    unsigned char *bytes;
    int littleEndian;
    jint next;
    jint capacity;
} TextOutput;

static void setStatus(JNIEnv *env, jobject status, jint extractionStatus, jint nativeErrorCode)
{
    jclass statusClass = (*env)->GetObjectClass(env, status);
    jmethodID setExtractionStatus = (*env)->GetMethodID(env, statusClass, "setExtractionStatus", "(I)V");
    jmethodID setNativeErrorCode = (*env)->GetMethodID(env, statusClass, "setNativeErrorCode", "(I)V");
    (*env)->CallVoidMethod(env, status, setExtractionStatus, extractionStatus);
    (*env)->CallVoidMethod(env, status, setNativeErrorCode, nativeErrorCode);
}

/* Returns the length of the UTF-8 sequence starting at text[i], or 0 if it is not valid UTF-8. */
static size_t utf8SequenceLength(const unsigned char *text, size_t length, size_t i)
{
    unsigned char c = text[i];
    size_t count;
    unsigned long codePoint;
    size_t k;

    if (c < 0x80)
        return 1;
    if (c >= 0xC2 && c <= 0xDF) {
        count = 2;
        codePoint = c & 0x1F;
    } else if (c >= 0xE0 && c <= 0xEF) {
        count = 3;
        codePoint = c & 0x0F;
    } else if (c >= 0xF0 && c <= 0xF4) {
        count = 4;
        codePoint = c & 0x07;
    } else {
        return 0;
    }
    if (i + count > length)
        return 0;
    for (k = 1; k < count; k++) {
        if ((text[i + k] & 0xC0) != 0x80)
            return 0;
        codePoint = (codePoint << 6) | (text[i + k] & 0x3F);
    }
    /* overlong forms, surrogates and code points beyond Unicode */
    if ((count == 3 && codePoint < 0x800) || (count == 4 && codePoint < 0x10000)
        || (codePoint >= 0xD800 && codePoint <= 0xDFFF) || codePoint > 0x10FFFF)
        return 0;
    return count;
}

static unsigned long utf8CodePoint(const unsigned char *text, size_t i, size_t count)
{
    static const unsigned char FIRST_BYTE_MASKS[] = { 0, 0x7F, 0x1F, 0x0F, 0x07 };
    unsigned long codePoint = text[i] & FIRST_BYTE_MASKS[count];
    size_t k;
    for (k = 1; k < count; k++)
        codePoint = (codePoint << 6) | (text[i + k] & 0x3F);
    return codePoint;
}

static int isUtf8(const unsigned char *text, size_t length)
{
    size_t i = 0;
    while (i < length) {
        size_t count = utf8SequenceLength(text, length, i);
        if (count == 0)
            return 0;
        i += count;
    }
    return 1;
}

static void putChar(TextOutput *output, unsigned int c)
{
    unsigned char *p = output->bytes + 2 * (size_t) output->next;
    if (output->littleEndian) {
        p[0] = (unsigned char) (c & 0xFF);
        p[1] = (unsigned char) (c >> 8);
    } else {
        p[0] = (unsigned char) (c >> 8);
        p[1] = (unsigned char) (c & 0xFF);
    }
    output->next++;
}

/* Appends the code point; returns 0 when there is no room left for it. */
static int appendCodePoint(TextOutput *output, unsigned long codePoint)
{
    if (codePoint < 0x10000) {
        if (output->next >= output->capacity)
            return 0;
        putChar(output, (unsigned int) codePoint);
    } else {
        if (output->next + 2 > output->capacity)
            return 0;
        codePoint -= 0x10000;
        putChar(output, (unsigned int) (0xD800 + (codePoint >> 10)));
        putChar(output, (unsigned int) (0xDC00 + (codePoint & 0x3FF)));
    }
    return 1;
}

/* Decodes the document bytes into the ExtractedData's text buffer and reports the status. */
static void extractText(JNIEnv *env, const unsigned char *content, size_t length,
                        jobject extractedData, jobject status)
{
    jclass dataClass;
    jmethodID getTextOutputBuffer;
    jmethodID setExtractedTextOffset;
    jobject textBuffer;
    jclass bufferClass;
    jclass byteOrderClass;
    jobject order;
    jobject littleEndian;
    TextOutput output;
    jint start;
    int fits = 1;
    size_t i;

    if (memchr(content, 0, length) != NULL) {
        setStatus(env, status, STATUS_UNKNOWN_FORMAT, SCCERR_UNSUPPORTEDFORMAT);
        return;
    }

    dataClass = (*env)->GetObjectClass(env, extractedData);
    getTextOutputBuffer = (*env)->GetMethodID(env, dataClass, "getTextOutputBuffer", "()Ljava/nio/CharBuffer;");
    setExtractedTextOffset = (*env)->GetMethodID(env, dataClass, "setExtractedTextOffset", "(I)V");
    textBuffer = (*env)->CallObjectMethod(env, extractedData, getTextOutputBuffer);

    output.bytes = (unsigned char *) (*env)->GetDirectBufferAddress(env, textBuffer);
    if (output.bytes == NULL) {
        setStatus(env, status, STATUS_FATAL_ERROR, DAERR_BADPARAM);
        return;
    }
    bufferClass = (*env)->FindClass(env, "java/nio/Buffer");
    byteOrderClass = (*env)->FindClass(env, "java/nio/ByteOrder");
    order = (*env)->CallObjectMethod(env, textBuffer,
                                     (*env)->GetMethodID(env, (*env)->GetObjectClass(env, textBuffer), "order", "()Ljava/nio/ByteOrder;"));
    littleEndian = (*env)->GetStaticObjectField(env, byteOrderClass,
                                                (*env)->GetStaticFieldID(env, byteOrderClass, "LITTLE_ENDIAN", "Ljava/nio/ByteOrder;"));
    output.littleEndian = (*env)->IsSameObject(env, order, littleEndian);
    output.capacity = (jint) (*env)->GetDirectBufferCapacity(env, textBuffer);
    /* the text goes after what the buffer already holds (0 to limit) */
    start = (*env)->CallIntMethod(env, textBuffer, (*env)->GetMethodID(env, bufferClass, "limit", "()I"));
    output.next = start;

    if (isUtf8(content, length)) {
        i = 0;
        if (length >= 3 && content[0] == 0xEF && content[1] == 0xBB && content[2] == 0xBF)
            i = 3;
        while (i < length && fits) {
            size_t count = utf8SequenceLength(content, length, i);
            fits = appendCodePoint(&output, utf8CodePoint(content, i, count));
            i += count;
        }
    } else {
        for (i = 0; i < length && fits; i++)
            fits = appendCodePoint(&output, content[i]);
    }

    (*env)->CallObjectMethod(env, textBuffer,
                             (*env)->GetMethodID(env, bufferClass, "limit", "(I)Ljava/nio/Buffer;"), output.next);
    (*env)->CallVoidMethod(env, extractedData, setExtractedTextOffset, start);
    if (fits)
        setStatus(env, status, STATUS_SUCCESS, DAERR_OK);
    else
        setStatus(env, status, STATUS_BUFFER_OVERLOAD, SCCERR_INSUFFICIENTBUFFER);
}

JNIEXPORT void JNICALL
Java_com_seldevia_cis_yvv_internal_extraction_StellentTextExtractor_initializeImpl(JNIEnv *env, jclass clazz)
{
    /* nothing to load */
}

JNIEXPORT void JNICALL
Java_com_seldevia_cis_yvv_internal_extraction_StellentTextExtractor_deInitializeImpl(JNIEnv *env, jclass clazz)
{
    /* nothing to release */
}

JNIEXPORT void JNICALL
Java_com_seldevia_cis_yvv_internal_extraction_StellentTextExtractor_extractFileTextImpl(
    JNIEnv *env, jclass clazz, jstring fileName, jobject profile, jobject extractedData, jobject status)
{
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    FILE *file;
    unsigned char *content = NULL;
    size_t length = 0;
    size_t allocated = 0;
    size_t readCount;
    int readError;

    if (path == NULL)
        return; /* OutOfMemoryError pending */
    file = fopen(path, "rb");
    if (file == NULL) {
        int openErrno = errno;
        (*env)->ReleaseStringUTFChars(env, fileName, path);
        setStatus(env, status, STATUS_FATAL_ERROR, openErrno == ENOENT ? DAERR_NOFILE : DAERR_FILEOPENFAILED);
        return;
    }
    (*env)->ReleaseStringUTFChars(env, fileName, path);

    do {
        if (length == allocated) {
            unsigned char *grown;
            allocated = allocated == 0 ? 65536 : allocated * 2;
            grown = (unsigned char *) realloc(content, allocated);
            if (grown == NULL) {
                free(content);
                fclose(file);
                setStatus(env, status, STATUS_FATAL_ERROR, DAERR_MEMORY);
                return;
            }
            content = grown;
        }
        readCount = fread(content + length, 1, allocated - length, file);
        length += readCount;
    } while (readCount > 0);
    readError = ferror(file);
    fclose(file);

    if (readError)
        setStatus(env, status, STATUS_FATAL_ERROR, DAERR_FILEOPENFAILED);
    else
        extractText(env, content, length, extractedData, status);
    free(content);
}

JNIEXPORT void JNICALL
Java_com_seldevia_cis_yvv_internal_extraction_StellentTextExtractor_extractBufferTextImpl(
    JNIEnv *env, jclass clazz, jobject sourceBuffer, jobject profile, jobject extractedData, jobject status)
{
    const unsigned char *content = (const unsigned char *) (*env)->GetDirectBufferAddress(env, sourceBuffer);
    jclass bufferClass = (*env)->FindClass(env, "java/nio/Buffer");
    jint length;

    if (content == NULL) {
        setStatus(env, status, STATUS_FATAL_ERROR, DAERR_BADPARAM);
        return;
    }
    /* the document spans 0 to limit (its position is 0) */
    length = (*env)->CallIntMethod(env, sourceBuffer, (*env)->GetMethodID(env, bufferClass, "limit", "()I"));
    extractText(env, content, (size_t) length, extractedData, status);
}
