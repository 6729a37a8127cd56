/*
 * VCUtil.c - a STAND-IN for libVCUtil, the native speech engine library behind the `native`
 * methods of com.prilaren.engine (Vsr, Digit, Lexicon, GSMCodec, PlayStreamMgr, VCUtil).
 * It is not the engine and recognizes no speech. It "hears" text carried in 16-bit PCM: each
 * sample is one UTF-16 code unit, 0 is silence, and a phrase ends with the first frame of only
 * zeros after a character. Recognition matches the heard text (case and runs of spaces ignored)
 * against the commands a recognizer holds; playback "speaks" each item the same way.
 * Build: gcc -shared -fPIC -O2 -Wall -I$JDK/include -I$JDK/include/linux -o libVCUtil.so VCUtil.c
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NIL 0x7fffffff   /* empty slot of a path */
#define MAXT 256         /* longest phrase kept */
#define MAXH 256         /* handles */
#define NSCRIPT 10       /* digit adaptation scripts */
#define PASTLAST (-14)

enum { LEX = 1, VSR, DIGIT, ADAPT, GSM, PLAY };

typedef struct { jchar s[MAXT]; int n, ended, silent; } Ear;
typedef struct { jchar *text, *key; int tlen, klen, id, slot, ex; } Cmd;
typedef struct { int score, order, ids[3]; Cmd *c[3]; } Cand;

typedef struct {
	int kind, rate, timeout;            /* timeout in ms, 0 = none */
	Ear ear;                            /* recognition */
	Cmd *cmd; int ncmd, cap;            /* commands, slot 1 single, 2 pre, 8 central, 4 post */
	Ear pass[2]; int pos, first, last;  /* voice-tag trainer */
	jint *tmpl; int tmplen;
	int nlens; jbyte lens[16];          /* digit lengths allowed */
	int idx; jbyte *feat[NSCRIPT]; int flen[NSCRIPT], fset[NSCRIPT]; /* adaptation */
	volatile int stop;                  /* playback */
} Obj;

static Obj *tab[MAXH];
static int next;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static short language;
static int digit16k;
static char libDir[512], resDir[512];

/* engine language numbers (LangResourceHelper.getDefaultLang) and Windows LCIDs */
static const int langs[][2] = {
	{1, 0x0404}, {2, 0x0804}, {3, 0x0C04}, {4, 0x0409}, {5, 0x0809}, {6, 0x0407}, {7, 0x0C0A},
	{8, 0x040C}, {9, 0x0410}, {10, 0x0412}, {11, 0x0419}, {12, 0x0416}, {14, 0x041E},
	{15, 0x0401}, {16, 0x0413}, {17, 0x0411}, {18, 0x0439}, {19, 0x0415}, {20, 0x0405},
	{21, 0x041F}, {22, 0x0406}, {23, 0x041D}, {24, 0x0414}, {25, 0x040B}, {26, 0x040D},
	{27, 0x0816}, {29, 0x040E}, {32, 0x0009}, {35, 0x042A}};

static int langMap(int v, int from)
{
	unsigned i;
	for (i = 0; i < sizeof langs / sizeof langs[0]; i++)
		if (langs[i][from] == v)
			return langs[i][1 - from];
	return 0;
}

static jint put(int kind)
{
	int i, h = 0;
	Obj *o = calloc(1, sizeof(Obj));
	if (!o)
		return 0;
	o->kind = kind;
	o->first = -1;
	pthread_mutex_lock(&mu);
	for (i = 0; i < MAXH && !h; i++, next = (next + 1) % MAXH)
		if (!tab[next]) {
			tab[next] = o;
			h = next + 1;
		}
	pthread_mutex_unlock(&mu);
	if (!h)
		free(o);
	return h;
}

static Obj *get(jlong h, int kind)
{
	Obj *o = (h > 0 && h <= MAXH) ? tab[h - 1] : NULL;
	return (o && o->kind == kind) ? o : NULL;
}

static jint drop(jlong h, int kind)
{
	int i;
	Obj *o;
	pthread_mutex_lock(&mu);
	if ((o = get(h, kind)) != NULL)
		tab[h - 1] = NULL;
	pthread_mutex_unlock(&mu);
	if (!o)
		return -1;
	for (i = 0; i < o->ncmd; i++) {
		free(o->cmd[i].text);
		free(o->cmd[i].key);
	}
	for (i = 0; i < NSCRIPT; i++)
		free(o->feat[i]);
	free(o->cmd);
	free(o->tmpl);
	free(o);
	return 0;
}

/* hears n samples: 1 = phrase ended, 0 = more, -1 = only silence for the time-out */
static int hear(Ear *e, const jshort *s, int n, int rate, int ms)
{
	int i, any = 0;
	if (e->ended)
		return 1;
	if (n <= 0)
		return 0;
	for (i = 0; i < n; i++)
		if (s[i]) {
			any = 1;
			if (e->n < MAXT)
				e->s[e->n++] = (jchar) s[i];
		}
	if (!any && e->n)
		return e->ended = 1;
	if (!e->n) {
		e->silent += n;
		if (ms > 0 && (long long) e->silent * 1000 >= (long long) ms * rate)
			return -1;
	}
	return 0;
}

