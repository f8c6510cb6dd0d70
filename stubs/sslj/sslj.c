/*
 * STAND-IN for the vendor's native library sslj, for trying and testing the JNI side of the
 * com.selnono.ssl library. It is not the vendor's library and reaches no network: it routes
 * inside the one process. A subscriber session (sinkMountC) is offered to every publish server
 * (srcMountC) of the process through a publisher channel; what one side posts is queued and
 * handed to the other side's callbacks on the thread that runs dispatchLoop.
 * Only the native methods that the project's Java code reaches are here.
 * Config requests are answered from the directory named by the environment variable SSLJ_DICT_DIR.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

enum kind { SUB, SERVER, PUB };

/* a subscriber session, a publish server channel or a publisher channel */
struct chan {
    int kind, open, accepted, seen;
    int server, sub;             /* of a publisher channel */
    char *name;                  /* user of a subscriber, name of a server */
    int flags, mount_version;    /* of a subscriber */
};

union arg { int i; char *s; struct { char *p; int n; } b; };

/* a callback waiting for the dispatcher: a method of SSLApiProxy and its arguments */
struct event {
    struct event *next;
    int target_kind, handle;
    const char *name, *sig;
    union arg args[14];
    time_t queued;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static struct chan *chans;
static int nchans = 1;           /* handle 0 is never given */
static struct event *head, *tail;
static long generation;

static char *dup_str(JNIEnv *env, jstring s)
{
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

/* the first n bytes of a Java array, or fewer if it is shorter */
static char *dup_bytes(JNIEnv *env, jbyteArray a, int *n)
{
    if (a == NULL) { *n = 0; return NULL; }
    int len = (*env)->GetArrayLength(env, a);
    if (*n < 0 || *n > len) *n = len;
    char *p = malloc(*n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, *n, (jbyte *)p);
    p[*n] = 0;
    return p;
}

static int new_chan(int kind)
{
    chans = realloc(chans, sizeof(struct chan) * (nchans + 1));
    memset(&chans[nchans], 0, sizeof(struct chan));
    chans[nchans].kind = kind;
    chans[nchans].open = 1;
    return nchans++;
}

static struct chan *get(int handle, int kind)
{
    return handle > 0 && handle < nchans && chans[handle].kind == kind ? &chans[handle] : NULL;
}

/*
 * Queues a call of the proxy method name with the JNI signature sig. After the handle, the
 * arguments follow the signature: an int for I, S, C and Z, a char* for a String (copied here),
 * and a char* and an int for a byte[] (the bytes are copied here).
 */
static void queue(int target_kind, int handle, const char *name, const char *sig, ...)
{
    struct event *e = calloc(1, sizeof(struct event));
    va_list ap;
    int i = 0;
    e->target_kind = target_kind;
    e->handle = handle;
    e->name = name;
    e->sig = sig;
    e->queued = time(NULL);
    e->args[i++].i = handle;
    va_start(ap, sig);
    for (const char *p = sig + 2; *p != ')'; p++, i++) {
        if (*p == 'L') {
            const char *s = va_arg(ap, const char *);
            e->args[i].s = s ? strdup(s) : NULL;
            p = strchr(p, ';');
        } else if (*p == '[') {
            const char *b = va_arg(ap, const char *);
            int n = va_arg(ap, int);
            e->args[i].b.n = n;
            e->args[i].b.p = b ? memcpy(malloc(n + 1), b, n) : NULL;
            p++;
        } else {
            e->args[i].i = va_arg(ap, int);
        }
    }
    va_end(ap);
    if (tail) tail->next = e; else head = e;
    tail = e;
    pthread_cond_broadcast(&wake);
}

static void free_event(struct event *e)
{
    int i = 1;
    for (const char *p = e->sig + 2; *p != ')'; p++, i++) {
        if (*p == 'L') { free(e->args[i].s); p = strchr(p, ';'); }
        else if (*p == '[') { free(e->args[i].b.p); p++; }
    }
    free(e);
}

/*
 * Whether the proxy has the client of the event's handle registered. Nothing is raised for a
 * handle before its client is registered; an event that waited more than five seconds goes on,
 * and the proxy drops it if there is still no client.
 */
static int deliverable(JNIEnv *env, jobject proxy, struct event *e)
{
    static const char *getters[][2] = {
        { "getSubClient", "(I)Lcom/selnono/ssl/api/jni/SSLApiProxySubClient;" },
        { "getPubConnectionClient", "(I)Lcom/selnono/ssl/api/jni/SSLApiProxyPubConnectionClient;" },
        { "getPubClient", "(I)Lcom/selnono/ssl/api/jni/SSLApiProxyPubClient;" },
    };
    struct chan *c = &chans[e->handle];
    if (c->seen || time(NULL) - e->queued > 5) return 1;
    jclass cls = (*env)->GetObjectClass(env, proxy);
    jmethodID m = (*env)->GetMethodID(env, cls, getters[e->target_kind][0], getters[e->target_kind][1]);
    (*env)->DeleteLocalRef(env, cls);
    jobject client = (*env)->CallObjectMethod(env, proxy, m, e->handle);
    c->seen = client != NULL;
    if (client) (*env)->DeleteLocalRef(env, client);
    return c->seen;
}

static void deliver(JNIEnv *env, jobject proxy, struct event *e)
{
    jvalue v[14];
    int i = 0;
    (*env)->PushLocalFrame(env, 32);
    for (const char *p = e->sig + 1; *p != ')'; p++, i++) {
        switch (*p) {
        case 'L':
            v[i].l = e->args[i].s ? (*env)->NewStringUTF(env, e->args[i].s) : NULL;
            p = strchr(p, ';');
            break;
        case '[':
            v[i].l = NULL;
            if (e->args[i].b.p) {
                v[i].l = (*env)->NewByteArray(env, e->args[i].b.n);
                (*env)->SetByteArrayRegion(env, v[i].l, 0, e->args[i].b.n, (jbyte *)e->args[i].b.p);
            }
            p++;
            break;
        case 'S': v[i].s = (jshort)e->args[i].i; break;
        case 'C': v[i].c = (jchar)e->args[i].i; break;
        case 'Z': v[i].z = e->args[i].i ? JNI_TRUE : JNI_FALSE; break;
        default: v[i].i = e->args[i].i; break;
        }
    }
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, proxy), e->name, e->sig);
    if (m) (*env)->CallVoidMethodA(env, proxy, m, v);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);   /* prints and clears */
    (*env)->PopLocalFrame(env, NULL);
}

