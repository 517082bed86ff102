/*
 * Stand-in for the native library "gameplayer" (a GStreamer RTSP decoder rendering into the
 * player's surface) that com.syvavel.gameplayer.GameStreamDecoder loads. It renders nothing: it
 * plays the stream's RTSP session (RFC 2326) with the server named by the URL, receives the RTP
 * packets (RFC 3550), interleaved on the RTSP connection or on UDP, and reports through
 * GameStreamDecoder.sendMessageToHandler what it gets: the video size from the session's SDP, the
 * start of rendering at the first packet, and every stat_delay ms the bitrate, frame rate and
 * interarrival jitter it measured. Pause, resume and stop are RTSP PAUSE, PLAY and TEARDOWN.
 * A server that can't be reached closes the decoder with the code NETWORK_ERROR.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

/* The what values of GameStreamDecoder.InternalHandler. */
enum {
    MSG_STATISTICS = 1, MSG_RENDERING_STARTS = 2, MSG_DECODER_ERROR = 4, MSG_REQUEST_CLOSE = 8,
    MSG_GAME_EXIT = 16, MSG_GET_NUMBER_PLAYER_SOCKET = 32, MSG_VIDEO_INFO = 33, MSG_PLAYER_LOG = 35
};

/* Levels of MSG_PLAYER_LOG: 1 and 2 error, 3 warn, 4 info, 5 debug, 6 verbose. */
static volatile int log_threshold = 4;

typedef struct {
    char url[1024];
    char host[256];
    int port;
    int tcp;
    int stat_delay;
    int sock;
    int udp;
    int cseq;
    char session[128];
    volatile int stop;
    volatile int paused;
    volatile int running;
    pthread_mutex_t lock;
} decoder_t;

static int64_t now_us(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (int64_t) tv.tv_sec * 1000000 + tv.tv_usec;
}

static jobject new_bundle(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "android/os/Bundle");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

