/*
 * Stores small integer settings in named records, each written as one four-byte int, and runs an
 * SMS charge on a background thread that reports its outcome through the shared smsState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SaveStore {
    // -1 no SMS under way, 0 asking, 1 sent, 2 failed, 3 sending.
    public static int smsState = -1;
    public static String gameCenterUrl = "http://gamecenter.example/";

    public static int getFlag(String name) {
        try {
            // Any failure to load or read the record, including a record shorter than four bytes,
            // returns 0, so an unset flag reads the same as a stored 0.
            return new DataInputStream(new ByteArrayInputStream(GameCanvas.loadRecord(name))).readInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public static void setFlag(String name, int value) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            new DataOutputStream(bout).writeInt(value);
            GameCanvas.saveRecord(name, bout.toByteArray());
        } catch (Exception e) {
            // A failed write is only printed, so callers cannot tell the value was not kept.
            e.printStackTrace();
        }
    }

    // Hands the charge to the operator's SMS SDK; its answer is applied once the dialog shows "sending" (3).
    public static void send(final String point, final String index) {
        new Thread() {
            public void run() {
                boolean paid = SmsSender.send(point, index);
                // Polls every 20 ms until another thread sets smsState to 3; an interrupt ends the
                // thread without publishing any result.
                while (smsState != 3) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Replaces the "sending" state with the SDK's answer.
                smsState = paid ? 1 : 2;
            }
        }.start();
    }
}
