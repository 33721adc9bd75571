/*
 * Runs the app's HTTP requests against a JDK HttpServer on a free loopback port, which the JVM
 * reaches as its HTTP proxy, so each app URL arrives whole as the request URI. The one handler
 * records the method, URI, Content-Type and body of the latest request into volatile fields and
 * replies with the status and body last given to answer(). startServer saves the previous proxy
 * properties before overriding them, and stopServer stops the server and puts those properties
 * back. The login test waits on an HttpWorker through a latch; the other tests use AppHost.send
 * and check the recorded fields as soon as it returns.
 */
package uk.co.zenvovik.premierleague.utils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.zenvovik.premierleague.AppHost;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpWorker;
import uk.co.zenvovik.premierleague.utils.http.listeners.RequestFinishedListener;
import uk.co.zenvovik.premierleague.utils.http.request.GetBagRequest;
import uk.co.zenvovik.premierleague.utils.http.request.LoginMobRequest;
import uk.co.zenvovik.premierleague.utils.http.request.StickersRequest;
import uk.co.zenvovik.premierleague.utils.http.request.UserBasicInfoRequest;

/**
 * The network layer against a local server: the app's fixed-host URLs reach it through the JVM's
 * http.proxyHost/http.proxyPort setting.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpWorkerServerTest {

    private HttpServer server;
    /**
     * Proxy settings from before this test, possibly null, kept so stopServer can put the JVM back
     * as it was.
     */
    private String oldProxyHost, oldProxyPort;
    /**
     * Volatile because the server's handler thread writes or reads these while the test thread
     * does the other.
     */
    private volatile int answerStatus;
    private volatile String answerBody;
    private volatile String seenMethod, seenUri, seenContentType, seenBody;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so all requests reach this one handler.
        server.createContext("/", exchange -> {
            seenMethod = exchange.getRequestMethod();
            seenUri = exchange.getRequestURI().toString();
            seenContentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // The request body is read completely before any response is sent.
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                seenBody = body.toString(StandardCharsets.UTF_8);
            }
            // The answer is read when the request arrives, so answer() has to be called before the
            // request is sent.
            byte[] out = answerBody.getBytes(StandardCharsets.UTF_8);
            // The exact byte count is sent as the length; for example "<html>maintenance</html>"
            // gives 24.
            exchange.sendResponseHeaders(answerStatus, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // Saved before useProxy overrides them, so the restore in stopServer does not just
        // reinstate this test's own port.
        oldProxyHost = System.getProperty("http.proxyHost");
        oldProxyPort = System.getProperty("http.proxyPort");
        useProxy(server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        restore("http.proxyHost", oldProxyHost);
        restore("http.proxyPort", oldProxyPort);
    }

    private static void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static void restore(String key, String value) {
        // System.setProperty throws NullPointerException on a null value, so an unset property is
        // cleared instead.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private void answer(int status, String body) {
        answerStatus = status;
        answerBody = body;
    }


    @Test
    public void loginPostsMd5PasswordAndWorkerDeliversParsedUser() throws Exception {
        answer(200, "{\"username\":\"kate\",\"email\":\"kate@mail.example\",\"token\":\"tok1\","
                + "\"creditsSilver\":10,\"image\":\"http://img.example/kate.png\",\"version\":7,"
                + "\"versions\":{\"stickers\":2,\"offers\":3,\"friends\":4,\"friendRequests\":5,"
                + "\"notifications\":6,\"mainVersion\":9}}");
        final LoginMobRequest request = new LoginMobRequest("kate@mail.example", "123456");
        final CountDownLatch finished = new CountDownLatch(1);
        // A one-element array lets the anonymous listener hand the status back, because a captured
        // local variable cannot be reassigned.
        final int[] status = new int[1];
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                // Read inside the callback, while the listener holds the finished request's
                // status.
                status[0] = getHttpStatus();
                finished.countDown();
            }
        });
        HttpWorker worker = new HttpWorker();
        try {
            worker.addRequest(request);
            // await returns false after 10 seconds without countDown, which fails the test instead
            // of letting it hang.
            assertTrue("listener not called", finished.await(10, TimeUnit.SECONDS));
        } finally {
            // In finally, so the worker is stopped even when the wait or an assertion fails.
            worker.stopWorker();
        }

        assertEquals("POST", seenMethod);
        assertEquals("http://api.example:8080/app/api/users/loginMob", seenUri);
        assertEquals("application/json", seenContentType);
        JSONObject sent = new JSONObject(seenBody);
        assertEquals("kate@mail.example", sent.getString("email"));
        // md5 as 32 lower-case hex digits, the 0x0a byte kept as "0a"
        assertEquals("e14fcd72fc01736928c70c08a0328de5", sent.getString("password"));

        assertEquals(200, status[0]);
        User user = request.getUser();
        assertEquals("kate", user.getUsername());
        assertEquals("tok1", user.getToken());
        // The user keeps the plain password, even though only its md5 was sent over the wire.
        assertEquals("123456", user.getPassword());
        assertEquals(10, user.getCreditsSilver());
        // The stored image path is the md5 of the image URL, not the URL itself.
        assertEquals(EncryptingHelper.md5("http://img.example/kate.png"), user.getImagePath());
        assertEquals(7, user.getVersion());
        assertEquals(2, user.getStickerVersion());
        assertEquals(3, user.getOffersVersion());
        assertEquals(4, user.getFriendsVersion());
        assertEquals(5, user.getFriendsRequestVersion());
        assertEquals(6, user.getNotificationVersion());
        assertEquals(9, user.getMainVersion());
    }

    @Test
    public void errorAnswersCarryTheServersStatusAndMessage() {
        answer(401, "{\"status\":401,\"message\":\"Invalid token\"}");
        UserBasicInfoRequest info = new UserBasicInfoRequest("tok1", "pw");
        RequestFinishedListener infoListener = AppHost.send(info);
        assertEquals("GET", seenMethod);
        assertEquals("http://api.example:8080/app/userBasicInfo?token=tok1", seenUri);
        // A 401 answer counts as an error status.
        assertTrue(infoListener.isErrorStatus());
        assertNull(info.getUser());
        assertEquals("Invalid token", info.getHttpError().getMessage());
        assertEquals(401, info.getHttpError().getAcctualHttpStatus());

        answer(503, "{\"status\":503,\"message\":\"No bag ready\"}");
        GetBagRequest bag = new GetBagRequest("tok1", true);
        RequestFinishedListener bagListener = AppHost.send(bag);
        assertEquals("http://backend.example:8080/app/user/buy-bag?token=tok1", seenUri);
        // A 503 answer counts as a server error status; in both cases the message comes from the
        // JSON "message" field.
        assertTrue(bagListener.isServerErrorStatus());
        assertEquals("No bag ready", bag.getHttpError().getMessage());
        assertEquals(503, bag.getHttpError().getAcctualHttpStatus());
        // A failed bag request still gives an empty stickers list, not null.
        assertTrue(bag.getStickers().isEmpty());
    }

    @Test
    public void bodyThatIsNotJsonGivesExceptionStatus() {
        // Status 200 with a body that is not JSON has to end as an exception, not as a success.
        answer(200, "<html>maintenance</html>");
        StickersRequest request = new StickersRequest("tok1");
        RequestFinishedListener listener = AppHost.send(request);
        assertTrue(listener.isExceptionStatus());
        assertNotNull(request.getHttpError().getMessage());
    }

    @Test
    public void noConnectionGivesExceptionStatus() throws Exception {
        int closedPort;
        // The socket binds a free port and is closed at once, so nothing listens there and
        // connecting is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Overrides the proxy set in startServer; stopServer still restores the values saved
        // before the test.
        useProxy(closedPort);
        LoginMobRequest request = new LoginMobRequest("kate@mail.example", "123456");
        RequestFinishedListener listener = AppHost.send(request);
        assertTrue(listener.isExceptionStatus());
        assertNotNull(request.getHttpError().getMessage());
        assertNull(request.getUser());
    }
}
