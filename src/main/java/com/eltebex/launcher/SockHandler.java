/*
 * Tracks connected SockJS sockets, runs the registered callbacks each time a socket connects, and
 * sends JSON messages of the form {action, content} to all sockets. Sending runs on a worker
 * thread, while sockets are added and removed from SockJS handlers.
 */
package com.eltebex.launcher;

import io.vertx.core.Vertx;
import io.vertx.core.impl.ConcurrentHashSet;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.handler.sockjs.SockJSHandler;
import io.vertx.ext.web.handler.sockjs.SockJSSocket;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SockHandler {
    private Set<SockJSSocket> clients;
    private List<OnAddClient> onAddClientLst;
    private Vertx vertx;


    public SockHandler(SockJSHandler sockJSHandler, Vertx vertx){
        onAddClientLst = new LinkedList<>();
        // A concurrent set, because sockets come and go while send iterates on worker threads.
        clients = new ConcurrentHashSet<>();
        this.vertx=vertx;

        sockJSHandler.socketHandler(socket -> {
            try {
                clients.add(socket);
                // Data sent by clients is ignored.
                socket.handler(buffer -> {

                });

                socket.endHandler(v -> {
                    clients.remove(socket);
                });

                // Each callback receives this handler, not the new socket, so anything it sends
                // reaches every client. A callback that throws is printed and the rest still run.
                onAddClientLst.forEach(v->{
                    try {
                        v.oac(this);
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                    }
                });
            } catch (Exception e) {

            }
        });
    }

    public void onAddClient(OnAddClient oac){
        onAddClientLst.add(oac);
    }

    /**
     * Sends a message to every connected client.
     *
     * @param action action name of the message
     * @param content string message content
     */
    public void send(String action,String content){
        // Each call schedules a blocking task and ignores its result. A write failure on one
        // socket is swallowed, so the other clients still receive the message.
        this.vertx.executeBlocking(r->{
            String sms = new JsonObject().put("action", action).put("content", content).encode();
            clients.forEach(client->{
                try {
                    client.write(sms);
                }catch(Exception e){

                }
            });

        });
    }



    /**
     * Callback run once for each newly connected socket.
     */
    public interface OnAddClient {
        void oac(SockHandler v);
    }
}