JNIEXPORT void JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_dispatchLoop(JNIEnv *env, jobject proxy)
{
    pthread_mutex_lock(&lock);
    long mine = ++generation;    /* a loop started later or terminateDispatchLoop ends this one */
    while (mine == generation) {
        struct event *e, *prev = NULL, *x;
        /* the first event that can go, of those first for their handle: a handle keeps its order */
        for (e = head; e; prev = e, e = e->next) {
            for (x = head; x != e && x->handle != e->handle; x = x->next)
                ;
            if (x == e && deliverable(env, proxy, e)) break;
        }
        if (!e) {
            struct timespec ts;
            clock_gettime(CLOCK_REALTIME, &ts);
            ts.tv_nsec += 20000000;
            if (ts.tv_nsec >= 1000000000) { ts.tv_sec++; ts.tv_nsec -= 1000000000; }
            pthread_cond_timedwait(&wake, &lock, &ts);
            continue;
        }
        if (prev) prev->next = e->next; else head = e->next;
        if (tail == e) tail = prev;
        pthread_mutex_unlock(&lock);
        deliver(env, proxy, e);
        free_event(e);
        pthread_mutex_lock(&lock);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_terminateDispatchLoop(JNIEnv *env, jobject proxy)
{
    pthread_mutex_lock(&lock);
    generation++;
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&lock);
}

/* ------------------------------------------------------------------ sessions */

static const char *SESSION_REQUEST = "(ILjava/lang/String;Ljava/lang/String;II)V";

/* a new publisher channel between a server and a subscriber, offered to the server */
static void offer(int server, int sub)
{
    int pub = new_chan(PUB);
    chans[pub].server = server;
    chans[pub].sub = sub;
    queue(SERVER, server, "processSessionRequest", SESSION_REQUEST,
          "localhost", chans[sub].name, pub, chans[sub].flags);
}

/* whether a subscriber has its client registered: one cleaned up has not */
static int alive(JNIEnv *env, jobject proxy, int sub)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, proxy), "getSubClient",
                                      "(I)Lcom/selnono/ssl/api/jni/SSLApiProxySubClient;");
    return (chans[sub].seen = (*env)->CallObjectMethod(env, proxy, m, sub) != NULL);
}

