/*
 * zsjni.c - a stand-in of the native FDF library for tests and examples.
 *
 * It implements the JNI natives of com.valtalix.fdf that the project calls, and keeps
 * everything in memory: named containers of objects in key order (byte-wise), per-thread
 * transactions with an undo log, snapshot cursors for enumerations and key ranges.
 * One global mutex guards the store. Nothing is persisted.
 *
 * Status codes: 1 success, 2 failure, 8 unknown container, 12 unknown object, 13 object exists.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define OK 1
#define FAIL 2
#define NO_CONTAINER 8
#define NO_OBJECT 12
#define EXISTS 13

typedef unsigned char u8;

typedef struct { u8 *k; int kl; u8 *d; int dl; } entry;

typedef struct { char *name; entry *e; int n, cap; } container;

typedef struct { entry *e; int n, pos; } snap;

typedef struct { jlong cid; u8 *k; int kl; u8 *d; int dl; } undo; /* d NULL: key was absent */

typedef struct prop { char *key, *value; struct prop *next; } prop;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static prop *props;
static container **conts;
static int ncont;
static snap **handles; /* enumeration ids and range cursors are index + 1 */
static int nhandles;

static __thread snap *tenum;   /* FDFEnumerator's enumeration of this thread */
static __thread int tx_open;
static __thread undo *tx_log;
static __thread int tx_n, tx_cap;

/* ---------- memory store ---------- */

static u8 *copy(const u8 *p, int n)
{
    u8 *r = malloc(n + 1);
    if (n) memcpy(r, p, n);
    return r;
}

static int cmp(const u8 *a, int al, const u8 *b, int bl)
{
    int c = memcmp(a, b, al < bl ? al : bl);
    return c ? c : al - bl;
}

static container *cont(jlong id)
{
    return id >= 1 && id <= ncont ? conts[id - 1] : NULL;
}

/* Binary search: returns 1 when found; *pos is the index of the key or its insertion point. */
static int find(container *c, const u8 *k, int kl, int *pos)
{
    int lo = 0, hi = c->n;
    while (lo < hi) {
        int mid = (lo + hi) / 2, r = cmp(c->e[mid].k, c->e[mid].kl, k, kl);
        if (r == 0) { *pos = mid; return 1; }
        if (r < 0) lo = mid + 1; else hi = mid;
    }
    *pos = lo;
    return 0;
}

/* Sets (d != NULL) or removes (d == NULL) a key without checks or logging. */
static void store_set(container *c, const u8 *k, int kl, const u8 *d, int dl)
{
    int pos, found = find(c, k, kl, &pos);
    if (found) {
        free(c->e[pos].d);
        if (d) {
            c->e[pos].d = copy(d, dl);
            c->e[pos].dl = dl;
        } else {
            free(c->e[pos].k);
            memmove(&c->e[pos], &c->e[pos + 1], (c->n - pos - 1) * sizeof(entry));
            c->n--;
        }
    } else if (d) {
        if (c->n == c->cap) {
            c->cap = c->cap ? c->cap * 2 : 16;
            c->e = realloc(c->e, c->cap * sizeof(entry));
        }
        memmove(&c->e[pos + 1], &c->e[pos], (c->n - pos) * sizeof(entry));
        c->e[pos].k = copy(k, kl);
        c->e[pos].kl = kl;
        c->e[pos].d = copy(d, dl);
        c->e[pos].dl = dl;
        c->n++;
    }
}

/* Records the key's current value in this thread's undo log, when a transaction is open. */
static void log_undo(jlong cid, container *c, const u8 *k, int kl)
{
    int pos;
    undo *u;
    if (!tx_open) return;
    if (tx_n == tx_cap) {
        tx_cap = tx_cap ? tx_cap * 2 : 16;
        tx_log = realloc(tx_log, tx_cap * sizeof(undo));
    }
    u = &tx_log[tx_n++];
    u->cid = cid;
    u->k = copy(k, kl);
    u->kl = kl;
    if (find(c, k, kl, &pos)) {
        u->d = copy(c->e[pos].d, c->e[pos].dl);
        u->dl = c->e[pos].dl;
    } else {
        u->d = NULL;
        u->dl = 0;
    }
}

