package tech.i4m.seederV2_sandalwood;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** A MockWebServer as the ECU, its URL in the "ecuUrl" setting; helpers to wait for the app. */
public abstract class EcuTestSupport {

    MockWebServer ecu = new MockWebServer();
    /** The ECU's reply to the n-th request (counting from 0). */
    volatile IntFunction<String> reply = n -> "{}";
    private int requests = 0;

    @Before
    public void startEcu() throws Exception {
        ecu.setDispatcher(new Dispatcher() {
            @Override
            public synchronized MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(reply.apply(requests++));
            }
        });
        ecu.start(InetAddress.getByName("127.0.0.1"), 0);
        prefs().edit().putString("ecuUrl", ecu.url("/settings").toString()).commit();
    }

    @After
    public void stopEcu() throws Exception {
        ecu.shutdown();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    static int id(int integerRes) {
        return RuntimeEnvironment.getApplication().getResources().getInteger(integerRes);
    }

    /** Lets time pass until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Lets the 450 ms loops tick, waiting for the ECU's replies between ticks. */
    static void ticks(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Every post the ECU got since the last call. */
    List<JSONObject> drain() throws Exception {
        List<JSONObject> posts = new ArrayList<>();
        RecordedRequest request;
        while ((request = ecu.takeRequest(200, TimeUnit.MILLISECONDS)) != null) {
            posts.add(new JSONObject(request.getBody().readUtf8()));
        }
        return posts;
    }

    /** The next post to the ECU with this command id, skipping the others. */
    JSONObject posted(int integerRes) throws Exception {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            RecordedRequest request = ecu.takeRequest(5, TimeUnit.SECONDS);
            if (request == null) fail("the ECU got no command " + id(integerRes));
            JSONObject json = new JSONObject(request.getBody().readUtf8());
            if (json.getInt("postID") == id(integerRes)) return json;
        }
    }
}