static void put_string(JNIEnv *env, jobject bundle, const char *key, const char *value) {
    jclass cls = (*env)->GetObjectClass(env, bundle);
    jmethodID put = (*env)->GetMethodID(env, cls, "putString", "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, bundle, put, (*env)->NewStringUTF(env, key), value ? (*env)->NewStringUTF(env, value) : NULL);
}

static void put_int(JNIEnv *env, jobject bundle, const char *key, int value) {
    jclass cls = (*env)->GetObjectClass(env, bundle);
    (*env)->CallVoidMethod(env, bundle, (*env)->GetMethodID(env, cls, "putInt", "(Ljava/lang/String;I)V"),
                           (*env)->NewStringUTF(env, key), value);
}

static void put_long(JNIEnv *env, jobject bundle, const char *key, int64_t value) {
    jclass cls = (*env)->GetObjectClass(env, bundle);
    (*env)->CallVoidMethod(env, bundle, (*env)->GetMethodID(env, cls, "putLong", "(Ljava/lang/String;J)V"),
                           (*env)->NewStringUTF(env, key), (jlong) value);
}

static void put_boolean(JNIEnv *env, jobject bundle, const char *key, int value) {
    jclass cls = (*env)->GetObjectClass(env, bundle);
    (*env)->CallVoidMethod(env, bundle, (*env)->GetMethodID(env, cls, "putBoolean", "(Ljava/lang/String;Z)V"),
                           (*env)->NewStringUTF(env, key), value ? JNI_TRUE : JNI_FALSE);
}

static void post(JNIEnv *env, jobject decoder, int what, jobject bundle) {
    jclass cls = (*env)->GetObjectClass(env, decoder);
    jmethodID send = (*env)->GetMethodID(env, cls, "sendMessageToHandler", "(ILandroid/os/Bundle;)V");
    (*env)->CallVoidMethod(env, decoder, send, what, bundle);
}

static void log_line(JNIEnv *env, jobject decoder, int level, const char *fmt, ...) {
    char line[512];
    va_list args;
    if (level > log_threshold) {
        return;
    }
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    jobject bundle = new_bundle(env);
    put_int(env, bundle, "level", level);
    put_string(env, bundle, "log", line);
    post(env, decoder, MSG_PLAYER_LOG, bundle);
}

static void request_close(JNIEnv *env, jobject decoder, const char *code, const char *message) {
    jobject bundle = new_bundle(env);
    put_string(env, bundle, "code", code);
    put_string(env, bundle, "message", message);
    post(env, decoder, MSG_REQUEST_CLOSE, bundle);
}

/* Sends one RTSP request; the session header is added once the server has given one. */
static int rtsp_send(decoder_t *d, const char *method, const char *url, const char *extra, const char *body) {
    char request[2048];
    int n;
    pthread_mutex_lock(&d->lock);
    n = snprintf(request, sizeof request, "%s %s RTSP/1.0\r\nCSeq: %d\r\n%s%s%s%s",
                 method, url, ++d->cseq, extra ? extra : "",
                 d->session[0] ? "Session: " : "", d->session, d->session[0] ? "\r\n" : "");
    if (body) {
        n += snprintf(request + n, sizeof request - n, "Content-Type: text/parameters\r\nContent-Length: %zu\r\n\r\n%s",
                      strlen(body), body);
    } else {
        n += snprintf(request + n, sizeof request - n, "\r\n");
    }
    n = send(d->sock, request, n, MSG_NOSIGNAL) == n ? 0 : -1;
    pthread_mutex_unlock(&d->lock);
    return n;
}

static int read_byte(int sock) {
    unsigned char c;
    return recv(sock, &c, 1, 0) == 1 ? c : -1;
}

static int read_full(int sock, char *buf, int len) {
    int got = 0;
    while (got < len) {
        int r = recv(sock, buf + got, len - got, 0);
        if (r <= 0) {
            return -1;
        }
        got += r;
    }
    return 0;
}

/* Reads the rest of an RTSP response (its first byte already read) into head and body; returns its status. */
static int rtsp_read_response(int sock, int first, char *head, int head_size, char *body, int body_size) {
    int n = 0, c = first, length = 0;
    const char *header;
    while (c >= 0 && n < head_size - 1) {
        head[n++] = (char) c;
        if (n >= 4 && memcmp(head + n - 4, "\r\n\r\n", 4) == 0) {
            break;
        }
        c = read_byte(sock);
    }
    head[n] = 0;
    if (c < 0 || strncmp(head, "RTSP/1.0 ", 9) != 0) {
        return -1;
    }
    header = strcasestr(head, "\r\nContent-Length:");
    if (header) {
        length = atoi(header + 17);
    }
    if (length >= body_size || (length > 0 && read_full(sock, body, length) < 0)) {
        return -1;
    }
    body[length] = 0;
    return atoi(head + 9);
}

static int rtsp_request(decoder_t *d, const char *method, const char *url, const char *extra, char *head, char *body) {
    if (rtsp_send(d, method, url, extra, NULL) < 0) {
        return -1;
    }
    return rtsp_read_response(d->sock, read_byte(d->sock), head, 4096, body, 4096);
}

static int connect_to(const char *host, int port, int timeout_ms) {
    struct addrinfo hints = {0}, *res, *ai;
    char service[16];
    int sock = -1;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0) {
        errno = EHOSTUNREACH;
        return -1;
    }
    for (ai = res; ai && sock < 0; ai = ai->ai_next) {
        struct pollfd pfd;
        int err = 0;
        socklen_t len = sizeof err;
        sock = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (sock < 0) {
            continue;
        }
        fcntl(sock, F_SETFL, O_NONBLOCK);
        if (connect(sock, ai->ai_addr, ai->ai_addrlen) < 0 && errno != EINPROGRESS) {
            err = errno;
        } else {
            pfd.fd = sock;
            pfd.events = POLLOUT;
            if (poll(&pfd, 1, timeout_ms) != 1) {
                err = ETIMEDOUT;
            } else {
                getsockopt(sock, SOL_SOCKET, SO_ERROR, &err, &len);
            }
        }
        if (err) {
            close(sock);
            sock = -1;
            errno = err;
        } else {
            fcntl(sock, F_SETFL, 0);
        }
    }
    freeaddrinfo(res);
    return sock;
}

JNIEXPORT jlong JNICALL Java_com_syvavel_gameplayer_GameStreamDecoder_jniInitDecoderContext(
        JNIEnv *env, jobject thiz, jstring url, jobject surface, jintArray dims, jboolean tcp, jint rtp_delay,
        jstring udp_option, jint stat_delay, jstring audio_protocol, jint audio_port, jstring log_path, jstring debug_logs) {
    decoder_t *d;
    const char *chars;
    char path[8];
    if (url == NULL || surface == NULL) {
        return -1;
    }
    d = calloc(1, sizeof *d);
    chars = (*env)->GetStringUTFChars(env, url, NULL);
    snprintf(d->url, sizeof d->url, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, url, chars);
    d->port = 554;
    if (sscanf(d->url, "rtsp://%255[^:/]:%d", d->host, &d->port) < 1 && sscanf(d->url, "rtsp://%255[^/]%7s", d->host, path) < 1) {
        log_line(env, thiz, 1, "Malformed stream URL %s", d->url);
        free(d);
        return -1;
    }
    d->tcp = tcp;
    d->stat_delay = stat_delay > 0 ? stat_delay : 3000;
    d->sock = d->udp = -1;
    pthread_mutex_init(&d->lock, NULL);
    log_line(env, thiz, 4, "Decoder for %s:%d over %s, stats every %d ms", d->host, d->port, tcp ? "TCP" : "UDP", d->stat_delay);
    return (jlong) (intptr_t) d;
}

