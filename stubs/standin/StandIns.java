// Stand-ins for the video server and the cloud service, which cannot be had here: this starts
// both so the app (or curl) can talk to them, and runs until killed.
package standin;

import java.util.concurrent.CountDownLatch;

public final class StandIns {
    private StandIns() {
    }

    /** Usage: StandIns [videoServerPort=8080] [cloudServicePort=18093] */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        VideoServer video = new VideoServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        CloudService cloud = new CloudService(args.length > 1 ? Integer.parseInt(args[1]) : 18093);
        video.start();
        cloud.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            cloud.stop();
            video.stop();
        }));
        System.out.println("Video server stand-in:  http://127.0.0.1:" + video.getPort()
                + "/  (login " + VideoServer.LOGIN + " / " + video.password + ")");
        System.out.println("Cloud service stand-in: http://127.0.0.1:" + cloud.getPort()
                + "/  (login " + cloud.email + " / " + cloud.password + ")");
        System.out.println("Requests and state changes are logged below; stop with Ctrl-C.");
        new CountDownLatch(1).await();
    }
}
