/*
 * Starts an embedded Jetty server with the web app on a loopback port, then drives its messaging
 * endpoints with an AMF client over HTTP polling. Each test builds Client objects, which ping for
 * a Flex client id, subscribe to destinations, invoke operations on serverMessagingTest and poll
 * for pushed messages. Assertions check the seqNo and lastServedNumber headers and the adapter's
 * shared unconfirmed-message map. Tests shorten static timeouts that the server reads, and
 * restoreIntervals puts them back after every test. The server and url are static and shared, so
 * startServer must run before any Client is built.
 */
package com.zaldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldetia.messaging.adapters.HeartbeatAdapter;
import com.zaldetia.messaging.adapters.QoSAdapter;
import com.zaldetia.messaging.adapters.Resender;
import com.zaldetia.messaging.endpoints.HeartbeatRTMPEndpoint;
import com.zaldetia.messaging.messages.ClientHeartbeatMessage;
import com.zaldetia.messaging.messages.ReliableClientMessage;
import com.zaldetia.messaging.messages.ServerHeartbeatMessage;

import flex.messaging.io.ClassAliasRegistry;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.io.amf.client.exceptions.ClientStatusException;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.RemotingMessage;
import flex.messaging.util.UUIDUtils;
import flex.messaging.validators.ClassDeserializationValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the web app, driven over HTTP by an AMF client as a Flex client drives them.
 */
public class MessagingJobsTest
{
    /**
     * Captured when the class loads, before any test lowers them, so restoreIntervals can always
     * put back the starting values.
     */
    private static final int RESEND_TIMEOUT = Resender.RESEND_TIMEOUT;
    private static final int DEAD_CLIENT_TIMEOUT = Resender.DEAD_CLIENT_TIMEOUT;
    private static final int SERVER_HEARTBEAT = HeartbeatRTMPEndpoint.SERVER_HEARTBEAT;

