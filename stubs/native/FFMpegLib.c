/*
 * Stands in for the native video library "FFMpegLib" that com.sylelix.ffmpeg.EncoderFFMPEG loads
 * (not part of the sources). It implements that class's native methods and hands the work on to
 * FFmpeg's own commands, ffprobe and ffmpeg (Debian package "ffmpeg"), found on the PATH.
 * As on the Java side, the settings are process-wide; times are in milliseconds; 0 means success
 * and errors are EncoderFFMPEG's negative codes. While encoding it reports progress through
 * EncoderFFMPEG.ProgressCallback and stops when EncoderFFMPEG.CancelCallback says so.
 */
#include <jni.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#define ERR_OPEN_INPUT_FILE -3
#define ERR_FIND_STREAM     -4
#define ERR_VIDEO_ENCODE    -18
#define USER_ABORTED        -100

#define FN(name) Java_com_sylelix_ffmpeg_EncoderFFMPEG_##name

extern char **environ;

/* encode settings (prepareEncode resets them) */
static char vcodec[32], acodec[32], audio_file[4096];
static int width, height, vbitrate, abitrate, channels, samplerate, bits, angle;
static int loop, no_audio, no_video;
static double framerate;
static long long start_ms, duration_ms;

/* what getVideoData read */
static int info_width, info_height, info_angle;
static long long info_duration;

/* the encode under way: for progress and cancelling */
static JNIEnv *cb_env;
static jclass cb_class;
static long long cb_total_ms;