/* hears a direct ByteBuffer of 16-bit little-endian samples; -2 = not a direct buffer */
static int hearBuffer(JNIEnv *env, Ear *e, jobject buf, int rate, int ms)
{
	unsigned char *b = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
	int i, r, n = b ? (int) ((*env)->GetDirectBufferCapacity(env, buf) / 2) : 0;
	jshort *s = malloc(sizeof(jshort) * (n + 1));
	if (!b || !s) {
		free(s);
		return -2;
	}
	for (i = 0; i < n; i++)
		s[i] = (jshort) (b[2 * i] | (b[2 * i + 1] << 8));
	r = hear(e, s, n, rate, ms);
	free(s);
	return r;
}

static jintArray status(JNIEnv *env, jint code)
{
	jintArray a = (*env)->NewIntArray(env, 1);
	if (a)
		(*env)->SetIntArrayRegion(env, a, 0, 1, &code);
	return a;
}

static jchar lower(jchar c)
{
	if ((c >= 'A' && c <= 'Z') || (c >= 0xC0 && c <= 0xDE && c != 0xD7) || (c >= 0x391 && c <= 0x3AB) ||
	    (c >= 0x410 && c <= 0x42F))
		return c + 0x20;
	if (c >= 0x400 && c <= 0x40F)
		return c + 0x50;
	return c;
}

/* lower case, runs of spaces as one, no spaces at the ends; out may be in */
static int norm(const jchar *in, int n, jchar *out)
{
	int i, k = 0;
	for (i = 0; i < n; i++) {
		jchar c = in[i];
		if (c == ' ' || c == '\t') {
			if (k && out[k - 1] != ' ')
				out[k++] = ' ';
		} else
			out[k++] = lower(c);
	}
	return (k && out[k - 1] == ' ') ? k - 1 : k;
}

static jchar *chars(JNIEnv *env, jstring s, int *n)
{
	jchar *c;
	*n = s ? (*env)->GetStringLength(env, s) : 0;
	if ((c = malloc(sizeof(jchar) * (*n + 1))) != NULL && *n)
		(*env)->GetStringRegion(env, s, 0, *n, c);
	return c;
}

/* adds a command; its key is the normalized text, or the normalized key given (a voice tag) */
static int addCmd(Obj *o, JNIEnv *env, jstring text, const jint *key, int klen, int id, int slot, int ex)
{
	int i;
	Cmd *c;
	if (o->ncmd == o->cap) {
		Cmd *m = realloc(o->cmd, sizeof(Cmd) * (o->cap * 2 + 16));
		if (!m)
			return -1;
		o->cmd = m;
		o->cap = o->cap * 2 + 16;
	}
	c = &o->cmd[o->ncmd];
	if (!(c->text = chars(env, text, &c->tlen)))
		return -1;
	if (!key)
		klen = c->tlen;
	if (!(c->key = malloc(sizeof(jchar) * (klen + 1)))) {
		free(c->text);
		return -1;
	}
	for (i = 0; i < klen; i++)
		c->key[i] = key ? (jchar) key[i] : c->text[i];
	c->klen = norm(c->key, klen, c->key);
	c->id = id;
	c->slot = slot;
	c->ex = ex;
	o->ncmd++;
	return 0;
}

static int addEntries(Obj *o, JNIEnv *env, jobjectArray a, int n, int slot)
{
	int i;
	jfieldID fName = NULL, fId = NULL;
	if (!a)
		return 0;
	if (n > (*env)->GetArrayLength(env, a))
		n = (*env)->GetArrayLength(env, a);
	for (i = 0; i < n; i++) {
		jobject e = (*env)->GetObjectArrayElement(env, a, i);
		jstring name;
		if (!e)
			continue;
		if (!fName) {
			jclass cls = (*env)->GetObjectClass(env, e);
			if (!(fName = (*env)->GetFieldID(env, cls, "szCmdName", "Ljava/lang/String;")) ||
			    !(fId = (*env)->GetFieldID(env, cls, "lCmdID", "I")))
				return -1;
		}
		name = (*env)->GetObjectField(env, e, fName);
		if (name && addCmd(o, env, name, NULL, 0, (*env)->GetIntField(env, e, fId), slot, 0))
			return -1;
		(*env)->DeleteLocalRef(env, name);
		(*env)->DeleteLocalRef(env, e);
	}
	return 0;
}

static int byKey(const Cmd *c, const jchar *s, int n)
{
	return c->klen == n && !memcmp(c->key, s, sizeof(jchar) * n);
}

static int addCand(Cand **l, int *n, int *cap, int score, Cmd *p, Cmd *c, Cmd *q)
{
	Cand *d;
	if (*n == *cap) {
		Cand *m = realloc(*l, sizeof(Cand) * (*cap * 2 + 16));
		if (!m)
			return -1;
		*l = m;
		*cap = *cap * 2 + 16;
	}
	d = &(*l)[*n];
	d->score = score;
	d->order = (*n)++;
	d->c[0] = p;
	d->c[1] = c;
	d->c[2] = q;
	d->ids[0] = p ? p->id : NIL;
	d->ids[1] = c->id;
	d->ids[2] = q ? q->id : NIL;
	return 0;
}