/* Opens the session: DESCRIBE (the video size), SETUP (the transport), PLAY. */
static int open_session(JNIEnv *env, jobject thiz, decoder_t *d) {
    char head[4096], body[4096], transport[128];
    const char *line;
    int status, width = 0, height = 0;

    status = rtsp_request(d, "DESCRIBE", d->url, "Accept: application/sdp\r\n", head, body);
    if (status != 200) {
        snprintf(body, sizeof body, "DESCRIBE %s answered %d", d->url, status);
        request_close(env, thiz, "NETWORK_ERROR", body);
        return -1;
    }
    line = strstr(body, "a=framesize:");
    if (line && sscanf(line, "a=framesize:%*d %d-%d", &width, &height) == 2) {
        jobject info = new_bundle(env);
        put_int(env, info, "width", width);
        put_int(env, info, "height", height);
        post(env, thiz, MSG_VIDEO_INFO, info);
    }

    if (d->tcp) {
        snprintf(transport, sizeof transport, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
    } else {
        struct sockaddr_in addr = {0};
        socklen_t len = sizeof addr;
        d->udp = socket(AF_INET, SOCK_DGRAM, 0);
        addr.sin_family = AF_INET;
        bind(d->udp, (struct sockaddr *) &addr, sizeof addr);
        getsockname(d->udp, (struct sockaddr *) &addr, &len);
        snprintf(transport, sizeof transport, "Transport: RTP/AVP;unicast;client_port=%d-%d\r\n",
                 ntohs(addr.sin_port), ntohs(addr.sin_port) + 1);
    }
    status = rtsp_request(d, "SETUP", d->url, transport, head, body);
    line = strcasestr(head, "\r\nSession:");
    if (status != 200 || line == NULL) {
        snprintf(body, sizeof body, "SETUP %s answered %d", d->url, status);
        request_close(env, thiz, "NETWORK_ERROR", body);
        return -1;
    }
    sscanf(line + 10, " %127[^;\r]", d->session);
    status = rtsp_request(d, "PLAY", d->url, NULL, head, body);
    if (status != 200) {
        snprintf(body, sizeof body, "PLAY %s answered %d", d->url, status);
        request_close(env, thiz, "NETWORK_ERROR", body);
        return -1;
    }
    log_line(env, thiz, 4, "Playing %s, session %s", d->url, d->session);
    post(env, thiz, MSG_GET_NUMBER_PLAYER_SOCKET, NULL);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_syvavel_gameplayer_GameStreamDecoder_jniRunPullLoop(JNIEnv *env, jobject thiz, jlong context) {
    decoder_t *d = (decoder_t *) (intptr_t) context;
    char packet[65536], head[4096];
    int started = 0, frames = 0;
    int64_t bytes = 0, last_report = now_us(), last_arrival = 0;
    uint32_t last_timestamp = 0;
    double jitter = 0;

    if (context == -1 || d->stop) {
        return -1;
    }
    d->running = 1;
    d->sock = connect_to(d->host, d->port, 3000);
    if (d->sock < 0) {
        snprintf(packet, sizeof packet, "Cannot reach %s:%d: %s", d->host, d->port, strerror(errno));
        log_line(env, thiz, 1, "%s", packet);
        request_close(env, thiz, "NETWORK_ERROR", packet);
        d->running = 0;
        return -1;
    }
    if (open_session(env, thiz, d) < 0) {
        d->running = 0;
        return -1;
    }

    while (!d->stop) {
        struct pollfd fds[2] = {{d->sock, POLLIN, 0}, {d->udp, POLLIN, 0}};
        int len = -1, r = poll(fds, d->udp >= 0 ? 2 : 1, 100);
        int64_t now = now_us();

        if (r > 0 && (fds[0].revents & (POLLIN | POLLHUP | POLLERR))) {
            int c = read_byte(d->sock);
            if (c == '$') {
                unsigned char frame_head[3];
                if (read_full(d->sock, (char *) frame_head, 3) < 0) {
                    c = -1;
                } else {
                    len = (frame_head[1] << 8) | frame_head[2];
                    if (read_full(d->sock, packet, len) < 0 || frame_head[0] != 0) {
                        c = frame_head[0] != 0 ? c : -1;
                        len = -1;
                    }
                }
            } else if (c == 'R') {
                /* The answer to a PAUSE, PLAY or SET_PARAMETER sent meanwhile. */
                c = rtsp_read_response(d->sock, c, head, sizeof head, packet, sizeof packet) < 0 ? -1 : c;
            }
            if (c < 0) {
                if (!d->stop) {
                    /* The server ended the session: the game is over. */
                    log_line(env, thiz, 4, "Server closed the session");
                    post(env, thiz, MSG_GAME_EXIT, NULL);
                }
                break;
            }
        }
        if (r > 0 && d->udp >= 0 && (fds[1].revents & POLLIN)) {
            len = recv(d->udp, packet, sizeof packet, 0);
        }

        if (len >= 12 && !d->paused) {
            /* RTP header: marker bit ends a frame; the timestamp runs at 90 kHz for video. */
            uint32_t timestamp = ntohl(*(uint32_t *) (packet + 4));
            int64_t arrival = now * 90 / 1000;
            if (!started) {
                jobject bundle = new_bundle(env);
                put_boolean(env, bundle, "protocolIsTcp", d->tcp);
                post(env, thiz, MSG_RENDERING_STARTS, bundle);
                started = 1;
            } else {
                double transit = (double) (arrival - last_arrival) - (double) (int32_t) (timestamp - last_timestamp);
                jitter += ((transit < 0 ? -transit : transit) - jitter) / 16;
            }
            last_arrival = arrival;
            last_timestamp = timestamp;
            bytes += len;
            if (packet[1] & 0x80) {
                frames++;
            }
        }

        if (started && !d->paused && now - last_report >= (int64_t) d->stat_delay * 1000) {
            char json[256];
            double seconds = (now - last_report) / 1e6;
            jobject bundle = new_bundle(env);
            snprintf(json, sizeof json, "{\"video\":{\"bitrate\":%d,\"feltFps\":%d,\"jitter\":%d}}",
                     (int) (bytes * 8 / 1000 / seconds), (int) (frames / seconds + 0.5), (int) jitter);
            put_long(env, bundle, "timestamp", now / 1000);
            put_string(env, bundle, "json", json);
            post(env, thiz, MSG_STATISTICS, bundle);
            bytes = frames = 0;
            last_report = now;
        }
    }
    d->running = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_syvavel_gameplayer_GameStreamDecoder_jniPauseDecoder(JNIEnv *env, jobject thiz, jlong context) {
    decoder_t *d = (decoder_t *) (intptr_t) context;
    if (context == -1) {
        return -1;
    }
    d->paused = 1;
    return d->sock >= 0 ? rtsp_send(d, "PAUSE", d->url, NULL, NULL) : 0;
}

JNIEXPORT jint JNICALL Java_com_syvavel_gameplayer_GameStreamDecoder_jniResumeDecoder(JNIEnv *env, jobject thiz, jlong context, jobject surface) {
    decoder_t *d = (decoder_t *) (intptr_t) context;
    if (context == -1 || surface == NULL) {
        return -1;
    }
    d->paused = 0;
    return d->sock >= 0 ? rtsp_send(d, "PLAY", d->url, NULL, NULL) : 0;
}

JNIEXPORT jint JNICALL Java_com_syvavel_gameplayer_GameStreamDecoder_jniStopPullLoop(JNIEnv *env, jobject thiz, jlong context) {
    if (context == -1) {
        return -1;
    }
    ((decoder_t *) (intptr_t) context)->stop = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_syvavel_gameplayer_GameStreamDecoder_jniStopAndReleaseDecoder(JNIEnv *env, jobject thiz, jlong context) {
    decoder_t *d = (decoder_t *) (intptr_t) context;
    int waited;
    if (context == -1) {
        return -1;
    }
    d->stop = 1;
    if (d->sock >= 0) {
        rtsp_send(d, "TEARDOWN", d->url, NULL, NULL);
        shutdown(d->sock, SHUT_RDWR);
    }
    for (waited = 0; d->running && waited < 50; waited++) {
        usleep(20000);
    }
    if (d->sock >= 0) {
        close(d->sock);
    }
    if (d->udp >= 0) {
        close(d->udp);
    }
    if (!d->running) {
        pthread_mutex_destroy(&d->lock);
        free(d);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_syvavel_gameplayer_GameStreamDecoder_jniSendNumberPlayerSocketActive(
        JNIEnv *env, jobject thiz, jlong context, jint number, jint socket) {
    decoder_t *d = (decoder_t *) (intptr_t) context;
    char body[64];
    if (context == -1 || d->sock < 0) {
        return -1;
    }
    snprintf(body, sizeof body, "players: %d\r\nsockets: %d\r\n", number, socket);
    return rtsp_send(d, "SET_PARAMETER", d->url, NULL, body);
}

JNIEXPORT jint JNICALL Java_com_syvavel_gameplayer_GameStreamDecoder_jniSendLogLevel(JNIEnv *env, jobject thiz, jstring level) {
    static const char *names[] = {"error", "warn", "info", "debug", "verbose"};
    const char *chars = (*env)->GetStringUTFChars(env, level, NULL);
    int i;
    for (i = 0; i < 5; i++) {
        if (strcmp(chars, names[i]) == 0) {
            log_threshold = i + 2;
        }
    }
    (*env)->ReleaseStringUTFChars(env, level, chars);
    return 0;
}