/* mode 0 writes, 1 only when absent, 2 only when present */
static int store_write(jlong cid, const u8 *k, int kl, const u8 *d, int dl, int mode)
{
    int pos, found;
    container *c = cont(cid);
    if (!c) return NO_CONTAINER;
    found = find(c, k, kl, &pos);
    if (mode == 1 && found) return EXISTS;
    if (mode == 2 && !found) return NO_OBJECT;
    log_undo(cid, c, k, kl);
    store_set(c, k, kl, d, dl);
    return OK;
}

/* A copy of the key's data, or NULL when absent */
static u8 *store_read(container *c, const u8 *k, int kl, int *dl)
{
    int pos;
    if (!find(c, k, kl, &pos)) return NULL;
    *dl = c->e[pos].dl;
    return copy(c->e[pos].d, *dl);
}

static int store_delete(jlong cid, const u8 *k, int kl)
{
    int pos;
    container *c = cont(cid);
    if (!c) return NO_CONTAINER;
    if (!find(c, k, kl, &pos)) return NO_OBJECT;
    log_undo(cid, c, k, kl);
    store_set(c, k, kl, NULL, 0);
    return OK;
}

/* Ends this thread's transaction, undoing its writes on rollback; FAIL when none is open. */
static int tx_end(int rollback)
{
    if (!tx_open) return FAIL;
    pthread_mutex_lock(&lock);
    while (tx_n > 0) {
        undo *u = &tx_log[--tx_n];
        if (rollback) store_set(cont(u->cid), u->k, u->kl, u->d, u->dl);
        free(u->k);
        free(u->d);
    }
    free(tx_log);
    tx_log = NULL;
    tx_cap = 0;
    tx_open = 0;
    pthread_mutex_unlock(&lock);
    return OK;
}

/* Copies the entries with lo <= key <= hi (a NULL bound is open). */
static snap *snap_make(container *c, const u8 *lo, int lol, const u8 *hi, int hil)
{
    int i;
    snap *s = calloc(1, sizeof(snap));
    s->e = malloc((c->n + 1) * sizeof(entry));
    for (i = 0; i < c->n; i++) {
        entry *e = &c->e[i];
        if (lo && cmp(e->k, e->kl, lo, lol) < 0) continue;
        if (hi && cmp(e->k, e->kl, hi, hil) > 0) break;
        s->e[s->n].k = copy(e->k, e->kl);
        s->e[s->n].kl = e->kl;
        s->e[s->n].d = copy(e->d, e->dl);
        s->e[s->n].dl = e->dl;
        s->n++;
    }
    return s;
}

static void snap_free(snap *s)
{
    int i;
    if (!s) return;
    for (i = 0; i < s->n; i++) {
        free(s->e[i].k);
        free(s->e[i].d);
    }
    free(s->e);
    free(s);
}

static jlong handle_add(snap *s)
{
    int i;
    for (i = 0; i < nhandles && handles[i]; i++)
        ;
    if (i == nhandles) {
        handles = realloc(handles, ++nhandles * sizeof(snap *));
    }
    handles[i] = s;
    return i + 1;
}

static snap *handle_get(jlong h)
{
    return h >= 1 && h <= nhandles ? handles[h - 1] : NULL;
}

/* Frees an enumeration or range cursor; FAIL when there is no such handle. */
static int handle_free(jlong h)
{
    snap *s;
    pthread_mutex_lock(&lock);
    s = handle_get(h);
    if (s) handles[h - 1] = NULL;
    pthread_mutex_unlock(&lock);
    snap_free(s);
    return s ? OK : FAIL;
}

/* ---------- JNI helpers ---------- */

/* Copies a Java byte[] (null reads as empty) into a new buffer. */
static u8 *bytes(JNIEnv *env, jbyteArray a, int *len)
{
    u8 *p;
    *len = a ? (*env)->GetArrayLength(env, a) : 0;
    p = malloc(*len + 1);
    if (*len) (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *) p);
    return p;
}

static jbyteArray jbytes(JNIEnv *env, const u8 *p, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) p);
    return a;
}

static void throw_container(JNIEnv *env, int status)
{
    char msg[64];
    jclass cls = (*env)->FindClass(env, "com/valtalix/fdf/exception/FDFContainerException");
    snprintf(msg, sizeof msg, "FDF container operation failed with status %d", status);
    (*env)->ThrowNew(env, cls, msg);
}

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return f;
}

