#include <jni.h>
#include <sys/ioctl.h>
#include <termios.h>

#define R(n) {n, B##n}
static const struct { jint rate; speed_t code; } rates[] = {R(50), R(75), R(110), R(134), R(150),
    R(200), R(300), R(600), R(1200), R(1800), R(2400), R(4800), R(9600), R(19200), R(38400), R(57600),
    R(115200), R(230400), R(460800), R(500000), R(576000), R(921600), R(1000000), R(1152000),
    R(1500000), R(2000000), R(2500000), R(3000000), R(3500000), R(4000000)};

// Raw line, reads that return at once; the ints are ordinals of SerialPort's enums.
JNIEXPORT void JNICALL Java_cn_calsaro_SerialPort_applyConfig(JNIEnv *env, jobject self, jint fd,
        jint speed, jint dataBits, jint stopBits, jint parity, jint flowControl, jint rts, jint dtr) {
    static const tcflag_t sizes[] = {CS5, CS6, CS7, CS8};
    struct termios t;
    speed_t code = 0;
    int rtsBit = TIOCM_RTS, dtrBit = TIOCM_DTR;
    for (unsigned i = 0; i < sizeof rates / sizeof *rates; i++)
        if (rates[i].rate == speed) code = rates[i].code;
    if (!code || tcgetattr(fd, &t)) goto fail;
    cfmakeraw(&t);
    t.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD | CMSPAR | CRTSCTS);
    t.c_cflag |= CLOCAL | CREAD | sizes[dataBits] | (stopBits ? CSTOPB : 0) | (flowControl == 1 ? CRTSCTS : 0);
    if (parity) t.c_cflag |= PARENB | (parity % 2 ? PARODD : 0) | (parity > 2 ? CMSPAR : 0);
    t.c_iflag = (t.c_iflag & ~(IXON | IXOFF)) | (flowControl == 2 ? IXON | IXOFF : 0);
    t.c_cc[VMIN] = t.c_cc[VTIME] = 0;
    if (cfsetispeed(&t, code) || cfsetospeed(&t, code) || tcsetattr(fd, TCSANOW, &t)) goto fail;
    // Devices without modem lines, as ptys, refuse these: no failure.
    ioctl(fd, rts ? TIOCMBIS : TIOCMBIC, &rtsBit);
    ioctl(fd, dtr ? TIOCMBIS : TIOCMBIC, &dtrBit);
    return;
fail:
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "cannot configure the port");
}