JNIEXPORT jint JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_sinkMountC(JNIEnv *env, jobject proxy,
    jstring address, jobject options)
{
    char *user = dup_str(env, address);          /* user+applicationkey+position */
    if (user && strchr(user, '+')) *strchr(user, '+') = 0;
    jclass cls = (*env)->GetObjectClass(env, options);
    jint flags = (*env)->CallIntMethod(env, options, (*env)->GetMethodID(env, cls, "getFlags", "()I"));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); flags = 0; }
    jint version = (*env)->CallIntMethod(env, options, (*env)->GetMethodID(env, cls, "getInt", "(B)I"), (jbyte)11);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); version = 0; }

    pthread_mutex_lock(&lock);
    int sub = new_chan(SUB);
    chans[sub].name = user;
    chans[sub].flags = flags;
    chans[sub].mount_version = version;
    for (int h = 1; h < nchans; h++)
        if (chans[h].kind == SERVER && chans[h].open) offer(h, sub);
    pthread_mutex_unlock(&lock);
    return sub;
}

JNIEXPORT jint JNICALL
Java_com_selnono_ssl_api_jni_SSLApiProxy_srcMountC__Ljava_lang_String_2Ljava_lang_String_2Lcom_selnono_ssl_api_SourceMountOptions_2(
    JNIEnv *env, jobject proxy, jstring format, jstring serverName, jobject options)
{
    char *name = dup_str(env, serverName);
    pthread_mutex_lock(&lock);
    int server = new_chan(SERVER);
    chans[server].name = name;
    for (int h = 1; h < nchans; h++)
        if (chans[h].kind == SUB && chans[h].open) {
            if (alive(env, proxy, h)) offer(server, h);
            else chans[h].open = 0;
        }
    pthread_mutex_unlock(&lock);
    return server;
}

JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postSessionAcceptedC(JNIEnv *env, jobject proxy,
    jint handle, jint flags, jint acceptFlags)
{
    pthread_mutex_lock(&lock);
    struct chan *pub = get(handle, PUB);
    if (pub && pub->open) {
        pub->accepted = 1;
        queue(SUB, pub->sub, "processSessionAccepted", "(ILjava/lang/String;I)V", chans[pub->server].name, 0);
    }
    pthread_mutex_unlock(&lock);
    return pub != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postSessionRejectedC(JNIEnv *env, jobject proxy,
    jint handle, jint code, jstring reason)
{
    char *text = dup_str(env, reason);
    pthread_mutex_lock(&lock);
    struct chan *pub = get(handle, PUB);
    if (pub && pub->open) {
        pub->open = 0;
        queue(SUB, pub->sub, "processSessionRejected", "(ISLjava/lang/String;)V", code, text);
    }
    pthread_mutex_unlock(&lock);
    free(text);
    return pub != NULL;
}

/* a publisher ends its session; a server's dismount ends each of its sessions on both sides */
JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postSessionDismountC(JNIEnv *env, jobject proxy,
    jint handle, jstring reason)
{
    static const char *DISMOUNT = "(ILjava/lang/String;)V";
    char *text = dup_str(env, reason);
    pthread_mutex_lock(&lock);
    struct chan *c = get(handle, PUB) ? &chans[handle] : get(handle, SERVER);
    if (c && c->open) {
        c->open = 0;
        if (c->kind == PUB) {
            queue(SUB, c->sub, "processSessionDismount", DISMOUNT, text);
        } else {
            for (int h = 1; h < nchans; h++)
                if (chans[h].kind == PUB && chans[h].server == handle && chans[h].open) {
                    chans[h].open = 0;
                    queue(SUB, chans[h].sub, "processSessionDismount", DISMOUNT, text);
                    queue(PUB, h, "processSessionDismount", DISMOUNT, text);
                }
        }
    }
    pthread_mutex_unlock(&lock);
    free(text);
    return c != NULL;
}

JNIEXPORT jbyte JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_getIntPropertyC(JNIEnv *env, jobject proxy,
    jint handle, jbyte id)
{
    pthread_mutex_lock(&lock);
    struct chan *sub = get(handle, SUB);
    int value = sub && id == 28 ? sub->mount_version : 0;      /* 28: MountVersion */
    pthread_mutex_unlock(&lock);
    return (jbyte)value;
}

/* ------------------------------------------------------------------ subscriber to publisher */

/* Queues the call on every accepted publisher channel of the subscriber. */
#define TO_PUBLISHERS(handle, name, sig, ...)                                        \
    int sent = 0;                                                                      \
    pthread_mutex_lock(&lock);                                                         \
    for (int h = 1; h < nchans; h++)                                                   \
        if (chans[h].kind == PUB && chans[h].sub == handle && chans[h].open && chans[h].accepted) { \
            queue(PUB, h, name, sig, __VA_ARGS__);                                     \
            sent = 1;                                                                  \
        }                                                                              \
    pthread_mutex_unlock(&lock);

JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postImageRequestC(JNIEnv *env, jobject proxy,
    jint handle, jstring service, jstring item, jint requestId, jshort priorityClass, jshort priorityCount,
    jboolean snapshot)
{
    char *s = dup_str(env, service), *i = dup_str(env, item);
    TO_PUBLISHERS(handle, "processImageRequest", "(ILjava/lang/String;Ljava/lang/String;CISS)V",
                  s, i, snapshot ? 0 : 2, requestId, priorityClass, priorityCount)
    free(s); free(i);
    return sent;
}

JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postCloseRequestC(JNIEnv *env, jobject proxy,
    jint handle, jstring service, jstring item)
{
    char *s = dup_str(env, service), *i = dup_str(env, item);
    TO_PUBLISHERS(handle, "processCloseRequest", "(ILjava/lang/String;Ljava/lang/String;)V", s, i)
    free(s); free(i);
    return sent;
}

JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postPriorityC(JNIEnv *env, jobject proxy,
    jint handle, jstring service, jstring item, jshort priorityClass, jshort priorityCount)
{
    char *s = dup_str(env, service), *i = dup_str(env, item);
    TO_PUBLISHERS(handle, "processPriorityChange", "(ILjava/lang/String;Ljava/lang/String;SS)V",
                  s, i, priorityClass, priorityCount)
    free(s); free(i);
    return sent;
}

JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postInsertC(JNIEnv *env, jobject proxy,
    jint handle, jstring service, jstring item, jint requestId, jint length, jbyteArray data)
{
    char *s = dup_str(env, service), *i = dup_str(env, item);
    int n = length;
    char *d = dup_bytes(env, data, &n);
    TO_PUBLISHERS(handle, "processInsertRequest", "(ILjava/lang/String;Ljava/lang/String;I[BI)V",
                  s, i, requestId, d, n, n)
    free(s); free(i); free(d);
    return sent;
}

static char *read_file(const char *dir, const char *file, int *n)
{
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", dir ? dir : ".", file);
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    char *p = NULL;
    int len = 0, r;
    do {
        p = realloc(p, len + 65536);
        r = (int)fread(p + len, 1, 65536, f);
        len += r;
    } while (r > 0);
    fclose(f);
    *n = len;
    return p;
}

JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postConfigRequestC(JNIEnv *env, jobject proxy,
    jint handle, jint requestType)
{
    const char *file = requestType == 2 ? "enumtype.def" : "appendix_a";
    int n = 0;
    char *data = read_file(getenv("SSLJ_DICT_DIR"), file, &n);
    pthread_mutex_lock(&lock);
    struct chan *sub = get(handle, SUB);
    if (sub && data) {
        queue(SUB, handle, "processConfigAck", "(I[BIS)V", data, n, n, requestType);
    } else if (sub) {
        char text[256];
        snprintf(text, sizeof text, "Dictionary file %s is not available", file);
        queue(SUB, handle, "processConfigNak", "(I[BIS)V", text, (int)strlen(text), (int)strlen(text), requestType);
    }
    pthread_mutex_unlock(&lock);
    free(data);
    return sub != NULL;
}

/* ------------------------------------------------------------------ publisher to subscriber */

/* Queues the call for the subscriber of an open publisher channel. */
#define TO_SUBSCRIBER(handle, name, sig, ...)                                          \
    pthread_mutex_lock(&lock);                                                         \
    struct chan *pub = get(handle, PUB);                                               \
    int sent = pub && pub->open;                                                       \
    if (sent) queue(SUB, pub->sub, name, sig, __VA_ARGS__);                            \
    pthread_mutex_unlock(&lock);

static const char *IMAGE = "(ILjava/lang/String;Ljava/lang/String;[BISSILjava/lang/String;Ljava/lang/String;IIILjava/lang/String;)V";

/* JniSapiPublisher passes dataTypeFormat, dataLength, data, requestId, group, statusState == 1, text */
static jboolean image(JNIEnv *env, const char *name, jint handle, jstring service, jstring item, jint format,
                      jint length, jbyteArray data, jint requestId, jint group, jboolean stale, jstring text)
{
    char *s = dup_str(env, service), *i = dup_str(env, item), *t = dup_str(env, text);
    int n = length;
    char *d = dup_bytes(env, data, &n);
    TO_SUBSCRIBER(handle, name, IMAGE, s, i, d, n, n, 0, format, requestId, NULL, NULL, 0, group, stale ? 1 : 0, t)
    free(s); free(i); free(t); free(d);
    return sent;
}

JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postItemImageC(JNIEnv *env, jobject proxy,
    jint handle, jstring service, jstring item, jint format, jint length, jbyteArray data, jint requestId,
    jint group, jboolean stale, jstring text)
{
    return image(env, "processItemImage", handle, service, item, format, length, data, requestId, group, stale, text);
}

JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postUnsolicitedItemImageC(JNIEnv *env,
    jobject proxy, jint handle, jstring service, jstring item, jint format, jint length, jbyteArray data,
    jint requestId, jint group, jboolean stale, jstring text)
{
    return image(env, "processUnsolicitedImage", handle, service, item, format, length, data, requestId, group, stale, text);
}

/* JniSapiPublisher passes dataTypeFormat, dataLength, data, requestId */
JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postItemUpdateC(JNIEnv *env, jobject proxy,
    jint handle, jstring service, jstring item, jint format, jint length, jbyteArray data, jint requestId)
{
    char *s = dup_str(env, service), *i = dup_str(env, item);
    int n = length;
    char *d = dup_bytes(env, data, &n);
    TO_SUBSCRIBER(handle, "processItemUpdate", "(ILjava/lang/String;Ljava/lang/String;[BISSI)V",
                  s, i, d, n, n, 0, format, requestId)
    free(s); free(i); free(d);
    return sent;
}

/* JniSapiPublisher passes requestId and text */
static jboolean item_status(JNIEnv *env, const char *name, jint handle, jstring service, jstring item,
                            jint requestId, jstring text)
{
    char *s = dup_str(env, service), *i = dup_str(env, item), *t = dup_str(env, text);
    TO_SUBSCRIBER(handle, name, "(ILjava/lang/String;Ljava/lang/String;IILjava/lang/String;)V", s, i, 0, requestId, t)
    free(s); free(i); free(t);
    return sent;
}

#define ITEM_STATUS(native, callback)                                                              \
    JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_##native(JNIEnv *env,      \
        jobject proxy, jint handle, jstring service, jstring item, jint requestId, jstring text)    \
    { return item_status(env, callback, handle, service, item, requestId, text); }