/* Takes up to n entries from a snapshot into a new array of objects built with (..., key, data). */
static jobjectArray next_batch(JNIEnv *env, snap *s, int n, const char *cname, const char *ctor,
                               int with_type)
{
    jclass cls = (*env)->FindClass(env, cname);
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", ctor);
    int i, count = s ? s->n - s->pos : 0;
    jobjectArray arr;
    if (count > n) count = n;
    if (count < 0) count = 0;
    arr = (*env)->NewObjectArray(env, count, cls, NULL);
    for (i = 0; i < count; i++) {
        entry *e = &s->e[s->pos++];
        jbyteArray k = jbytes(env, e->k, e->kl), d = jbytes(env, e->d, e->dl);
        jobject o = with_type ? (*env)->NewObject(env, cls, init, NULL, k, d)
                              : (*env)->NewObject(env, cls, init, k, d);
        (*env)->SetObjectArrayElement(env, arr, i, o);
        (*env)->DeleteLocalRef(env, o);
        (*env)->DeleteLocalRef(env, k);
        (*env)->DeleteLocalRef(env, d);
    }
    return arr;
}

/* ---------- NativeFDF ---------- */

JNIEXPORT void JNICALL Java_com_valtalix_fdf_NativeFDF_FDFSetProperty(JNIEnv *env, jclass cls,
                                                                       jstring key, jstring value)
{
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    prop *p;
    pthread_mutex_lock(&lock);
    for (p = props; p && strcmp(p->key, k); p = p->next)
        ;
    if (!p) {
        p = calloc(1, sizeof(prop));
        p->key = strdup(k);
        p->next = props;
        props = p;
    }
    free(p->value);
    p->value = v ? strdup(v) : NULL;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, key, k);
    if (v) (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT jint JNICALL Java_com_valtalix_fdf_NativeFDF_FDFInit(JNIEnv *env, jclass cls, jobject state)
{
    prop *p;
    int ret = OK;
    pthread_mutex_lock(&lock);
    for (p = props; p; p = p->next)
        if (!strcmp(p->key, "FDF_LICENSE_PATH") && p->value) ret = FAIL; /* no licence check here */
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_valtalix_fdf_NativeFDF_FDFShutdown(JNIEnv *env, jclass cls)
{
    return OK;
}

JNIEXPORT jstring JNICALL Java_com_valtalix_fdf_NativeFDF_FDFGetVersion(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "in-memory stand-in 1.0");
}

JNIEXPORT jint JNICALL Java_com_valtalix_fdf_NativeFDF_FDFTransactionStart(JNIEnv *env, jclass cls)
{
    if (tx_open) return FAIL;
    tx_open = 1;
    return OK;
}

JNIEXPORT jint JNICALL Java_com_valtalix_fdf_NativeFDF_FDFTransactionCommit(JNIEnv *env, jclass cls)
{
    return tx_end(0);
}

JNIEXPORT jint JNICALL Java_com_valtalix_fdf_NativeFDF_FDFTransactionRollback(JNIEnv *env, jclass cls)
{
    return tx_end(1);
}

/* ---------- NativeFDFContainer ---------- */

JNIEXPORT void JNICALL Java_com_valtalix_fdf_NativeFDFContainer_initialize(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jint JNICALL Java_com_valtalix_fdf_NativeFDFContainer_FDFOpenContainer(
    JNIEnv *env, jclass cls, jstring name, jint flags, jobject prop)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    int i, ret = OK;
    pthread_mutex_lock(&lock);
    for (i = 0; i < ncont && strcmp(conts[i]->name, n); i++)
        ;
    if (i == ncont) {
        if (flags & 1) {
            conts = realloc(conts, (ncont + 1) * sizeof(container *));
            conts[ncont] = calloc(1, sizeof(container));
            conts[ncont]->name = strdup(n);
            ncont++;
        } else {
            ret = NO_CONTAINER;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, n);
    if (ret == OK) (*env)->SetLongField(env, prop, field(env, prop, "containerId", "J"), i + 1);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_valtalix_fdf_NativeFDFContainer_FDFWriteObject(
    JNIEnv *env, jclass cls, jbyteArray key, jbyteArray data, jlong cid, jint mode)
{
    int kl, dl, ret;
    u8 *k = bytes(env, key, &kl), *d = bytes(env, data, &dl);
    pthread_mutex_lock(&lock);
    ret = store_write(cid, k, kl, d, dl, mode);
    pthread_mutex_unlock(&lock);
    free(k);
    free(d);
    return ret;
}

JNIEXPORT jbyteArray JNICALL Java_com_valtalix_fdf_NativeFDFContainer_FDFReadObject(
    JNIEnv *env, jclass cls, jbyteArray key, jlong cid)
{
    int kl, dl = 0;
    u8 *k = bytes(env, key, &kl), *d = NULL;
    container *c;
    jbyteArray r = NULL;
    pthread_mutex_lock(&lock);
    c = cont(cid);
    if (c) d = store_read(c, k, kl, &dl);
    pthread_mutex_unlock(&lock);
    free(k);
    if (!c) throw_container(env, NO_CONTAINER);
    else if (d) r = jbytes(env, d, dl);
    free(d);
    return r;
}

JNIEXPORT jint JNICALL Java_com_valtalix_fdf_NativeFDFContainer_FDFDeleteObject(
    JNIEnv *env, jclass cls, jbyteArray key, jlong cid)
{
    int kl, ret;
    u8 *k = bytes(env, key, &kl);
    pthread_mutex_lock(&lock);
    ret = store_delete(cid, k, kl);
    pthread_mutex_unlock(&lock);
    free(k);
    return ret;
}

/* Op types by ordinal: ADD 0, REMOVE 1, REPLACE 2, GET 3. */
JNIEXPORT jint JNICALL Java_com_valtalix_fdf_NativeFDFContainer_FDFBulkOp(
    JNIEnv *env, jclass cls, jlong cid, jobjectArray ops)
{
    jclass opc = (*env)->FindClass(env, "com/valtalix/fdf/type/FDFObjectOp");
    jclass enumc = (*env)->FindClass(env, "java/lang/Enum");
    jfieldID ftype = (*env)->GetFieldID(env, opc, "optType", "Lcom/valtalix/fdf/type/FDFObjectOpType;");
    jfieldID fkey = (*env)->GetFieldID(env, opc, "key", "[B");
    jfieldID fdata = (*env)->GetFieldID(env, opc, "data", "[B");
    jfieldID fret = (*env)->GetFieldID(env, opc, "retCode", "I");
    jfieldID ordinal = (*env)->GetFieldID(env, enumc, "ordinal", "I");
    int i, n = ops ? (*env)->GetArrayLength(env, ops) : 0;

    pthread_mutex_lock(&lock);
    if (!cont(cid)) {
        pthread_mutex_unlock(&lock);
        return NO_CONTAINER;
    }
    pthread_mutex_unlock(&lock);
    for (i = 0; i < n; i++) {
        jobject op = (*env)->GetObjectArrayElement(env, ops, i);
        jobject type = (*env)->GetObjectField(env, op, ftype);
        jbyteArray jk = (*env)->GetObjectField(env, op, fkey);
        jbyteArray jd = (*env)->GetObjectField(env, op, fdata);
        int t = type ? (*env)->GetIntField(env, type, ordinal) : -1;
        int kl, dl = 0, ret = FAIL;
        u8 *k = bytes(env, jk, &kl), *d = t == 0 || t == 2 ? bytes(env, jd, &dl) : NULL, *got = NULL;

        pthread_mutex_lock(&lock);
        if (t == 0 || t == 2) ret = store_write(cid, k, kl, d, dl, t == 0 ? 1 : 2);
        else if (t == 1) ret = store_delete(cid, k, kl);
        else if (t == 3) ret = (got = store_read(cont(cid), k, kl, &dl)) ? OK : NO_OBJECT;
        pthread_mutex_unlock(&lock);

        (*env)->SetIntField(env, op, fret, ret);
        if (got) {
            jbyteArray a = jbytes(env, got, dl);
            (*env)->SetObjectField(env, op, fdata, a);
            (*env)->DeleteLocalRef(env, a);
        }
        free(k);
        free(d);
        free(got);
        (*env)->DeleteLocalRef(env, jk);
        (*env)->DeleteLocalRef(env, jd);
        (*env)->DeleteLocalRef(env, type);
        (*env)->DeleteLocalRef(env, op);
    }
    return OK;
}

JNIEXPORT jint JNICALL Java_com_valtalix_fdf_NativeFDFContainer_FDFBulkEnumCreate(
    JNIEnv *env, jclass cls, jlong cid)
{
    container *c;
    jlong h = 0;
    pthread_mutex_lock(&lock);
    c = cont(cid);
    if (c) h = handle_add(snap_make(c, NULL, 0, NULL, 0));
    pthread_mutex_unlock(&lock);
    if (!c) throw_container(env, NO_CONTAINER);
    return (jint) h;
}

JNIEXPORT jobjectArray JNICALL Java_com_valtalix_fdf_NativeFDFContainer_FDFBulkEnumNext(
    JNIEnv *env, jclass cls, jlong id, jint n)
{
    jobjectArray r;
    pthread_mutex_lock(&lock);
    r = next_batch(env, handle_get(id), n, "com/valtalix/fdf/type/FDFObjectOp",
                   "(Lcom/valtalix/fdf/type/FDFObjectOpType;[B[B)V", 1);
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jint JNICALL Java_com_valtalix_fdf_NativeFDFContainer_FDFBulkEnumFinish(
    JNIEnv *env, jclass cls, jlong id)
{
    return handle_free(id);
}

/* ---------- NativeFDFEnumerator ---------- */

JNIEXPORT jint JNICALL Java_com_valtalix_fdf_NativeFDFEnumerator_FDFEnumerateContainerObjects(
    JNIEnv *env, jclass cls, jlong cid, jobject enumProp)
{
    container *c;
    pthread_mutex_lock(&lock);
    c = cont(cid);
    if (c) {
        snap_free(tenum);
        tenum = snap_make(c, NULL, 0, NULL, 0);
    }
    pthread_mutex_unlock(&lock);
    return c ? OK : NO_CONTAINER;
}

JNIEXPORT jint JNICALL Java_com_valtalix_fdf_NativeFDFEnumerator_FDFNextEnumeratedObject(
    JNIEnv *env, jclass cls, jobject entry_obj)
{
    entry *e;
    jbyteArray k, d;
    if (!tenum) return FAIL;
    if (tenum->pos >= tenum->n) return NO_OBJECT;
    e = &tenum->e[tenum->pos++];
    k = jbytes(env, e->k, e->kl);
    d = jbytes(env, e->d, e->dl);
    (*env)->SetObjectField(env, entry_obj, field(env, entry_obj, "key", "[B"), k);
    (*env)->SetObjectField(env, entry_obj, field(env, entry_obj, "data", "[B"), d);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, d);
    return OK;
}

JNIEXPORT jint JNICALL Java_com_valtalix_fdf_NativeFDFEnumerator_FDFFinishEnumeration(JNIEnv *env, jclass cls)
{
    if (!tenum) return FAIL;
    snap_free(tenum);
    tenum = NULL;
    return OK;
}

/* ---------- NativeFDFRange ---------- */

JNIEXPORT void JNICALL Java_com_valtalix_fdf_NativeFDFRange_initialize(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jint JNICALL Java_com_valtalix_fdf_NativeFDFRange_FDFGetRange(
    JNIEnv *env, jclass cls, jlong cid, jobject meta)
{
    jbyteArray js = (*env)->GetObjectField(env, meta, field(env, meta, "startKey", "[B"));
    jbyteArray je = (*env)->GetObjectField(env, meta, field(env, meta, "endKey", "[B"));
    jobject cur = (*env)->GetObjectField(env, meta, field(env, meta, "cursor", "Lcom/valtalix/fdf/type/FDFCursor;"));
    int sl = 0, el = 0;
    u8 *s = js ? bytes(env, js, &sl) : NULL, *e = je ? bytes(env, je, &el) : NULL;
    container *c;
    jlong h = 0;
    pthread_mutex_lock(&lock);
    c = cont(cid);
    if (c) h = handle_add(snap_make(c, s, sl, e, el));
    pthread_mutex_unlock(&lock);
    free(s);
    free(e);
    if (c) (*env)->SetLongField(env, cur, field(env, cur, "cursor", "J"), h);
    return c ? OK : NO_CONTAINER;
}

JNIEXPORT jobjectArray JNICALL Java_com_valtalix_fdf_NativeFDFRange_FDFGetNextRange(
    JNIEnv *env, jclass cls, jint n, jobject cursor)
{
    jlong h = (*env)->GetLongField(env, cursor, field(env, cursor, "cursor", "J"));
    jobjectArray r;
    pthread_mutex_lock(&lock);
    r = next_batch(env, handle_get(h), n, "com/valtalix/fdf/type/RangeData", "([B[B)V", 0);
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jint JNICALL Java_com_valtalix_fdf_NativeFDFRange_FDFGetRangeFinish(JNIEnv *env, jclass cls, jlong h)
{
    return handle_free(h);
}