    private static Server server;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = new Server();
        // No port is set, so the connector takes a free one, which is read back only after
        // start().
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
        // Parent-first loading makes the web app use the test classpath's classes, so the static
        // timeouts a test writes are the ones the server reads.
        webApp.setParentLoaderPriority(true);
        server.setHandler(webApp);
        server.start();
        // getLocalPort is known only once the server has started, so this must come after start().
        url = "http://127.0.0.1:" + connector.getLocalPort() + "/messagebroker/";
        // ReliableServerMessage has no no-argument constructor: the client reads it as an
        // AsyncMessage (one way only, since the server shares this registry)
        ClassAliasRegistry.getRegistry().registerAlias(
                "com.zaldetia.messaging.messages.ReliableServerMessage", "flex.messaging.messages.AsyncMessage");
        // Only classes in the application's messages package pass the validator when AMF data is
        // read on this serialization context.
        ClassDeserializationValidator validator = new ClassDeserializationValidator();
        validator.addAllowClassPattern("com.zaldetia.messaging.messages.*");
        SerializationContext.getSerializationContext().setDeserializationValidator(validator);
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.stop();
    }

    @After
    public void restoreIntervals()
    {
        // Runs after every test, failed or not, so one test's short timeouts never leak into the
        // next.
        Resender.RESEND_TIMEOUT = RESEND_TIMEOUT;
        Resender.DEAD_CLIENT_TIMEOUT = DEAD_CLIENT_TIMEOUT;
        HeartbeatRTMPEndpoint.SERVER_HEARTBEAT = SERVER_HEARTBEAT;
    }

    @Test
    public void lostServerMessagesAreResentUntilConfirmed() throws Exception
    {
        // A 300 ms resend period lets several resends happen within the 1000 ms sleep below.
        Resender.RESEND_TIMEOUT = 300;
        String clientId = UUIDUtils.createUUID();
        Client client = new Client("qos");
        // A message for no client fails each time it is sent, and the resends of others go on
        try
        {
            // The arguments are client id, first seqNo and count, so this sends one message, key
            // "null|0", to no client; the thrown status error is expected and ignored.
            client.call("testDeliveryFailure", null, 0, 1);
        }
        catch (ClientStatusException ex)
        {
        }
        Thread.sleep(1000);
        // Removing the failing entry by its key stops its resends from running on into the rest of
        // the test.
        QoSAdapter.unconfirmedMessageMap.remove("null|0");
        client.subscribe("serverDeliveryTest", clientId);
        client.call("testDeliveryFailure", clientId, 5, 10);
        // Waits up to 15 s for seqNos "5" to "14"; the map holds them under keys clientId|5 to
        // clientId|14.
        client.receiveSeqNos(seqNos(5, 10));

        // An empty or missing list of received messages confirms nothing
        client.send(heartbeat("serverDeliveryTest", new String[0]));
        client.send(heartbeat("serverDeliveryTest", null));
        // All ten entries must still be unconfirmed after both heartbeats.
        assertEquals(10, unconfirmed(clientId));

        String[] received = new String[10];
        for (int i = 0; i < 10; i++)
            received[i] = clientId + "|" + (i + 5);
        client.send(heartbeat("serverDeliveryTest", received));
        assertEquals(0, unconfirmed(clientId));
        // Drains anything already queued, so the later poll sees only messages sent after
        // confirmation.
        client.poll();
        Thread.sleep(1500);
        // In 1500 ms, five resend periods pass; an empty poll shows confirmed messages are not
        // resent.
        assertEquals(Collections.emptyList(), client.poll());
    }

    @Test
    public void shuffledServerMessagesAllArriveAtOnce() throws Exception
    {
        String clientId = UUIDUtils.createUUID();
        Client client = new Client("qos");
        client.subscribe("serverSequenceTest", clientId);
        client.call("testSequenceFailure", clientId, 0, 20);
        List<Object> arrived = seqNos(client.poll());
        // Equal sets and a size of 20 mean each seqNo came exactly once, and the order check
        // proves they were shuffled.
        assertEquals(new HashSet<Object>(seqNos(0, 20)), new HashSet<Object>(arrived));
        assertEquals(20, arrived.size());
        assertFalse(arrived.equals(seqNos(0, 20)));
    }

    @Test
    public void shuffledLostServerMessagesAreResent() throws Exception
    {
        Resender.RESEND_TIMEOUT = 300;
        String clientId = UUIDUtils.createUUID();
        Client client = new Client("qos");
        client.subscribe("reliableMessagingTest", clientId);
        client.call("testAll", clientId, 0, 20);
        List<Object> first = seqNos(client.poll());
        List<Object> ascending = seqNos(0, 20);
        // Keeps the seqNos of the first poll in ascending order; if the first poll differs from
        // that, arrival was shuffled.
        ascending.retainAll(first);
        assertFalse(first.equals(ascending));
        List<Object> lost = seqNos(0, 20);
        lost.removeAll(first);
        // Whatever the first poll lacked must come later by resend; if nothing was lost the list
        // is empty and this returns at once.
        client.receiveSeqNos(lost);
    }

    @Test
    public void messagesOfDeadClientsAreDropped() throws Exception
    {
        Resender.DEAD_CLIENT_TIMEOUT = 1000;
        String clientId = UUIDUtils.createUUID();
        // No one subscribes, so all three messages stay unconfirmed until the 1000 ms dead-client
        // timeout drops them within the 2500 ms sleep.
        new Client("qos").call("testDeliveryFailure", clientId, 0, 3);
        assertEquals(3, unconfirmed(clientId));
        Thread.sleep(2500);
        assertEquals(0, unconfirmed(clientId));
    }

    @Test
    public void qosEndpointServesClientMessagesInOrder() throws Exception
    {
        assertServedInOrder("qos");
    }

    @Test
    public void qosEndpointServicesOtherMessagesAsUsual() throws Exception
    {
        Client client = new Client("qos");
        client.subscribe("clientSequenceTest", UUIDUtils.createUUID());
        AsyncMessage message = new AsyncMessage();
        message.setDestination("clientSequenceTest");
        message.setBody("plain");
        // A plain AsyncMessage is not reliable, so its acknowledgement carries no
        // lastServedNumber.
        assertNull(client.send(message).getHeader("lastServedNumber"));
        assertEquals("plain", client.poll().get(0).getBody());
    }

    @Test
    public void serializingEndpointServesClientMessagesInOrder() throws Exception
    {
        assertServedInOrder("serializing");
    }

    @Test
    public void acknowledgingEndpointServesClientMessagesAsTheyCome() throws Exception
    {
        Client client = new Client("acknowledging");
        client.subscribe("clientSequenceTest", UUIDUtils.createUUID());
        // This endpoint answers each seqNo as it comes, the repeated 0 included, and delivers in
        // arrival order.
        assertEquals(Arrays.asList(2, 0, 0), client.sendReliable(2, 0, 0));
        assertEquals(Arrays.asList(2, 0, 0), seqNos(client.poll()));
    }

    @Test
    public void serverHeartbeatReachesSubscribers() throws Exception
    {
        Client client = new Client("heartbeat");
        client.subscribe("heartbeat", UUIDUtils.createUUID());
        // Set after subscribing; the loop waits up to 5 s for the first heartbeat, then 1000 ms at
        // 200 ms should give at least three more.
        HeartbeatRTMPEndpoint.SERVER_HEARTBEAT = 200;
        long deadline = System.currentTimeMillis() + 5000;
        while (client.poll().isEmpty() && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        Thread.sleep(1000);
        List<Message> heartbeats = client.poll();
        assertTrue(heartbeats.size() >= 3);
        for (Message heartbeat : heartbeats)
            assertTrue(heartbeat instanceof ServerHeartbeatMessage);
    }

    @Test
    public void clientHeartbeatIsLogged() throws Exception
    {
        // The appender can be called on server request threads while the test thread reads the
        // list.
        final List<String> logged = new CopyOnWriteArrayList<String>();
        AppenderSkeleton appender = new AppenderSkeleton()
        {
            protected void append(LoggingEvent event)
            {
                logged.add(event.getRenderedMessage());
            }

            public void close()
            {
            }

            public boolean requiresLayout()
            {
                return false;
            }
        };
        Logger.getLogger(HeartbeatAdapter.class).addAppender(appender);
        try
        {
            ClientHeartbeatMessage heartbeat = heartbeat("heartbeat", null);
            heartbeat.setClientId("heartbeating-client");
            new Client("heartbeat").send(heartbeat);
            // The adapter must log the client id set on the heartbeat in this exact text.
            assertTrue(logged.contains("Client heartbeating-client heartbeat"));
        }
        finally
        {
            // Removed in finally so the appender never outlives this test, even when the assert
            // fails.
            Logger.getLogger(HeartbeatAdapter.class).removeAppender(appender);
        }
    }

    /**
     * Sends 2, 0, 1 and a duplicate of 1: the subscriber gets 0, 1, 2 once each.
     */
    private void assertServedInOrder(String channel) throws Exception
    {
        Client client = new Client(channel);
        client.subscribe("clientSequenceTest", UUIDUtils.createUUID());
        // Trace: 2 waits for 0 and 1, so -1; 0 is served, so 0; 1 serves 1 and the held 2, so 2;
        // the duplicate 1 changes nothing, so 2.
        assertEquals(Arrays.asList(-1, 0, 2, 2), client.sendReliable(2, 0, 1, 1));
        assertEquals(Arrays.asList(0, 1, 2), seqNos(client.poll()));
    }

    private static ClientHeartbeatMessage heartbeat(String destination, String[] received)
    {
        ClientHeartbeatMessage heartbeat = new ClientHeartbeatMessage();
        heartbeat.setDestination(destination);
        heartbeat.received = received;
        return heartbeat;
    }

    private static int unconfirmed(String clientId)
    {
        // Matching on clientId plus "|" keeps ids that merely start with clientId from being
        // counted.
        int count = 0;
        for (String key : QoSAdapter.unconfirmedMessageMap.keySet())
            if (key.startsWith(clientId + "|"))
                count++;
        return count;
    }

    private static List<Object> seqNos(int start, int count)
    {
        // Strings, because the seqNo headers come back as strings; seqNos(5, 3) gives "5", "6",
        // "7".
        List<Object> seqNos = new ArrayList<Object>();
        for (int i = start; i < start + count; i++)
            seqNos.add(i + "");
        return seqNos;
    }

    private static List<Object> seqNos(List<Message> messages)
    {
        List<Object> seqNos = new ArrayList<Object>();
        // A message without a seqNo header adds null.
        for (Message message : messages)
            seqNos.add(message.getHeader("seqNo"));
        return seqNos;
    }

    /**
     * A Flex client of one channel, over AMF with HTTP polling.
     */
    private static class Client
    {
        private final AMFConnection connection = new AMFConnection();
        /**
         * The constructor's ping goes out with "nil", and the id from its reply is used for every
         * later send.
         */
        private String flexClientId = "nil";

        Client(String channel) throws Exception
        {
            connection.connect(url + channel);
            flexClientId = (String) send(new CommandMessage(CommandMessage.CLIENT_PING_OPERATION))
                    .getHeader(Message.FLEX_CLIENT_ID_HEADER);
        }

        Message send(Message message) throws Exception
        {
            // Each send gets a new message id, so a reused message object is still a distinct
            // request.
            message.setMessageId(UUIDUtils.createUUID());
            message.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
            // Answers the reply message, whose headers carry the client id and lastServedNumber.
            return (Message) connection.call("null", message);
        }

        void subscribe(String destination, String clientId) throws Exception
        {
            CommandMessage subscribe = new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION);
            subscribe.setDestination(destination);
            subscribe.setClientId(clientId);
            send(subscribe);
        }

        void call(String operation, Object... arguments) throws Exception
        {
            RemotingMessage call = new RemotingMessage();
            call.setDestination("serverMessagingTest");
            call.setOperation(operation);
            // The argument array is the remoting body; its elements are the operation's parameters
            // in order.
            call.setBody(arguments);
            send(call);
        }

        /** Sends reliable messages to clientSequenceTest; answers their lastServedNumbers. */
        List<Object> sendReliable(Integer... seqNos) throws Exception
        {
            List<Object> lastServed = new ArrayList<Object>();
            for (int i = 0; i < seqNos.length; i++)
            {
                ReliableClientMessage message = new ReliableClientMessage();
                message.setDestination("clientSequenceTest");
                message.setHeader("seqNo", seqNos[i]);
                // A seqNo seen earlier in this call is marked a duplicate; for 2, 0, 1, 1 only the
                // fourth is.
                if (Arrays.asList(seqNos).subList(0, i).contains(seqNos[i]))
                    message.setHeader("duplicate", "true");
                lastServed.add(send(message).getHeader("lastServedNumber"));
            }
            return lastServed;
        }

        @SuppressWarnings("unchecked")
        List<Message> poll() throws Exception
        {
            // The poll reply's body may be an array, a list or null; each case becomes a mutable
            // list.
            Object body = send(new CommandMessage(CommandMessage.POLL_OPERATION)).getBody();
            if (body instanceof Object[])
                return new ArrayList<Message>((List<Message>) (List<?>) Arrays.asList((Object[]) body));
            return body == null ? new ArrayList<Message>() : (List<Message>) body;
        }

        /** Polls until every expected seqNo arrived; answers the seqNos in order of arrival. */
        List<Object> receiveSeqNos(List<Object> expected) throws Exception
        {
            List<Object> arrived = new ArrayList<Object>();
            Set<Object> missing = new HashSet<Object>(expected);
            // Polls every 100 ms for at most 15 s; on timeout the assert lists the seqNos that
            // never arrived.
            long deadline = System.currentTimeMillis() + 15000;
            while (!missing.isEmpty() && System.currentTimeMillis() < deadline)
            {
                List<Object> polled = seqNos(poll());
                arrived.addAll(polled);
                missing.removeAll(polled);
                Thread.sleep(100);
            }
            assertEquals(Collections.emptySet(), missing);
            return arrived;
        }
    }
}
