/*
 * Stand-in for libmupdf_java, the native PDF renderer (MuPDF JNI glue) that
 * com.melvarex.readerpdfproto.muPDF.MuPDFCore loads. It renders nothing: it opens a PDF file,
 * reads its page count and each page's MediaBox from the file text, tells whether the file is
 * encrypted (an encrypted file stays locked: it refuses every password), and draws every page as
 * a plain light placeholder shaded per page, written into the Bitmap through Java calls
 * (Bitmap.setPixels / copyPixelsFromBuffer). It returns no links, no separations, no proofing.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_melvarex_readerpdfproto_muPDF_MuPDFCore_##name

typedef struct { float w, h; } page_size;

typedef struct {
	char version[16];
	int encrypted;
	int count;
	page_size *pages;
	int current;
} document;

typedef struct { volatile int abort; } cookie;

/* Java keeps the handle openFile returned in its field "globals". */
static document *doc_of(JNIEnv *env, jobject thiz)
{
	jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "globals", "J");
	return fid ? (document *)(intptr_t)(*env)->GetLongField(env, thiz, fid) : NULL;
}

static const char *find(const char *s, const char *end, const char *what)
{
	size_t n = strlen(what);
	for (; s + n <= end; s++)
		if (*s == *what && memcmp(s, what, n) == 0)
			return s;
	return NULL;
}

static int is_delim(char c)
{
	return c == ' ' || c == '\r' || c == '\n' || c == '\t' || c == '\f' || c == '/' || c == '>'
		|| c == '<' || c == '[' || c == '(' || c == 0;
}

/* Start and end of the object "num gen obj ... endobj", or NULL. */
static const char *find_obj(const char *buf, const char *end, int num, int gen, const char **objend)
{
	char head[48];
	const char *p = buf;
	snprintf(head, sizeof head, "%d %d obj", num, gen);
	while ((p = find(p, end, head)) != NULL) {
		if (p == buf || is_delim(p[-1])) {
			*objend = find(p, end, "endobj");
			if (!*objend)
				*objend = end;
			return p;
		}
		p++;
	}
	return NULL;
}

/* Reads "/MediaBox [x0 y0 x1 y1]" of one object, following /Parent up the page tree. */
static int media_box(const char *buf, const char *end, const char *obj, const char *objend, page_size *out, int depth)
{
	const char *p = find(obj, objend, "/MediaBox");
	float x0, y0, x1, y1;
	int num, gen;
	if (p && (p = memchr(p, '[', objend - p)) != NULL
			&& sscanf(p + 1, "%f %f %f %f", &x0, &y0, &x1, &y1) == 4) {
		out->w = x1 > x0 ? x1 - x0 : x0 - x1;
		out->h = y1 > y0 ? y1 - y0 : y0 - y1;
		return out->w > 0 && out->h > 0;
	}
	p = find(obj, objend, "/Parent");
	if (depth < 32 && p && sscanf(p + 7, "%d %d", &num, &gen) == 2) {
		const char *pend, *parent = find_obj(buf, end, num, gen, &pend);
		if (parent)
			return media_box(buf, end, parent, pend, out, depth + 1);
	}
	return 0;
}

/* Every "/Type /Page" object (not /Pages), in file order. */
static void read_pages(document *doc, const char *buf, const char *end)
{
	const char *p = buf;
	int cap = 16;
	doc->pages = malloc(cap * sizeof *doc->pages);
	while ((p = find(p, end, "/Type")) != NULL) {
		const char *q = p + 5, *obj, *objend;
		page_size size = { 612, 792 };
		while (q < end && (*q == ' ' || *q == '\r' || *q == '\n' || *q == '\t'))
			q++;
		p = q;
		if (end - q < 6 || memcmp(q, "/Page", 5) != 0 || !is_delim(q[5]))
			continue;
		for (obj = q; obj > buf && !(memcmp(obj, "obj", 3) == 0 && is_delim(obj[-1])); obj--)
			;
		objend = find(q, end, "endobj");
		if (!objend)
			objend = end;
		media_box(buf, end, obj, objend, &size, 0);
		if (doc->count == cap)
			doc->pages = realloc(doc->pages, (cap *= 2) * sizeof *doc->pages);
		doc->pages[doc->count++] = size;
	}
	/* No page object in clear (compressed object streams): the page tree's /Count, US Letter. */
	for (p = buf; doc->count == 0 && (p = find(p, end, "/Count")) != NULL; p++) {
		int n = atoi(p + 6), i;
		if (n > 0 && n < 100000) {
			doc->pages = realloc(doc->pages, n * sizeof *doc->pages);
			for (i = 0; i < n; i++)
				doc->pages[i] = (page_size){ 612, 792 };
			doc->count = n;
		}
	}
}