static void get_string(JNIEnv *env, jstring s, char *out, size_t size)
{
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/*
 * Runs a command with its standard output piped to on_line, line by line; on_line returns
 * non-zero to stop the command. Returns the exit status, USER_ABORTED when stopped, -1 when the
 * command cannot run.
 */
static int run(char **argv, int (*on_line)(const char *line))
{
    int out[2];
    if (pipe(out) != 0)
        return -1;
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", 0, 0);
    posix_spawn_file_actions_adddup2(&actions, out[1], 1);
    posix_spawn_file_actions_addclose(&actions, out[0]);
    pid_t pid;
    int failed = posix_spawnp(&pid, argv[0], &actions, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&actions);
    close(out[1]);
    if (failed) {
        close(out[0]);
        return -1;
    }
    FILE *in = fdopen(out[0], "r");
    char line[1024];
    int stopped = 0;
    while (fgets(line, sizeof line, in)) {
        if (!stopped && on_line(line)) {
            stopped = 1;
            kill(pid, SIGTERM);
        }
    }
    fclose(in);
    int status;
    waitpid(pid, &status, 0);
    if (stopped)
        return USER_ABORTED;
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

static int on_probe_line(const char *line)
{
    if (!strncmp(line, "width=", 6))
        info_width = atoi(line + 6);
    else if (!strncmp(line, "height=", 7))
        info_height = atoi(line + 7);
    else if (!strncmp(line, "rotation=", 9))
        info_angle = ((atoi(line + 9) % 360) + 360) % 360;
    else if (!strncmp(line, "duration=", 9))
        info_duration = (long long) (atof(line + 9) * 1000);
    return 0;
}

/* Reads the first video stream's size and rotation and the file's duration. */
static int probe(const char *file)
{
    char *argv[] = { "ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                     "stream=width,height:stream_side_data=rotation:format=duration",
                     "-of", "default=nw=1", (char *) file, NULL };
    info_width = info_height = info_angle = 0;
    info_duration = 0;
    if (run(argv, on_probe_line) != 0)
        return ERR_OPEN_INPUT_FILE;
    return (info_width > 0) ? 0 : ERR_FIND_STREAM;
}

static int on_log_line(const char *line)
{
    fputs(line, stderr);
    return 0;
}

static int on_progress_line(const char *line)
{
    if (!strncmp(line, "out_time_us=", 12) && cb_total_ms > 0) {
        long long percent = atoll(line + 12) / 10 / cb_total_ms;
        jmethodID progress = (*cb_env)->GetStaticMethodID(cb_env, cb_class, "ProgressCallback", "(I)V");
        (*cb_env)->CallStaticVoidMethod(cb_env, cb_class, progress, (jint) (percent > 100 ? 100 : percent));
        if ((*cb_env)->ExceptionCheck(cb_env))
            return 1;
    }
    jmethodID cancel = (*cb_env)->GetStaticMethodID(cb_env, cb_class, "CancelCallback", "()Z");
    jboolean stop = (*cb_env)->CallStaticBooleanMethod(cb_env, cb_class, cancel);
    return stop || (*cb_env)->ExceptionCheck(cb_env);
}

/* Appends the encode settings to argv, from the output options on. */
static int add_output_options(char **argv, int n, char buf[][32])
{
    int b = 0;
#define ARG(s) (argv[n++] = (s))
#define NUM(fmt, v) (snprintf(buf[b], 32, fmt, v), argv[n++] = buf[b++])
    if (duration_ms > 0) { ARG("-t"); NUM("%.3f", duration_ms / 1000.0); }
    if (audio_file[0]) { ARG("-map"); ARG("0:v"); ARG("-map"); ARG("1:a"); ARG("-shortest"); }
    if (no_video) {
        ARG("-vn");
    } else {
        ARG("-c:v"); ARG(vcodec[0] ? vcodec : "copy");
        if (strcmp(vcodec, "copy") != 0) {
            if (width > 0 && height > 0) { ARG("-s"); snprintf(buf[b], 32, "%dx%d", width, height); ARG(buf[b++]); }
            if (vbitrate > 0) { ARG("-b:v"); NUM("%d", vbitrate); }
            if (framerate > 0) { ARG("-r"); NUM("%g", framerate); }
        }
        if (angle) { ARG("-metadata:s:v:0"); NUM("rotate=%d", angle); }
    }
    if (no_audio) {
        ARG("-an");
    } else {
        ARG("-c:a"); ARG(acodec[0] ? acodec : "copy");
        if (strcmp(acodec, "copy") != 0) {
            if (abitrate > 0) { ARG("-b:a"); NUM("%d", abitrate); }
            if (channels > 0) { ARG("-ac"); NUM("%d", channels); }
            if (samplerate > 0) { ARG("-ar"); NUM("%d", samplerate); }
            if (bits == 8 || bits == 16 || bits == 32) { ARG("-sample_fmt"); ARG(bits == 8 ? "u8" : bits == 16 ? "s16" : "s32"); }
        }
    }
    return n;
#undef ARG
#undef NUM
}

/* Runs ffmpeg on argv (input options and inputs already in place) plus the encode settings. */
static int encode(JNIEnv *env, jclass cls, char **argv, int n, const char *out, long long total_ms)
{
    char buf[16][32];
    n = add_output_options(argv, n, buf);
    argv[n++] = "-progress"; argv[n++] = "pipe:1"; argv[n++] = "-nostats";
    argv[n++] = (char *) out; argv[n] = NULL;
    cb_env = env; cb_class = cls; cb_total_ms = total_ms;
    int status = run(argv, on_progress_line);
    if (status == USER_ABORTED) {
        unlink(out);
        return USER_ABORTED;
    }
    return status == 0 ? 0 : ERR_VIDEO_ENCODE;
}

static void reset(void)
{
    vcodec[0] = acodec[0] = audio_file[0] = 0;
    width = height = vbitrate = abitrate = channels = samplerate = bits = angle = 0;
    loop = no_audio = no_video = 0;
    framerate = 0;
    start_ms = duration_ms = 0;
}

JNIEXPORT void JNICALL FN(initFFMPEG)(JNIEnv *env, jclass cls) { reset(); }
JNIEXPORT void JNICALL FN(prepareEncode)(JNIEnv *env, jclass cls) { reset(); }
JNIEXPORT void JNICALL FN(setVideoCodec)(JNIEnv *env, jclass cls, jstring c) { get_string(env, c, vcodec, sizeof vcodec); }
JNIEXPORT void JNICALL FN(setAudioCodec)(JNIEnv *env, jclass cls, jstring c) { get_string(env, c, acodec, sizeof acodec); }
JNIEXPORT void JNICALL FN(setVideoSize)(JNIEnv *env, jclass cls, jint w, jint h) { width = w; height = h; }
JNIEXPORT void JNICALL FN(setVideoBitrate)(JNIEnv *env, jclass cls, jint v) { vbitrate = v; }
JNIEXPORT void JNICALL FN(setVideoFramerate)(JNIEnv *env, jclass cls, jdouble v) { framerate = v; }
JNIEXPORT void JNICALL FN(setAudioBitrate)(JNIEnv *env, jclass cls, jint v) { abitrate = v; }
JNIEXPORT void JNICALL FN(setAudioChannels)(JNIEnv *env, jclass cls, jint v) { channels = v; }
JNIEXPORT void JNICALL FN(setAudioSamplerate)(JNIEnv *env, jclass cls, jint v) { samplerate = v; }
JNIEXPORT void JNICALL FN(setAudioBitsPerSample)(JNIEnv *env, jclass cls, jint v) { bits = v; }
JNIEXPORT void JNICALL FN(setLoopInput)(JNIEnv *env, jclass cls, jboolean v) { loop = v; }
JNIEXPORT void JNICALL FN(setAudioDisable)(JNIEnv *env, jclass cls, jboolean v) { no_audio = v; }
JNIEXPORT void JNICALL FN(setVideoDisable)(JNIEnv *env, jclass cls, jboolean v) { no_video = v; }
JNIEXPORT void JNICALL FN(setStartTime)(JNIEnv *env, jclass cls, jlong v) { start_ms = v; }
JNIEXPORT void JNICALL FN(setDuration)(JNIEnv *env, jclass cls, jlong v) { duration_ms = v; }
JNIEXPORT void JNICALL FN(rotateVideo)(JNIEnv *env, jclass cls, jint v) { angle = ((v % 360) + 360) % 360; }
JNIEXPORT jint JNICALL FN(getVideoWidth)(JNIEnv *env, jclass cls) { return info_width; }
JNIEXPORT jint JNICALL FN(getVideoHeight)(JNIEnv *env, jclass cls) { return info_height; }
JNIEXPORT jint JNICALL FN(getRotateAngle)(JNIEnv *env, jclass cls) { return info_angle; }
JNIEXPORT jlong JNICALL FN(getDuration)(JNIEnv *env, jclass cls) { return info_duration; }

JNIEXPORT jint JNICALL FN(getVideoData)(JNIEnv *env, jclass cls, jstring in)
{
    char file[4096];
    get_string(env, in, file, sizeof file);
    return probe(file);
}

/* Writes the file's streams and format to the log (standard error). */
JNIEXPORT jint JNICALL FN(logFileInfo)(JNIEnv *env, jclass cls, jstring in)
{
    char file[4096];
    get_string(env, in, file, sizeof file);
    char *argv[] = { "ffprobe", "-v", "error", "-show_format", "-show_streams", file, NULL };
    fprintf(stderr, "FFMpegLib: %s\n", file);
    return run(argv, on_log_line) == 0 ? 0 : ERR_OPEN_INPUT_FILE;
}

/* Keeps the audio of the given file as the sound track of the next encodes. */
JNIEXPORT jint JNICALL FN(addAudioFile)(JNIEnv *env, jclass cls, jstring in)
{
    get_string(env, in, audio_file, sizeof audio_file);
    return access(audio_file, R_OK) == 0 ? 0 : (audio_file[0] = 0, ERR_OPEN_INPUT_FILE);
}

/* Encodes (or, with codec "copy", copies) from the start time for the duration. */
JNIEXPORT jint JNICALL FN(encodeFile)(JNIEnv *env, jclass cls, jstring in, jstring out)
{
    char input[4096], output[4096], start[32], *argv[64];
    int n = 0;
    get_string(env, in, input, sizeof input);
    get_string(env, out, output, sizeof output);
    if (probe(input) == ERR_OPEN_INPUT_FILE)
        return ERR_OPEN_INPUT_FILE;
    long long total = duration_ms > 0 ? duration_ms : info_duration - start_ms;
    argv[n++] = "ffmpeg"; argv[n++] = "-v"; argv[n++] = "error"; argv[n++] = "-y";
    argv[n++] = "-noautorotate";
    if (loop) { argv[n++] = "-stream_loop"; argv[n++] = "-1"; }
    if (start_ms > 0) { snprintf(start, sizeof start, "%.3f", start_ms / 1000.0); argv[n++] = "-ss"; argv[n++] = start; }
    argv[n++] = "-i"; argv[n++] = input;
    if (audio_file[0]) { argv[n++] = "-i"; argv[n++] = audio_file; }
    return encode(env, cls, argv, n, output, total);
}

/* Cuts out the part between the two times: the output is [0, startTime1] then [startTime2, end]. */
JNIEXPORT jint JNICALL FN(splitAndConcat)(JNIEnv *env, jclass cls, jstring in, jstring out, jlong t1, jlong t2)
{
    char input[4096], output[4096], list[] = "/tmp/FFMpegLib-XXXXXX", *argv[64];
    int n = 0;
    get_string(env, in, input, sizeof input);
    get_string(env, out, output, sizeof output);
    if (probe(input) != 0)
        return ERR_OPEN_INPUT_FILE;
    int fd = mkstemp(list);
    if (fd < 0)
        return ERR_OPEN_INPUT_FILE;
    FILE *f = fdopen(fd, "w");
    fprintf(f, "file '%s'\noutpoint %.3f\nfile '%s'\ninpoint %.3f\n", input, t1 / 1000.0, input, t2 / 1000.0);
    fclose(f);
    argv[n++] = "ffmpeg"; argv[n++] = "-v"; argv[n++] = "error"; argv[n++] = "-y";
    argv[n++] = "-f"; argv[n++] = "concat"; argv[n++] = "-safe"; argv[n++] = "0";
    argv[n++] = "-i"; argv[n++] = list;
    int result = encode(env, cls, argv, n, output, info_duration - (t2 - t1));
    unlink(list);
    return result;
}