ITEM_STATUS(postItemClosedC, "processItemStatusClosed")
ITEM_STATUS(postItemClosedRecoverableC, "processItemStatusClosedRecover")
ITEM_STATUS(postItemInfoC, "processItemStatusInfo")
ITEM_STATUS(postItemNotStaleC, "processItemStatusOk")
ITEM_STATUS(postItemStaleC, "processItemStatusStale")

/* JniSapiPublisher passes group and text */
static jboolean group_status(JNIEnv *env, const char *name, jint handle, jstring service, jint group, jstring text)
{
    char *s = dup_str(env, service), *t = dup_str(env, text);
    TO_SUBSCRIBER(handle, name, "(ILjava/lang/String;IILjava/lang/String;)V", s, group, 0, t)
    free(s); free(t);
    return sent;
}

#define GROUP_STATUS(native, callback)                                                             \
    JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_##native(JNIEnv *env,      \
        jobject proxy, jint handle, jstring service, jint group, jstring text)                      \
    { return group_status(env, callback, handle, service, group, text); }

GROUP_STATUS(postGroupClosedC, "processGroupStatusClosed")
GROUP_STATUS(postGroupClosedRecoverableC, "processGroupStatusClosedRecover")
GROUP_STATUS(postGroupInfoC, "processGroupStatusInfo")
GROUP_STATUS(postGroupNotStaleC, "processGroupStatusOk")
GROUP_STATUS(postGroupStaleC, "processGroupStatusStale")