static int candOrder(const void *a, const void *b)
{
	const Cand *x = a, *y = b;
	return x->score != y->score ? x->score - y->score : x->order - y->order;
}

/* the candidates for the heard phrase: single commands, then "pre central [post]" */
static int candidates(Obj *o, Cand **l)
{
	jchar h[MAXT];
	int hn = norm(o->ear.s, o->ear.n, h), n = 0, cap = 0, i, j, k, pres = 0;
	*l = NULL;
	for (i = 0; i < o->ncmd; i++) {
		if (o->cmd[i].slot == 1 && hn && byKey(&o->cmd[i], h, hn))
			addCand(l, &n, &cap, 0, NULL, &o->cmd[i], NULL);
		pres += o->cmd[i].slot == 2;
	}
	for (i = pres ? 0 : -1; i < o->ncmd; i++) {
		Cmd *p = i < 0 ? NULL : &o->cmd[i];
		const jchar *rest = h;
		int rn = hn;
		if (p) {
			if (p->slot != 2 || hn <= p->klen + 1 || h[p->klen] != ' ' || memcmp(h, p->key, sizeof(jchar) * p->klen))
				continue;
			rest = h + p->klen + 1;
			rn = hn - p->klen - 1;
		}
		for (j = -1; j < o->ncmd; j++) {
			Cmd *q = j < 0 ? NULL : &o->cmd[j];
			int cn = rn;
			if (q) {
				if (q->slot != 4 || rn <= q->klen + 1 || rest[rn - q->klen - 1] != ' ' ||
				    memcmp(rest + rn - q->klen, q->key, sizeof(jchar) * q->klen))
					continue;
				cn = rn - q->klen - 1;
			}
			for (k = 0; cn > 0 && k < o->ncmd; k++) {
				Cmd *c = &o->cmd[k];
				if (c->slot == 8 && c->klen >= cn && !memcmp(c->key, rest, sizeof(jchar) * cn))
					addCand(l, &n, &cap, c->klen - cn, p, c, q);
			}
		}
	}
	if (n)
		qsort(*l, n, sizeof(Cand), candOrder);
	return n;
}

