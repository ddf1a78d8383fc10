/*
 * Starts the launcher once for all tests with a generated settings file. The tests then check it
 * through the event-bus address launcher (actions get and updateData), Hazelcast membership, the
 * HTTP page and the websocket feed. Static fields hold the chosen port and URL and what the test
 * verticles recorded. Asynchronous results are checked with esperar, which retries a condition
 * until it holds or a minute passes.
 */
package com.eltebex.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.hazelcast.config.FileSystemYamlConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the launcher once, as Main does, with a settings file of its own. */
class InitTest {

    /**
     * Holds the config each test verticle received, keyed by a fixed name; it is concurrent
     * because verticles write it from Vert.x threads while tests read it.
     */
    static final Map<String, JsonObject> iniciados = new ConcurrentHashMap<>();
    static int webPort;
    static String backendurl;

    public static class ConOpciones extends AbstractVerticle {
        @Override
        public void start() {
            iniciados.put("conOpciones", config());
        }
    }

    public static class SinOpciones extends AbstractVerticle {
        @Override
        public void start() {
            iniciados.put("sinOpciones", config());
        }
    }

    @BeforeAll
    static void iniciar(@TempDir Path dir) throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // launcher can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            webPort = s.getLocalPort();
        }
        backendurl = "http://127.0.0.1:" + webPort + "/conection";
        // One verticle gets options whose config is {saludo: hola}; the other has no options entry
        // and should start with an empty config.
        JsonObject setting = new JsonObject().put("webPort", webPort).put("backendurl", backendurl)
                .put("verticles", new JsonArray()
                        .add(new JsonObject().put("class", ConOpciones.class.getName())
                                .put("options", new DeploymentOptions().setConfig(new JsonObject().put("saludo", "hola")).toJson()))
                        .add(new JsonObject().put("class", SinOpciones.class.getName())));
        Path file = dir.resolve("launcher.json");
        Files.write(file, setting.encode().getBytes());
        Init.init(new String[]{"-setting=" + file});
        // No test runs until the launcher address answers a get request.
        esperar(() -> miembros() != null);
    }

    static JsonArray miembros() throws Exception {
        // Sends a null body with header action=get and blocks up to 10 seconds for the reply, a
        // JsonArray of member objects; a timeout throws.
        return Init.vertx.eventBus().<JsonArray>request("launcher", null, new DeliveryOptions().addHeader("action", "get"))
                .toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS).body();
    }

    static JsonObject miembro(String uuid) throws Exception {
        // Returns the first member whose uuid matches, or null when none does.
        return miembros().stream().map(JsonObject.class::cast).filter(m -> uuid.equals(m.getString("uuid"))).findFirst().orElse(null);
    }

    interface Condicion {
        boolean cumple() throws Exception;
    }

    static void esperar(Condicion condicion) throws Exception {
        // Polls every 200 ms for up to 60 seconds; an exception from the condition, such as a
        // timeout or a null member, counts as not yet met.
        for (long fin = System.currentTimeMillis() + 60000; System.currentTimeMillis() < fin; Thread.sleep(200)) {
            try {
                if (condicion.cumple()) {
                    return;
                }
            } catch (Exception e) {
                // not yet: try again
            }
        }
        fail("tiempo agotado");
    }

    @Test
    void getDevuelveLosMiembrosYUpdateDataReemplazaLosDatos() throws Exception {
        String uuid = Init.mgr.getNodeId();
        assertEquals("launcher", miembro(uuid).getJsonObject("data").getString("name"));

        DeliveryOptions updateData = new DeliveryOptions().addHeader("action", "updateData");
        // updateData expects no reply; an unknown uuid must not create a member, as the last
        // assertion checks.
        Init.vertx.eventBus().send("launcher", new JsonObject().put("uuid", "desconocido"), updateData);
        JsonObject data = new JsonObject().put("uuid", uuid).put("name", "otro");
        Init.vertx.eventBus().send("launcher", data, updateData);
        // The stored data must equal the sent object as a whole, so updateData replaces rather
        // than merges.
        esperar(() -> data.equals(miembro(uuid).getJsonObject("data")));
        assertEquals(null, miembro("desconocido"));
    }

    @Test
    void despliegaLosVerticlesDeLaConfiguracion() throws Exception {
        esperar(() -> iniciados.size() == 2);
        assertEquals(new JsonObject().put("saludo", "hola"), iniciados.get("conOpciones"));
        assertTrue(iniciados.get("sinOpciones").isEmpty());
    }

    @Test
    void otroMiembroApareceYDesaparece() throws Exception {
        // A second Hazelcast node built from cluster.yaml in the working directory joins the
        // cluster; its uuid must appear in the member list and vanish after shutdown.
        HazelcastInstance otro = Hazelcast.newHazelcastInstance(new FileSystemYamlConfig("cluster.yaml"));
        String uuid = otro.getCluster().getLocalMember().getUuid().toString();
        esperar(() -> miembro(uuid) != null);
        otro.shutdown();
        esperar(() -> miembro(uuid) == null);
    }

    @Test
    void indexReemplazaBackendurl() throws Exception {
        HttpResponse<String> res = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + webPort + "/index.html")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, res.statusCode());
        // The page must contain the backend URL in quotes and no leftover {{backendurl}}
        // placeholder.
        assertTrue(res.body().contains("\"" + backendurl + "\""));
        assertFalse(res.body().contains("{{backendurl}}"));
    }

    @Test
    void websocketRecibeConsolaYMiembros() throws Exception {
        List<JsonObject> recibidos = new CopyOnWriteArrayList<>();
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + webPort + "/conection/websocket"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        recibidos.add(new JsonObject(data.toString()));
                        // The JDK WebSocket delivers messages only on demand, so each text
                        // received requests the next; without this the listener would stop after
                        // one message.
                        webSocket.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        // The console line announcing the cluster start and the member.add event for the local
        // node id must both arrive over the socket.
        esperar(() -> recibidos.stream()
                .anyMatch(m -> m.getString("action").equals("console") && m.getString("content").contains("CLUSTER iniciado")));
        esperar(() -> recibidos.stream()
                .anyMatch(m -> m.getString("action").equals("member.add") && m.getString("content").contains(Init.mgr.getNodeId())));
        ws.abort();
    }
}