JNIEXPORT jlong JNICALL FN(openFile)(JNIEnv *env, jobject thiz, jstring jfilename)
{
	const char *filename;
	FILE *f;
	char *buf;
	long len;
	document *doc;

	if (!jfilename)
		return 0;
	filename = (*env)->GetStringUTFChars(env, jfilename, NULL);
	f = fopen(filename, "rb");
	(*env)->ReleaseStringUTFChars(env, jfilename, filename);
	if (!f)
		return 0;
	fseek(f, 0, SEEK_END);
	len = ftell(f);
	fseek(f, 0, SEEK_SET);
	buf = malloc(len + 1);
	if (len < 8 || fread(buf, 1, len, f) != (size_t)len || memcmp(buf, "%PDF-", 5) != 0) {
		free(buf);
		fclose(f);
		return 0;
	}
	fclose(f);
	buf[len] = 0;

	doc = calloc(1, sizeof *doc);
	sscanf(buf + 5, "%15[0-9.]", doc->version);
	doc->encrypted = find(buf, buf + len, "/Encrypt") != NULL;
	doc->current = -1;
	read_pages(doc, buf, buf + len);
	free(buf);
	return (jlong)(intptr_t)doc;
}

JNIEXPORT jstring JNICALL FN(fileFormatInternal)(JNIEnv *env, jobject thiz)
{
	document *doc = doc_of(env, thiz);
	char name[32];
	snprintf(name, sizeof name, "PDF %s", doc ? doc->version : "");
	return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jboolean JNICALL FN(isUnencryptedPDFInternal)(JNIEnv *env, jobject thiz)
{
	document *doc = doc_of(env, thiz);
	return doc && !doc->encrypted;
}

JNIEXPORT jint JNICALL FN(countPagesInternal)(JNIEnv *env, jobject thiz)
{
	document *doc = doc_of(env, thiz);
	return doc ? doc->count : 0;
}

JNIEXPORT void JNICALL FN(gotoPageInternal)(JNIEnv *env, jobject thiz, jint page)
{
	document *doc = doc_of(env, thiz);
	if (doc)
		doc->current = page >= 0 && page < doc->count ? page : -1;
}

/* A page that is not selected (or not there) reports 100 x 100. */
JNIEXPORT jfloat JNICALL FN(getPageWidth)(JNIEnv *env, jobject thiz)
{
	document *doc = doc_of(env, thiz);
	return doc && doc->current >= 0 ? doc->pages[doc->current].w : 100;
}

JNIEXPORT jfloat JNICALL FN(getPageHeight)(JNIEnv *env, jobject thiz)
{
	document *doc = doc_of(env, thiz);
	return doc && doc->current >= 0 ? doc->pages[doc->current].h : 100;
}

/*
 * Fills the bitmap: white, then the part of the pageW x pageH page that falls in the patch in
 * the page's colour (light, a different shade per page; grey when the page cannot be drawn).
 * Red and blue are kept equal, so the colour reads the same in either channel order.
 */
static void draw(JNIEnv *env, jobject bitmap, int page, int locked, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH)
{
	jclass bcls = (*env)->GetObjectClass(env, bitmap);
	jint bw = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bcls, "getWidth", "()I"));
	jint bh = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bcls, "getHeight", "()I"));
	jint colour, *px;
	jintArray arr;
	int x, y, w = bw < patchW ? bw : patchW, h = bh < patchH ? bh : patchH;

	if (bw <= 0 || bh <= 0)
		return;
	if (page < 0 || locked) {
		colour = 0xFFD0D0D0;
	} else {
		int rb = 0xF8 - (page * 24) % 72, g = 0xF8 - (page * 40 + 24) % 72;
		colour = 0xFF000000 | rb << 16 | g << 8 | rb;
	}
	px = malloc((size_t)bw * bh * sizeof *px);
	for (y = 0; y < bh; y++)
		for (x = 0; x < bw; x++) {
			int pxX = patchX + x, pxY = patchY + y;
			int in = x < w && y < h && pxX >= 0 && pxY >= 0 && pxX < pageW && pxY < pageH;
			px[(size_t)y * bw + x] = in ? colour : (jint)0xFFFFFFFF;
		}
	arr = (*env)->NewIntArray(env, bw * bh);
	(*env)->SetIntArrayRegion(env, arr, 0, bw * bh, px);
	free(px);
	if ((*env)->CallBooleanMethod(env, bitmap, (*env)->GetMethodID(env, bcls, "isMutable", "()Z"))) {
		(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bcls, "setPixels", "([IIIIIII)V"),
				arr, 0, bw, 0, 0, bw, bh);
	} else {
		/* setPixels refuses immutable bitmaps (the sub-bitmaps of two-page updates). */
		jclass ibuf = (*env)->FindClass(env, "java/nio/IntBuffer");
		jobject buffer = (*env)->CallStaticObjectMethod(env, ibuf,
				(*env)->GetStaticMethodID(env, ibuf, "wrap", "([I)Ljava/nio/IntBuffer;"), arr);
		(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bcls, "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V"), buffer);
	}
}