/* ===================================== Vsr ===================================== */

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_CreateRecognizer(JNIEnv *env, jclass cls, jint rate, jint lexicon,
	jobjectArray single, jint nSingle, jobjectArray pre, jint nPre, jobjectArray post, jint nPost, jint flag, jboolean useBuffer)
{
	jint h = put(VSR);
	Obj *o = get(h, VSR);
	if (!o)
		return 0;
	o->rate = rate;
	if (addEntries(o, env, single, nSingle, 1) || addEntries(o, env, pre, nPre, 2) || addEntries(o, env, post, nPost, 4)) {
		drop(h, VSR);
		return 0;
	}
	return h;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_DestroyRecognizer(JNIEnv *env, jclass cls, jint h)
{
	return drop(h, VSR);
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_SetAccuracyLevel(JNIEnv *env, jclass cls, jint h, jint level)
{
	return get(h, VSR) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_SetGrammar(JNIEnv *env, jclass cls, jint h, jint grammar)
{
	return get(h, VSR) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_SetModel(JNIEnv *env, jclass cls, jint h, jint vsrLang, jstring path)
{
	return get(h, VSR) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_SetTimeout(JNIEnv *env, jclass cls, jint h, jshort ms)
{
	Obj *o = get(h, VSR);
	if (!o)
		return -1;
	o->timeout = ms;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_GetAvailableLanguage(JNIEnv *env, jclass cls, jint h, jintArray out, jint size)
{
	jint v = langMap(language, 1);
	if (!get(h, VSR))
		return -1;
	if (!v || !out || size < 1 || (*env)->GetArrayLength(env, out) < 1)
		return 0;
	(*env)->SetIntArrayRegion(env, out, 0, 1, &v);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_AddCommandEx(JNIEnv *env, jclass cls, jint h, jstring text, jboolean slow,
	jint id, jint slot)
{
	Obj *o = get(h, VSR);
	return (o && text) ? addCmd(o, env, text, NULL, 0, id, slot, 1) : -1;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_AddSDCommand(JNIEnv *env, jclass cls, jint h, jstring text, jintArray tmpl,
	jint len, jint id, jint slot)
{
	Obj *o = get(h, VSR);
	jint *t;
	int r;
	if (!o || !text || !tmpl || len <= 0 || len > (*env)->GetArrayLength(env, tmpl) || !(t = malloc(sizeof(jint) * len)))
		return -1;
	(*env)->GetIntArrayRegion(env, tmpl, 0, len, t);
	r = addCmd(o, env, text, t, len, id, slot, 1);
	free(t);
	return r;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_RemoveAllCommandEx(JNIEnv *env, jclass cls, jint h, jint slot)
{
	Obj *o = get(h, VSR);
	int i, k = 0;
	if (!o)
		return -1;
	for (i = 0; i < o->ncmd; i++)
		if (o->cmd[i].ex && o->cmd[i].slot == slot) {
			free(o->cmd[i].text);
			free(o->cmd[i].key);
		} else
			o->cmd[k++] = o->cmd[i];
	o->ncmd = k;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_GetNumCommandEx(JNIEnv *env, jclass cls, jint h, jint slot)
{
	Obj *o = get(h, VSR);
	int i, n = 0;
	if (!o)
		return -1;
	for (i = 0; i < o->ncmd; i++)
		n += o->cmd[i].slot == slot;
	return n;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_SetHistoryCM(JNIEnv *env, jclass cls, jint h, jintArray cm)
{
	return get(h, VSR) ? 0 : -1;
}

/* the stand-in keeps no channel history */
JNIEXPORT jintArray JNICALL Java_com_prilaren_engine_Vsr_GetHistoryCM(JNIEnv *env, jclass cls, jint h)
{
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_StartRecognition(JNIEnv *env, jclass cls, jint h)
{
	Obj *o = get(h, VSR);
	if (!o)
		return -1;
	memset(&o->ear, 0, sizeof(Ear));
	return 0;
}

/* {-3} more, {0} the phrase has ended, {-2} only silence until the time-out */
JNIEXPORT jintArray JNICALL Java_com_prilaren_engine_Vsr_AddSample_1Nio(JNIEnv *env, jclass cls, jint h, jobject buf)
{
	Obj *o = get(h, VSR);
	int r = o ? hearBuffer(env, &o->ear, buf, o->rate, o->timeout) : -2;
	return r < -1 ? NULL : status(env, r > 0 ? 0 : r < 0 ? -2 : -3);
}

static void putPhrase(JNIEnv *env, jcharArray a, Cmd *c)
{
	int n = a ? (*env)->GetArrayLength(env, a) - 1 : -1;
	jchar z = 0;
	if (!c || n < 0)
		return;
	if (n > c->tlen)
		n = c->tlen;
	(*env)->SetCharArrayRegion(env, a, 0, n, c->text);
	(*env)->SetCharArrayRegion(env, a, n, 1, &z);
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_GetNBestPath(JNIEnv *env, jclass cls, jint h, jint n, jshortArray score,
	jcharArray p1, jcharArray p2, jcharArray p3, jintArray lens, jintArray ids)
{
	Obj *o = get(h, VSR);
	Cand *l, *c;
	jint len[3];
	jshort sc;
	int i, count;
	if (!o)
		return -1;
	count = candidates(o, &l);
	if (n < 0 || n >= count) {
		free(l);
		return PASTLAST;
	}
	c = &l[n];
	sc = (jshort) (c->score > 32767 ? 32767 : c->score);
	for (i = 0; i < 3; i++)
		len[i] = c->c[i] ? c->c[i]->tlen + 1 : 0;
	putPhrase(env, p1, c->c[0]);
	putPhrase(env, p2, c->c[1]);
	putPhrase(env, p3, c->c[2]);
	if (score && (*env)->GetArrayLength(env, score) >= 1)
		(*env)->SetShortArrayRegion(env, score, 0, 1, &sc);
	if (lens && (*env)->GetArrayLength(env, lens) >= 3)
		(*env)->SetIntArrayRegion(env, lens, 0, 3, len);
	if (ids && (*env)->GetArrayLength(env, ids) >= 3)
		(*env)->SetIntArrayRegion(env, ids, 0, 3, c->ids);
	free(l);
	return 0;
}

/* ---- voice-tag trainer: two passes must hear the same phrase ---- */

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_InitSyncTrainerEx(JNIEnv *env, jclass cls, jint h, jstring text, jint trigger,
	jint threshold)
{
	Obj *o = get(h, VSR);
	if (!o)
		return -1;
	memset(o->pass, 0, sizeof o->pass);
	o->pos = 0;
	o->first = o->last = -1;
	free(o->tmpl);
	o->tmpl = NULL;
	o->tmplen = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_AbortSyncTrainer(JNIEnv *env, jclass cls, jint h)
{
	return Java_com_prilaren_engine_Vsr_InitSyncTrainerEx(env, cls, h, NULL, 0, 0);
}

/* -3 more, 0 the pass has heard its phrase */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_AddSyncTrainSample(JNIEnv *env, jclass cls, jint h, jshortArray audio,
	jint len, jshort pass)
{
	Obj *o = get(h, VSR);
	jshort *s;
	int i, r;
	if (!o || !audio || pass < 0 || pass > 1)
		return -1;
	if (len > (*env)->GetArrayLength(env, audio))
		len = (*env)->GetArrayLength(env, audio);
	if (len < 0 || !(s = malloc(sizeof(jshort) * (len + 1))))
		return -1;
	(*env)->GetShortArrayRegion(env, audio, 0, len, s);
	if (pass == 0 && !o->pass[0].ended)
		for (i = 0; i < len; i++, o->pos++)
			if (s[i]) {
				if (o->first < 0)
					o->first = o->pos;
				o->last = o->pos;
			}
	r = hear(&o->pass[pass], s, len, o->rate, 0);
	free(s);
	return r > 0 ? 0 : -3;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_CloseSyncTrainer(JNIEnv *env, jclass cls, jint h, jintArray waveStart,
	jintArray waveEnd, jintArray extra1, jintArray extra2)
{
	Obj *o = get(h, VSR);
	jchar a[MAXT], b[MAXT];
	int i, na, nb;
	if (!o || !o->pass[0].ended || !o->pass[1].ended)
		return -1;
	na = norm(o->pass[0].s, o->pass[0].n, a);
	nb = norm(o->pass[1].s, o->pass[1].n, b);
	if (!na || na != nb || memcmp(a, b, sizeof(jchar) * na))
		return -2;
	free(o->tmpl);
	if (!(o->tmpl = malloc(sizeof(jint) * o->pass[0].n)))
		return -1;
	for (i = 0; i < o->pass[0].n; i++)
		o->tmpl[i] = o->pass[0].s[i];
	o->tmplen = o->pass[0].n;
	if (waveStart && (*env)->GetArrayLength(env, waveStart) >= 1)
		(*env)->SetIntArrayRegion(env, waveStart, 0, 1, &o->first);
	if (waveEnd && (*env)->GetArrayLength(env, waveEnd) >= 1)
		(*env)->SetIntArrayRegion(env, waveEnd, 0, 1, &o->last);
	return 0;
}

/* the trained template goes into pType, its length into pID */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_GetSDCommandByID(JNIEnv *env, jclass cls, jint h, jint id, jcharArray cmd,
	jintArray flag, jintArray tmpl, jintArray len, jint pw)
{
	Obj *o = get(h, VSR);
	int n;
	if (!o || !o->tmpl)
		return -1;
	if (len && (*env)->GetArrayLength(env, len) >= 1)
		(*env)->SetIntArrayRegion(env, len, 0, 1, &o->tmplen);
	if (tmpl) {
		n = (*env)->GetArrayLength(env, tmpl);
		(*env)->SetIntArrayRegion(env, tmpl, 0, n < o->tmplen ? n : o->tmplen, o->tmpl);
	}
	return 0;
}

/* ===================================== Digit ===================================== */

JNIEXPORT jboolean JNICALL Java_com_prilaren_engine_Digit_SetDigitUse16kModel(JNIEnv *env, jclass cls, jboolean value)
{
	digit16k = value;
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_GetSupportLang(JNIEnv *env, jclass cls, jshortArray out)
{
	if (out && (*env)->GetArrayLength(env, out) >= 1)
		(*env)->SetShortArrayRegion(env, out, 0, 1, &language);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_CreateRecognizerEx(JNIEnv *env, jclass cls, jshort lang, jstring addr,
	jbyteArray adapt, jint timeout)
{
	jint h = put(DIGIT);
	Obj *o = get(h, DIGIT);
	if (o) {
		o->rate = digit16k ? 16000 : 8000;
		o->timeout = timeout;
	}
	return h;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_DestroyRecognizer(JNIEnv *env, jclass cls, jint h)
{
	return drop(h, DIGIT);
}

/* data = {count, length1, ...}; {0} = any length */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_SetNBestOption(JNIEnv *env, jclass cls, jint h, jbyte type, jbyteArray data)
{
	Obj *o = get(h, DIGIT);
	jbyte k = 0;
	if (!o)
		return -1;
	if (data && (*env)->GetArrayLength(env, data) >= 1)
		(*env)->GetByteArrayRegion(env, data, 0, 1, &k);
	if (k < 0 || k > 16 || (k && (*env)->GetArrayLength(env, data) < k + 1))
		return -1;
	o->nlens = k;
	if (k)
		(*env)->GetByteArrayRegion(env, data, 1, k, o->lens);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_StartRecognition(JNIEnv *env, jclass cls, jint h)
{
	Obj *o = get(h, DIGIT);
	if (!o)
		return -1;
	memset(&o->ear, 0, sizeof(Ear));
	return 0;
}

/* {-3} more, {-4} the phrase has ended, {-5} only silence until the time-out */
JNIEXPORT jintArray JNICALL Java_com_prilaren_engine_Digit_AddSample_1Nio(JNIEnv *env, jclass cls, jint h, jobject buf)
{
	Obj *o = get(h, DIGIT);
	int r = o ? hearBuffer(env, &o->ear, buf, o->rate, o->timeout) : -2;
	return r < -1 ? NULL : status(env, r > 0 ? -4 : r < 0 ? -5 : -3);
}

/* one result [len, digit codes...] from the heard digits, '+' = 100; returns the result count */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_StopRecognition(JNIEnv *env, jclass cls, jint h, jshortArray out)
{
	Obj *o = get(h, DIGIT);
	jshort r[MAXT + 1];
	int i, n = 0, ok;
	if (!o || !out)
		return -1;
	for (i = 0; i < o->ear.n && n < MAXT; i++)
		if (o->ear.s[i] >= '0' && o->ear.s[i] <= '9')
			r[1 + n++] = o->ear.s[i] - '0';
		else if (o->ear.s[i] == '+')
			r[1 + n++] = 100;
	for (ok = !o->nlens, i = 0; i < o->nlens; i++)
		ok |= o->lens[i] == n;
	if (!n || !ok || (*env)->GetArrayLength(env, out) < n + 1)
		return 0;
	r[0] = (jshort) n;
	(*env)->SetShortArrayRegion(env, out, 0, n + 1, r);
	return 1;
}

/* ---- digit adaptation ---- */

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_OpenAdaptation(JNIEnv *env, jclass cls, jshort lang, jstring addr, jbyteArray lin)
{
	jint h = put(ADAPT);
	Obj *o = get(h, ADAPT);
	if (o)
		o->rate = digit16k ? 16000 : 8000;
	return h;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_CloseAdaptation(JNIEnv *env, jclass cls, jint h)
{
	return drop(h, ADAPT);
}

/* script n is seven digits derived from n, '-' between them; returns the number of scripts */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_GetScript(JNIEnv *env, jclass cls, jint h, jshort n, jcharArray out)
{
	jchar s[14];
	int k;
	if (!get(h, ADAPT) || n < 0 || n >= NSCRIPT || !out || (*env)->GetArrayLength(env, out) < 14)
		return -1;
	for (k = 0; k < 13; k++)
		s[k] = k % 2 ? '-' : '0' + (n * 7 + k / 2 * 3) % 10;
	s[13] = 0;
	(*env)->SetCharArrayRegion(env, out, 0, 14, s);
	return NSCRIPT;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_StartSetAdaptData(JNIEnv *env, jclass cls, jint h, jshort idx)
{
	Obj *o = get(h, ADAPT);
	if (!o || idx < 0 || idx >= NSCRIPT)
		return -1;
	o->idx = idx;
	memset(&o->ear, 0, sizeof(Ear));
	return 0;
}

/* -3 more, -4 enough (the heard phrase becomes the feature of the script), -5 time-out */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_SetAdaptData(JNIEnv *env, jclass cls, jint h, jshortArray pcm, jint len)
{
	Obj *o = get(h, ADAPT);
	jshort *s;
	int i, r, was;
	if (!o || !pcm)
		return -1;
	if (len > (*env)->GetArrayLength(env, pcm))
		len = (*env)->GetArrayLength(env, pcm);
	if (len < 0 || !(s = malloc(sizeof(jshort) * (len + 1))))
		return -1;
	(*env)->GetShortArrayRegion(env, pcm, 0, len, s);
	was = o->ear.ended;
	r = hear(&o->ear, s, len, o->rate, 10000);
	free(s);
	if (r > 0 && !was) {
		free(o->feat[o->idx]);
		if (!(o->feat[o->idx] = malloc(2 * o->ear.n)))
			return -1;
		for (i = 0; i < o->ear.n; i++) {
			o->feat[o->idx][2 * i] = (jbyte) (o->ear.s[i] & 0xff);
			o->feat[o->idx][2 * i + 1] = (jbyte) (o->ear.s[i] >> 8);
		}
		o->flen[o->idx] = 2 * o->ear.n;
		o->fset[o->idx] = 0;
	}
	return r > 0 ? -4 : r < 0 ? -5 : -3;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_StopSetAdaptData(JNIEnv *env, jclass cls, jint h, jboolean valid)
{
	return get(h, ADAPT) ? 0 : -1;
}

/* without a buffer: the feature's size; with one: 0 and the feature */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_GetAdaptFeature(JNIEnv *env, jclass cls, jint h, jint idx, jbyteArray out)
{
	Obj *o = get(h, ADAPT);
	if (!o || idx < 0 || idx >= NSCRIPT)
		return -1;
	if (!out)
		return o->feat[idx] ? o->flen[idx] : 0;
	if (!o->feat[idx] || (*env)->GetArrayLength(env, out) < o->flen[idx])
		return -1;
	(*env)->SetByteArrayRegion(env, out, 0, o->flen[idx], o->feat[idx]);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_SetAdaptFeature(JNIEnv *env, jclass cls, jint h, jint idx, jint len,
	jbyteArray feat)
{
	Obj *o = get(h, ADAPT);
	if (!o || idx < 0 || idx >= NSCRIPT || !feat || len < 0 || len > (*env)->GetArrayLength(env, feat))
		return -1;
	free(o->feat[idx]);
	if (!(o->feat[idx] = malloc(len + 1)))
		return -1;
	(*env)->GetByteArrayRegion(env, feat, 0, len, o->feat[idx]);
	o->flen[idx] = len;
	o->fset[idx] = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_AdaptTrain(JNIEnv *env, jclass cls, jint h)
{
	Obj *o = get(h, ADAPT);
	int i, n = 0;
	for (i = 0; o && i < NSCRIPT; i++)
		n += o->fset[i];
	return n ? 0 : -1;
}

/* writes the gathered features, in script order, to the file */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_SaveSAModel(JNIEnv *env, jclass cls, jint h, jstring path, jbyteArray lin)
{
	Obj *o = get(h, ADAPT);
	const char *p;
	FILE *f;
	int i, ok;
	if (!o || !path || !(p = (*env)->GetStringUTFChars(env, path, NULL)))
		return -1;
	f = fopen(p, "wb");
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (!f)
		return -1;
	for (ok = 1, i = 0; i < NSCRIPT; i++)
		if (o->fset[i] && o->flen[i])
			ok &= fwrite(o->feat[i], o->flen[i], 1, f) == 1;
	return (fclose(f) == 0 && ok) ? 0 : -1;
}

/* ===================================== Lexicon ===================================== */

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Lexicon_Create(JNIEnv *env, jclass cls, jobject context, jintArray st)
{
	jint ok = 0;
	if (st && (*env)->GetArrayLength(env, st) >= 1)
		(*env)->SetIntArrayRegion(env, st, 0, 1, &ok);
	return put(LEX);
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Lexicon_Destroy(JNIEnv *env, jclass cls, jint h)
{
	return drop(h, LEX);
}

/* the number of words that hold a letter or a digit */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Lexicon_GetPron(JNIEnv *env, jclass cls, jint h, jshort lingual, jstring word,
	jbyteArray firstGuess, jbyteArray idx, jbyteArray fallback, jboolean autoLower, jboolean symbol)
{
	jclass ch = (*env)->FindClass(env, "java/lang/Character");
	jmethodID alnum = ch ? (*env)->GetStaticMethodID(env, ch, "isLetterOrDigit", "(C)Z") : NULL;
	jchar *s;
	int i, n, words = 0, in = 0;
	if (!get(h, LEX) || !alnum)
		return -1;
	if (!(s = chars(env, word, &n)))
		return -1;
	for (i = 0; i < n && !(*env)->ExceptionCheck(env); i++)
		if (s[i] == ' ' || s[i] == '\t' || s[i] == '\n' || s[i] == '\r' || s[i] == 0x3000)
			in = 0;
		else if (!in && (*env)->CallStaticBooleanMethod(env, ch, alnum, s[i])) {
			in = 1;
			words++;
		}
	free(s);
	return (*env)->ExceptionCheck(env) ? -1 : words;
}

/* ===================================== GSMCodec ===================================== */

JNIEXPORT jint JNICALL Java_com_prilaren_engine_GSMCodec_create(JNIEnv *env, jclass cls)
{
	return put(GSM);
}

JNIEXPORT void JNICALL Java_com_prilaren_engine_GSMCodec_destroy(JNIEnv *env, jclass cls, jint h)
{
	drop(h, GSM);
}

static jbyteArray pcmBytes(JNIEnv *env, const jshort *s, int n)
{
	jbyteArray a = (*env)->NewByteArray(env, 2 * n);
	jbyte *b = malloc(2 * n + 1);
	int i;
	if (a && b) {
		for (i = 0; i < n; i++) {
			b[2 * i] = (jbyte) (s[i] & 0xff);
			b[2 * i + 1] = (jbyte) ((s[i] >> 8) & 0xff);
		}
		(*env)->SetByteArrayRegion(env, a, 0, 2 * n, b);
	}
	free(b);
	return a;
}

/* samples start..end (both included) as little-endian bytes: the stand-in codec keeps them */
JNIEXPORT jbyteArray JNICALL Java_com_prilaren_engine_GSMCodec_encodeBuffer(JNIEnv *env, jclass cls, jint h, jshortArray buf,
	jint start, jint end)
{
	jshort *s;
	jbyteArray r;
	int n;
	if (!get(h, GSM) || !buf)
		return NULL;
	n = (*env)->GetArrayLength(env, buf);
	if (start < 0)
		start = 0;
	if (end >= n)
		end = n - 1;
	n = end >= start ? end - start + 1 : 0;
	if (!(s = malloc(sizeof(jshort) * (n + 1))))
		return NULL;
	(*env)->GetShortArrayRegion(env, buf, start, n, s);
	r = pcmBytes(env, s, n);
	free(s);
	return r;
}

/* ===================================== PlayStreamMgr ===================================== */

JNIEXPORT jlong JNICALL Java_com_prilaren_engine_PlayStreamMgr_getLinuxAddress(JNIEnv *env, jclass cls, jobject buf)
{
	return buf ? (jlong) (intptr_t) (*env)->GetDirectBufferAddress(env, buf) : 0;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_PlayStreamMgr_init(JNIEnv *env, jobject thiz, jint sysLang, jlongArray ret)
{
	jlong h = put(PLAY);
	if (!ret || (*env)->GetArrayLength(env, ret) < 1) {
		drop(h, PLAY);
		return -1;
	}
	(*env)->SetLongArrayRegion(env, ret, 0, 1, &h);
	return h ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_prilaren_engine_PlayStreamMgr_stop(JNIEnv *env, jobject thiz, jlong h)
{
	Obj *o = get(h, PLAY);
	if (o)
		o->stop = 1;
}

JNIEXPORT void JNICALL Java_com_prilaren_engine_PlayStreamMgr_release(JNIEnv *env, jobject thiz, jlong h)
{
	drop(h, PLAY);
}

static jbyteArray textBytes(JNIEnv *env, const jchar *c, int n)
{
	jshort *s = malloc(sizeof(jshort) * (n + 1));
	jbyteArray a;
	int i;
	if (!s)
		return NULL;
	for (i = 0; i < n; i++)
		s[i] = (jshort) c[i];
	a = pcmBytes(env, s, n);
	free(s);
	return a;
}

/* speaks the items {int[]{type}, payload}... one callback each; returns false once stopped */
JNIEXPORT jboolean JNICALL Java_com_prilaren_engine_PlayStreamMgr_process(JNIEnv *env, jobject thiz, jlong h, jobjectArray items)
{
	Obj *o = get(h, PLAY);
	jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "runCallbackMethod", "(II[BI)I");
	int i, n, k;
	if (!o || !items || !cb)
		return JNI_FALSE;
	o->stop = 0;
	n = (*env)->GetArrayLength(env, items);
	for (i = 0; i + 1 < n && !o->stop && !(*env)->ExceptionCheck(env); i += 2) {
		jobject t = (*env)->GetObjectArrayElement(env, items, i), p = (*env)->GetObjectArrayElement(env, items, i + 1);
		jbyteArray out = NULL;
		jint type = -1, id;
		if (t && (*env)->GetArrayLength(env, t) >= 1)
			(*env)->GetIntArrayRegion(env, t, 0, 1, &type);
		if (p && type == 0 && (*env)->GetArrayLength(env, p) >= 1) {
			jchar c[16];
			char s[16];
			int m;
			(*env)->GetIntArrayRegion(env, p, 0, 1, &id);
			for (m = snprintf(s, sizeof s, "#%d", (int) id), k = 0; k < m; k++)
				c[k] = (jchar) s[k];
			out = textBytes(env, c, m);
		} else if (p && (type == 1 || type == 3)) {
			int skip = type == 1 ? 2 : 0;
			jchar *c = chars(env, p, &k);
			out = c ? textBytes(env, c + (k > skip ? skip : k), k > skip ? k - skip : 0) : NULL;
			free(c);
		} else if (p && type == 2) {
			k = (*env)->GetArrayLength(env, p);
			if ((out = (*env)->NewByteArray(env, k)) != NULL) {
				jbyte *b = (*env)->GetByteArrayElements(env, p, NULL);
				if (b) {
					(*env)->SetByteArrayRegion(env, out, 0, k, b);
					(*env)->ReleaseByteArrayElements(env, p, b, JNI_ABORT);
				}
			}
		} else if (p && type == 4) {
			jshort *s = (*env)->GetShortArrayElements(env, p, NULL);
			if (s) {
				out = pcmBytes(env, s, (*env)->GetArrayLength(env, p));
				(*env)->ReleaseShortArrayElements(env, p, s, JNI_ABORT);
			}
		}
		if (out && (k = (*env)->GetArrayLength(env, out)) > 0 && !o->stop)
			(*env)->CallIntMethod(env, thiz, cb, 0, 0, out, k);
		(*env)->DeleteLocalRef(env, out);
		(*env)->DeleteLocalRef(env, t);
		(*env)->DeleteLocalRef(env, p);
	}
	return o->stop || (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

/* keeps every second 16-bit sample */
JNIEXPORT jbyteArray JNICALL Java_com_prilaren_engine_PlayStreamMgr_translatesTo8kHz(JNIEnv *env, jobject thiz, jlong h,
	jbyteArray data)
{
	jbyte *b, *d;
	jbyteArray r;
	int i, n;
	if (!get(h, PLAY) || !data)
		return NULL;
	n = (*env)->GetArrayLength(env, data) / 2;
	if (!(b = (*env)->GetByteArrayElements(env, data, NULL)))
		return NULL;
	d = malloc(n + 2);
	r = d ? (*env)->NewByteArray(env, 2 * ((n + 1) / 2)) : NULL;
	if (r) {
		for (i = 0; 2 * i < n; i++) {
			d[2 * i] = b[4 * i];
			d[2 * i + 1] = b[4 * i + 1];
		}
		(*env)->SetByteArrayRegion(env, r, 0, 2 * ((n + 1) / 2), d);
	}
	(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
	free(d);
	return r;
}

/* ===================================== VCUtil ===================================== */

JNIEXPORT void JNICALL Java_com_prilaren_engine_VCUtil_setLibResDir(JNIEnv *env, jclass cls, jstring lib, jstring res)
{
	const char *s;
	if (lib && (s = (*env)->GetStringUTFChars(env, lib, NULL))) {
		snprintf(libDir, sizeof libDir, "%s", s);
		(*env)->ReleaseStringUTFChars(env, lib, s);
	}
	if (res && (s = (*env)->GetStringUTFChars(env, res, NULL))) {
		snprintf(resDir, sizeof resDir, "%s", s);
		(*env)->ReleaseStringUTFChars(env, res, s);
	}
}

JNIEXPORT jlong JNICALL Java_com_prilaren_engine_VCUtil_getLinuxAddress(JNIEnv *env, jclass cls, jobject buf)
{
	return Java_com_prilaren_engine_PlayStreamMgr_getLinuxAddress(env, cls, buf);
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_VCUtil_convertLangVSR2OS(JNIEnv *env, jclass cls, jint vsr)
{
	return langMap(vsr, 0);
}

/* the stand-in knows no trial date: the Date stays as the caller made it */
JNIEXPORT void JNICALL Java_com_prilaren_engine_VCUtil_getTrialDate(JNIEnv *env, jclass cls, jobject date)
{
}

JNIEXPORT jshort JNICALL Java_com_prilaren_engine_VCUtil_getSpecifiedLanguage(JNIEnv *env, jclass cls)
{
	return language;
}

JNIEXPORT jshort JNICALL Java_com_prilaren_engine_VCUtil_specifyLanguage(JNIEnv *env, jclass cls, jshort lang)
{
	return language = lang;
}

JNIEXPORT jboolean JNICALL Java_com_prilaren_engine_VCUtil_get16kEngineSupported(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}