/* JniSapiPublisher passes requestId, dataLength and data: the data is the subscriber's text */
JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postInsertAckC(JNIEnv *env, jobject proxy,
    jint handle, jstring service, jstring item, jint requestId, jint length, jbyteArray data)
{
    char *s = dup_str(env, service), *i = dup_str(env, item);
    int n = length;
    char *t = dup_bytes(env, data, &n);
    TO_SUBSCRIBER(handle, "processInsertAck", "(ILjava/lang/String;Ljava/lang/String;ILjava/lang/String;)V",
                  s, i, requestId, t)
    free(s); free(i); free(t);
    return sent;
}

JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postInsertNakC(JNIEnv *env, jobject proxy,
    jint handle, jstring service, jstring item, jint requestId, jint length, jbyteArray data, jint statusCode)
{
    char *s = dup_str(env, service), *i = dup_str(env, item);
    int n = length;
    char *t = dup_bytes(env, data, &n);
    TO_SUBSCRIBER(handle, "processInsertNak", "(ILjava/lang/String;Ljava/lang/String;IILjava/lang/String;)V",
                  s, i, requestId, statusCode, t)
    free(s); free(i); free(t);
    return sent;
}

/* JniSapiPublisher passes item name and dataLength, then the wrapper the array's size and data */
JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postAccessLockC(JNIEnv *env, jobject proxy,
    jint handle, jstring service, jstring item, jint length, jint size, jbyteArray data)
{
    char *s = dup_str(env, service), *i = dup_str(env, item);
    int n = length;
    char *d = dup_bytes(env, data, &n);
    TO_SUBSCRIBER(handle, "processAccessLock", "(ILjava/lang/String;Ljava/lang/String;I[BI)V", s, i, 0, d, n, n)
    free(s); free(i); free(d);
    return sent;
}

/* JniSapiPublisher passes dataTypeFormat, dataTypeDescriptor, dataLength, data */
JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postBroadcastC(JNIEnv *env, jobject proxy,
    jint handle, jstring service, jshort format, jshort descriptor, jint length, jbyteArray data)
{
    char *s = dup_str(env, service);
    int n = length;
    char *d = dup_bytes(env, data, &n);
    TO_SUBSCRIBER(handle, "processBroadcast", "(ILjava/lang/String;SS[BI)V", s, descriptor, format, d, n, n)
    free(s); free(d);
    return sent;
}

/* JniSapiPublisher passes item name, requestId and group */
JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postGroupIdC(JNIEnv *env, jobject proxy,
    jint handle, jstring service, jstring item, jint requestId, jint group)
{
    char *s = dup_str(env, service), *i = dup_str(env, item);
    TO_SUBSCRIBER(handle, "processChangeGroup", "(ILjava/lang/String;Ljava/lang/String;I)V", s, i, group)
    free(s); free(i);
    return sent;
}

JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postGroupMergeC(JNIEnv *env, jobject proxy,
    jint handle, jstring service, jint oldGroup, jint newGroup)
{
    char *s = dup_str(env, service);
    TO_SUBSCRIBER(handle, "processGroupMerge", "(ILjava/lang/String;II)V", s, oldGroup, newGroup)
    free(s);
    return sent;
}

/* JniSapiPublisher passes item name, nextName, requestId and option == 1 */
JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postRenameC(JNIEnv *env, jobject proxy,
    jint handle, jstring service, jstring item, jstring newName, jint requestId, jboolean option)
{
    char *s = dup_str(env, service), *i = dup_str(env, item), *nn = dup_str(env, newName);
    TO_SUBSCRIBER(handle, "processItemRename", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V",
                  s, i, nn, requestId)
    free(s); free(i); free(nn);
    return sent;
}

/* JniSapiPublisher passes statusState, dataTypeFormat and openLimit */
JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postServiceInfoC(JNIEnv *env, jobject proxy,
    jint handle, jstring service, jint state, jint format, jint openLimit)
{
    char *s = dup_str(env, service);
    TO_SUBSCRIBER(handle, "processServiceInfo", "(ILjava/lang/String;SZI)V", s, format, state != 1, openLimit)
    free(s);
    return sent;
}

JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postSrcImageReqThrottleC(JNIEnv *env,
    jobject proxy, jint handle, jstring service, jint rate)
{
    char *s = dup_str(env, service);
    TO_SUBSCRIBER(handle, "processSrcImageRequestThrottle", "(ILjava/lang/String;I)V", s, rate)
    free(s);
    return sent;
}

/* posts that no subscriber callback answers: accepted and dropped */
JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postSrcLoadC(JNIEnv *env, jobject proxy,
    jint handle, jstring service, jint load) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postCriteriaAckC(JNIEnv *env, jobject proxy,
    jint handle, jstring service, jstring selector, jint requestId, jint type) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postCriteriaNakC(JNIEnv *env, jobject proxy,
    jint handle, jstring service, jstring selector, jint requestId, jint code, jstring text) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postCriteriaAddItemsC(JNIEnv *env, jobject proxy,
    jint handle, jstring service, jint requestId, jshort priority, jint n, jobjectArray items) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postCriteriaDeleteItemsC(JNIEnv *env,
    jobject proxy, jint handle, jstring service, jint requestId, jint n, jobjectArray items) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_selnono_ssl_api_jni_SSLApiProxy_postCriteriaInfoC(JNIEnv *env, jobject proxy,
    jint handle, jstring service, jint requestId, jint n, jshortArray priorities, jintArray codes,
    jobjectArray items) { return JNI_TRUE; }

/* ------------------------------------------------------------------ Version and dictionaries */

JNIEXPORT jstring JNICALL Java_com_selnono_ssl_api_jni_Version_getSsljMajorVersion(JNIEnv *env, jclass cls)
{ return (*env)->NewStringUTF(env, "2"); }
JNIEXPORT jstring JNICALL Java_com_selnono_ssl_api_jni_Version_getSsljMinorVersion(JNIEnv *env, jclass cls)
{ return (*env)->NewStringUTF(env, "1"); }
JNIEXPORT jstring JNICALL Java_com_selnono_ssl_api_jni_Version_getSsljFrozenNode(JNIEnv *env, jclass cls)
{ return (*env)->NewStringUTF(env, "stand-in"); }

/* the bytes of the file appendix in the directory dbName */
JNIEXPORT jbyteArray JNICALL Java_com_selnono_ssl_api_jni_SSLDictProvider_getAppendix_1a(JNIEnv *env, jobject self,
    jstring dbName, jstring appendix)
{
    char *dir = dup_str(env, dbName), *file = dup_str(env, appendix);
    int n = 0;
    char *data = file ? read_file(dir, file, &n) : NULL;
    jbyteArray a = NULL;
    if (data) {
        a = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)data);
    } else {
        char text[4200];
        snprintf(text, sizeof text, "cannot read %s/%s", dir ? dir : ".", file ? file : "");
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), text);
    }
    free(dir); free(file); free(data);
    return a;
}