JNIEXPORT void JNICALL FN(drawPage)(JNIEnv *env, jobject thiz, jobject bitmap, jint pageW, jint pageH,
		jint patchX, jint patchY, jint patchW, jint patchH, jlong cookiePtr)
{
	document *doc = doc_of(env, thiz);
	if (doc && bitmap)
		draw(env, bitmap, doc->current, doc->encrypted, pageW, pageH, patchX, patchY, patchW, patchH);
}

JNIEXPORT void JNICALL FN(updatePageInternal)(JNIEnv *env, jobject thiz, jobject bitmap, jint page, jint pageW, jint pageH,
		jint patchX, jint patchY, jint patchW, jint patchH, jlong cookiePtr)
{
	document *doc = doc_of(env, thiz);
	if (doc && bitmap) {
		doc->current = page >= 0 && page < doc->count ? page : -1;
		draw(env, bitmap, doc->current, doc->encrypted, pageW, pageH, patchX, patchY, patchW, patchH);
	}
}

JNIEXPORT jlong JNICALL FN(createCookie)(JNIEnv *env, jobject thiz)
{
	return (jlong)(intptr_t)calloc(1, sizeof(cookie));
}

JNIEXPORT void JNICALL FN(destroyCookie)(JNIEnv *env, jobject thiz, jlong c)
{
	free((cookie *)(intptr_t)c);
}

JNIEXPORT void JNICALL FN(destroying)(JNIEnv *env, jobject thiz)
{
	document *doc = doc_of(env, thiz);
	if (doc) {
		free(doc->pages);
		free(doc);
	}
}

/* An encrypted file can't be decrypted here: it needs a password and no password opens it. */
JNIEXPORT jboolean JNICALL FN(needsPasswordInternal)(JNIEnv *env, jobject thiz)
{
	document *doc = doc_of(env, thiz);
	return doc && doc->encrypted;
}

JNIEXPORT jboolean JNICALL FN(authenticatePasswordInternal)(JNIEnv *env, jobject thiz, jstring password)
{
	document *doc = doc_of(env, thiz);
	return doc && !doc->encrypted;
}

JNIEXPORT jobjectArray JNICALL FN(getPageLinksInternal)(JNIEnv *env, jobject thiz, jint page)
{
	jclass cls = (*env)->FindClass(env, "com/melvarex/readerpdfproto/muPDF/LinkInfo");
	return cls ? (*env)->NewObjectArray(env, 0, cls, NULL) : NULL;
}

/* No Ghostscript proofing: MuPDFCore then doesn't look for libgs. */
JNIEXPORT jboolean JNICALL FN(gprfSupportedInternal)(JNIEnv *env, jclass cls)
{
	return JNI_FALSE;
}
