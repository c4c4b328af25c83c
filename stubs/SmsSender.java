// Stand-in for the operator's SMS billing SDK, which cannot be had here. It sends nothing and
// answers every charge unpaid; only a test's own call to setPaid(true) makes it answer paid.
import javax.microedition.midlet.MIDlet;

public final class SmsSender {
    private static boolean paid;
    private static int sendMode;

    public SmsSender(MIDlet midlet) {
    }

    // 0: two SMSes of 2 yuan, 1: one SMS of 4 yuan.
    public static int getSendMode() {
        return sendMode;
    }

    public static boolean send(String point, String index) {
        return paid;
    }

    public static void setPaid(boolean isPaid, int mode) {
        paid = isPaid;
        sendMode = mode;
    }
}
