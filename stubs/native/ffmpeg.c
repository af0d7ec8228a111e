/*
 * Stand-in for the vendor's ffmpeg library (libffmpeg.so), which com.jaltatia.media.CodecJNI
 * loads before libCodecJNI.so. No Java code calls into it directly, so it holds no JNI methods:
 * it only has to exist so that System.loadLibrary("ffmpeg") succeeds.
 */
int ffmpeg_stand_in_version(void) {
    return 1;
}
