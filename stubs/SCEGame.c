/*
 * Stand-in for the game engine's native library (libSCEGame), which can't be had here: only the natives this
 * project calls. Games live in <getFileDirAbs()>/games/<appId>/. Every callback is made before the native call
 * returns; nothing is written to stdout (it carries the test runner's channel).
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

typedef struct {
    JNIEnv *env;
    jobject service;
    jstring appId;
    int done, all;
    long long bytes;
} Game;

static void call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    (*env)->CallVoidMethodV(env, obj, method, args);
    va_end(args);
}

/* Counts and sizes the regular files under path or, with del set, deletes them with progress, then their folders. */
static int walk(const char *path, Game *game, int del) {
    DIR *dir = opendir(path);
    if (!dir) return -1;
    struct dirent *e;
    struct stat st;
    char child[4096];
    int rc = 0;
    while (rc == 0 && (e = readdir(dir))) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        snprintf(child, sizeof child, "%s/%s", path, e->d_name);
        if (lstat(child, &st)) rc = -1;
        else if (S_ISDIR(st.st_mode)) rc = walk(child, game, del) || (del && rmdir(child));
        else if (!del) {
            if (S_ISREG(st.st_mode)) game->all++, game->bytes += st.st_size;
        } else if (!(rc = unlink(child)) && S_ISREG(st.st_mode)) {
            call(game->env, game->service, "onProgress", "(Ljava/lang/String;II)V", game->appId, ++game->done, game->all);
        }
    }
    int err = errno;
    closedir(dir);
    errno = err;
    return rc;
}

/* Writes <getFileDirAbs()>/games[/id] into path. */
static void games_path(JNIEnv *env, jobject service, const char *id, char *path, size_t size) {
    jclass cls = (*env)->GetObjectClass(env, service);
    jstring dir = (*env)->CallObjectMethod(env, service, (*env)->GetMethodID(env, cls, "getFileDirAbs", "()Ljava/lang/String;"));
    const char *chars = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(path, size, id ? "%s/games/%s" : "%s/games", chars, id);
    (*env)->ReleaseStringUTFChars(env, dir, chars);
    (*env)->DeleteLocalRef(env, dir);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL Java_sdk_taptap_SCEUninstallService_uninstall(JNIEnv *env, jobject thiz, jstring appId) {
    Game game = {env, thiz, appId, 0, 0, 0};
    char path[4096];
    struct stat st;
    const char *id = (*env)->GetStringUTFChars(env, appId, NULL);
    games_path(env, thiz, id, path, sizeof path);
    (*env)->ReleaseStringUTFChars(env, appId, id);
    const char *error = NULL;
    if (stat(path, &st) || !S_ISDIR(st.st_mode)) error = "not installed";
    else if (walk(path, &game, 0) || walk(path, &game, 1) || rmdir(path)) error = strerror(errno);
    jboolean ok = error == NULL;
    call(env, thiz, "onResult", "(Ljava/lang/String;ZLjava/lang/String;)V", appId, ok,
         (*env)->NewStringUTF(env, ok ? "" : error));
}

/* Adds "id": bytes to the JSON object being written to out. */
static void add_size(JNIEnv *env, jobject service, FILE *out, const char *id) {
    Game game = {env, service, NULL, 0, 0, 0};
    char path[4096];
    games_path(env, service, id, path, sizeof path);
    walk(path, &game, 0);
    fputs(ftell(out) > 1 ? ",\"" : "\"", out);
    for (const char *p = id; *p; p++) {
        if (*p == '"' || *p == '\\') fputc('\\', out);
        fputc(*p, out);
    }
    fprintf(out, "\":%lld", game.bytes);
}

static void report_sizes(JNIEnv *env, jobject service, FILE *out, char **json) {
    fputc('}', out);
    fclose(out);
    call(env, service, "onGameSize", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, *json));
    free(*json);
}

/* appIdList is a JSON array of strings. */
JNIEXPORT void JNICALL Java_sdk_taptap_SCEUninstallService_queryGameSize(JNIEnv *env, jobject thiz, jstring appIdList) {
    char *json, id[4096];
    size_t len, n = 0;
    FILE *out = open_memstream(&json, &len);
    fputc('{', out);
    const char *list = (*env)->GetStringUTFChars(env, appIdList, NULL);
    for (const char *p = strchr(list, '"'); p; p = strchr(p + 1, '"')) {
        for (p++, n = 0; *p && *p != '"' && n < sizeof id - 4; p++) {
            if (*p != '\\') { id[n++] = *p; continue; }
            char c = *++p;
            if (c == 'u') {
                char hex[5] = {0};
                strncpy(hex, p + 1, 4);
                long u = strtol(hex, NULL, 16);
                p += strlen(hex);
                if (u < 0x80) id[n++] = (char) u;
                else if (u < 0x800) id[n++] = (char) (0xC0 | u >> 6), id[n++] = (char) (0x80 | (u & 0x3F));
                else id[n++] = (char) (0xE0 | u >> 12), id[n++] = (char) (0x80 | (u >> 6 & 0x3F)), id[n++] = (char) (0x80 | (u & 0x3F));
            } else {
                id[n++] = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
            }
        }
        if (!*p) break;
        id[n] = 0;
        add_size(env, thiz, out, id);
    }
    (*env)->ReleaseStringUTFChars(env, appIdList, list);
    report_sizes(env, thiz, out, &json);
}

JNIEXPORT void JNICALL Java_sdk_taptap_SCEUninstallService_queryAllGameSize(JNIEnv *env, jobject thiz) {
    char *json, path[4096], child[8192];
    size_t len;
    struct stat st;
    FILE *out = open_memstream(&json, &len);
    fputc('{', out);
    games_path(env, thiz, NULL, path, sizeof path);
    DIR *dir = opendir(path);
    for (struct dirent *e; dir && (e = readdir(dir));) {
        snprintf(child, sizeof child, "%s/%s", path, e->d_name);
        if (e->d_name[0] != '.' && !stat(child, &st) && S_ISDIR(st.st_mode)) add_size(env, thiz, out, e->d_name);
    }
    if (dir) closedir(dir);
    report_sizes(env, thiz, out, &json);
}

JNIEXPORT void JNICALL Java_sce_webview_SCEWebView_nativeOnWebStringMessage(JNIEnv *env, jobject thiz, jlong peer, jstring text) {
    char head[64];
    snprintf(head, sizeof head, "peer %lld: ", (long long) peer);
    jstring message = (*env)->CallObjectMethod(env, (*env)->NewStringUTF(env, head),
            (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/String"), "concat", "(Ljava/lang/String;)Ljava/lang/String;"), text);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    (*env)->CallStaticIntMethod(env, log, (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"),
            (*env)->NewStringUTF(env, "SCEGame"), message);
}
