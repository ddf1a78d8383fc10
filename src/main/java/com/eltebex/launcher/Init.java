/*
 * Starts a clustered Vert.x node from a JSON settings file and a Hazelcast YAML file, after
 * routing System.out through ConsoleCust. Settings decide the event bus host and port, the
 * blocked-thread interval, extra verticles to deploy and whether a web console runs. Once the
 * cluster is up, LauncherVerticle is deployed and the listed verticles are deployed on a worker
 * thread. When the web console is on, one SockHandler is shared by the console stream and the
 * verticle, so both push updates to browser clients. The static fields are set here and read
 * elsewhere, so init must run before LauncherVerticle starts.
 */
package com.eltebex.launcher;

import com.hazelcast.config.FileSystemYamlConfig;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.sockjs.SockJSHandler;
import io.vertx.ext.web.handler.sockjs.SockJSHandlerOptions;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;

public class Init {

    public static Vertx vertx;
    public static HazelcastClusterManager mgr;

    public static void init(String[] args) throws IOException {

        System.setProperty("hazelcast.logging.type", "slf4j");
        // Needs logback.xml on the context class path; this runs before the try block, so if it is
        // absent, init fails with an exception.
        File logbackFile =new File(Thread.currentThread().getContextClassLoader().getResource("logback.xml").getFile());

        System.setProperty("logback.configurationFile",logbackFile.getAbsolutePath());
        System.setProperty("vertx.logger-delegate-factory-class-name",io.vertx.core.logging.SLF4JLogDelegateFactory.class.getName());

        ConsoleCust consoleCust = new ConsoleCust(System.out);

        // Autoflush is on, so each println reaches ConsoleCust at once.
        System.setOut(new PrintStream(consoleCust, true));

        try {

            String pathStr = "launcher.json";

            // The last "-setting=" argument wins; "-setting=conf/a.json" gives "conf/a.json",
            // since the prefix is 9 characters long.
            for (String arg : args) {
                if (arg.startsWith("-setting=")) {
                    pathStr = arg.substring(9);
                }
            }
            Path path = Paths.get(pathStr);
            JsonObject setting;

            if (Files.exists(path)) {
                setting = new JsonObject(Buffer.buffer(Files.readAllBytes(path)));
            } else {
                // Without a settings file, every option below falls back to its default.
                setting = new JsonObject();
            }



            String clusterFile;
            if(setting.containsKey("clusterFile") && setting.getString("clusterFile")!=null){
                clusterFile = setting.getString("clusterFile");
            }else{
                clusterFile="cluster.yaml";
            }
            FileSystemYamlConfig yamlConfig = new FileSystemYamlConfig(clusterFile);

            mgr = new HazelcastClusterManager(yamlConfig);


            Integer port=null;
            if(setting.containsKey("eventbusPort") && setting.getInteger("eventbusPort")!=null){
                port=setting.getInteger("eventbusPort");
            }

            final String address;
            if(setting.containsKey("eventbusAddress") && setting.getString("eventbusAddress")!=null){
                address=setting.getString("eventbusAddress");
            }else{
                // With no address set, the first interface listed in the Hazelcast network config
                // is used; if none is listed, loopback is used.
                Collection<String> interfaces = yamlConfig.getNetworkConfig().getInterfaces().getInterfaces();
                if(!interfaces.isEmpty()){
                    address=interfaces.iterator().next();
                }else{
                    address="127.0.0.1";
                }
            }

            long blockedThreadCheckInterval;
            if(setting.containsKey("blockedThreadCheckInterval") && setting.getLong("blockedThreadCheckInterval")!=null){
                blockedThreadCheckInterval=setting.getLong("blockedThreadCheckInterval");
            }else{
                // The default is 120000, in the ms unit that VertxOptions uses by default.
                blockedThreadCheckInterval=120000;
            }

            System.out.println("Vertx Nodo corriendo sobre Interface:  "+address);

            VertxOptions options = new VertxOptions().setClusterManager(mgr)
                    .setBlockedThreadCheckInterval(blockedThreadCheckInterval)
                    .setWorkerPoolSize(20);
            // The same address is both the bind host and the host announced to other nodes.
            options.getEventBusOptions().setHost(address).setClusterPublicHost(address).setReusePort(true);
            if(port!=null){
                // Without eventbusPort, Vert.x chooses the event bus port.
                options.getEventBusOptions().setPort(port);
            }

            String clusterContent = new String (Files.readAllBytes(Paths.get(clusterFile)));
            System.out.println("cluster.yaml:");
            System.out.println(clusterContent);

            // Without a settings file, this prints the empty object that was built above.
            String launcherContent = Files.exists(path) ? new String (Files.readAllBytes(path)) : setting.encode();
            System.out.println("launcher.json:");
            System.out.println(launcherContent);

            // Startup is asynchronous, so init returns before the cluster is joined and before
            // vertx is set.
            Vertx.clusteredVertx(options, res -> {
                if (res.succeeded()) {
                    System.out.println("CLUSTER iniciado ");
                    vertx = res.result();

                    LauncherVerticle lv = new LauncherVerticle();

                    // Deployed before the web console exists, so its SockHandler stays null until
                    // setSh is called below.
                    vertx.deployVerticle(lv);



                    // Each entry needs a "class" name and may have "options" in DeploymentOptions
                    // JSON form. A bad entry is printed and skipped, and the others still deploy.
                    vertx.executeBlocking(p -> {

                        setting.getJsonArray("verticles", new JsonArray()).forEach(v -> {
                            try {
                                JsonObject vo = (JsonObject) v;
                                System.out.println("Deploing verticle: " + vo.getString("class"));
                                if (vo.containsKey("options")) {
                                    vertx.deployVerticle(vo.getString("class"), new DeploymentOptions(vo.getJsonObject("options")));
                                } else {
                                    vertx.deployVerticle(vo.getString("class"));
                                }
                            }catch(Exception e){
                                System.out.println(e.getMessage());
                            }
                        });
                    p.handle(Future.succeededFuture());
                    }, r -> {});

                    // The web console is on unless webEnabled is false.
                    boolean webEnabled = setting.getBoolean("webEnabled",true);

                    if(webEnabled){

                        HttpServer server = vertx.createHttpServer();
                        Router router = Router.router(vertx);
                        router.route().handler(BodyHandler.create());
                        server.requestHandler(router);

                        router.route("/index.html").handler(hn->{

                            vertx.fileSystem().readFile("index.html",h->{
                                if(h.succeeded()){
                                    // The page is read on each request, and "{{backendurl}}" is
                                    // replaced with the backendurl setting or a default SockJS
                                    // URL.
                                    String script = h.result().toString().replace("{{backendurl}}",setting.getString("backendurl","http://localhost:8888/conection"));
                                    hn.response().end(script);
                                }else{
                                    hn.response().setStatusCode(500).end("no se encontró el archivo");
                                }
                            });
                        });

                        SockJSHandler sockJSHandler = SockJSHandler.create(vertx, new SockJSHandlerOptions());
                        SockHandler sh=new SockHandler(sockJSHandler,vertx);
                        // These connections exist only when the web console is on; otherwise
                        // console and member updates are not sent anywhere.
                        consoleCust.setSock(sh);
                        lv.setSh(sh);
                        router.route("/conection/*").handler(sockJSHandler);

                        // The port comes from "port", then "webPort", then 8888.
                        server.listen(setting.getInteger("port",setting.getInteger("webPort",8888)),r->{
                           if(r.succeeded()){
                               System.out.println("Se inicializó server web");
                               // A browser is opened only when the launcher was started with no
                               // arguments.
                               if (args.length==0){
                                   try {
                                       URI uri = new URI("http://localhost:" + server.actualPort() + "/index.html");
                                       Desktop desktop = Desktop.getDesktop();
                                       desktop.browse(uri);
                                   }catch(Exception e){
                                       System.out.println(e.getMessage());
                                   }
                               }
                           }else{
                               System.out.println("Error inicializando server web:"+r.cause().getMessage());
                           }


                        });

                    }



                } else {
                    System.out.println("CLUSTER ERROR: " + res.cause());
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    res.cause().printStackTrace(pw);
                    System.out.println(sw.toString());

                }
            });
        } catch (Exception e) {
            // Errors thrown before cluster start, such as an unreadable settings or cluster file,
            // are only printed.
            System.out.println(e.getMessage());
        }
    }

}
